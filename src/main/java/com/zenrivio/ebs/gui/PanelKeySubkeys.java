package com.zenrivio.ebs.gui;

import javax.swing.JPanel;

// PLACEHOLDER, being written
public class PanelKeySubkeys extends JPanel implements IKeyPanel
{
    public PanelKeySubkeys(GUIMain main) {}
    public void updateView(EBSKey key, ManagedServer server) {}
}
