/*
 * Asks the parent window to remove the selected server. The action is enabled whenever any server
 * is selected, whether connected or not.
 */
package com.zenrivio.ebs.gui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;

class ActionServerRemove extends GUIStatusAwareAction
{
	public ActionServerRemove()
	{
		super("Remove");
		putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_R));
	}

	public void actionPerformed(ActionEvent event)
	{
		_parent.doServerRemove(_parent.getSelection()._server);
	}
	
	public void selectionChanged(GUISelectionStatus status)
	{
		setEnabled(status._server != null);
	}
}
