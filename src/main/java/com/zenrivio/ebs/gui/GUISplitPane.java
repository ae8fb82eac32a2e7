package com.zenrivio.ebs.gui;

import java.awt.Component;
import java.awt.Insets;

import javax.swing.JSplitPane;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicSplitPaneUI;

public class GUISplitPane extends JSplitPane
{
    /**
     * Horizontal split with no border on the pane or the divider, so the two sides meet flush.
     */
    public GUISplitPane(Component left, Component right)
    {
        super(JSplitPane.HORIZONTAL_SPLIT, left, right);

        // this needs to be set up to make the divider flush
        setBorder(new EmptyBorder(new Insets(0,0,0,0)));

        // The cast throws ClassCastException under any look and feel whose UI is not a
        // BasicSplitPaneUI.
        BasicSplitPaneUI ui = (BasicSplitPaneUI)getUI();

        // relies on the basic look and feel's divider
        ui.getDivider().setBorder(new EmptyBorder(0,0,0,0));
    }

}
