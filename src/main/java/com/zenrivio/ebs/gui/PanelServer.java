/*
 * Creates an empty panel with a border layout and an etched border.
 */
package com.zenrivio.ebs.gui;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

public class PanelServer extends JPanel {
    public PanelServer(ManagedServer server) {
        super(new BorderLayout());
        setBorder(new EtchedBorder());
    }
}
