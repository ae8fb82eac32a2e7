package com.zenrivio.ebs.gui;

import javax.swing.JPanel;

// PLACEHOLDER, being written
public class PanelKeyGeneral extends JPanel implements IKeyPanel
{
    public PanelKeyGeneral(boolean init) {}
    public void updateView(EBSKey key, ManagedServer server) {}
}
