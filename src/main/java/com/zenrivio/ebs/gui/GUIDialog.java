package com.zenrivio.ebs.gui;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.WindowConstants;

//
// Base class of the dialogs. closeWindow records
// whether the dialog ended with OK, then closes it;
// closing by the window's X counts as Cancel.
//
public class GUIDialog extends JDialog
{
    private boolean _endedOK = false;

    public GUIDialog(Frame owner, String title, boolean modal)
    {
        super(owner, title, modal);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                closeWindow(false);
            }
        });
    }

    public void closeWindow(boolean endedOK)
    {
        _endedOK = endedOK;
        setVisible(false);
        dispose();
    }

    public boolean getEndedOK()
    {
        return _endedOK;
    }
}
