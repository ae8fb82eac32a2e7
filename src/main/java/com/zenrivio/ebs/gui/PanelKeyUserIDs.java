package com.zenrivio.ebs.gui;

import javax.swing.JPanel;

// PLACEHOLDER, being written
public class PanelKeyUserIDs extends JPanel implements IKeyPanel
{
    public PanelKeyUserIDs(GUIMain main) {}
    public void updateView(EBSKey key, ManagedServer server) {}
}
