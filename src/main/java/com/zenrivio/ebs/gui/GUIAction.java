package com.zenrivio.ebs.gui;

import javax.swing.AbstractAction;

//
// Base class of the actions of the main window.
// Every action is made inside the GUIMain constructor,
// so the main window is known by then.
//
abstract class GUIAction extends AbstractAction
{
    // the main window
    protected GUIMain _parent;

    public GUIAction(String label)
    {
        super(label);
        _parent = GUIMain.getMainWindow();
    }
}
