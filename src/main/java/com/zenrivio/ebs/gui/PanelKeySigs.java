package com.zenrivio.ebs.gui;

import javax.swing.JPanel;

// PLACEHOLDER, being written
public class PanelKeySigs extends JPanel implements IKeyPanel
{
    public PanelKeySigs() {}
    public void updateView(EBSKey key, ManagedServer server) {}
}
