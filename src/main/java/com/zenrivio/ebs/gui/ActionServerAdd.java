/*
 * Menu action that passes the request to add a server straight to the parent window's doServerAdd.
 */
package com.zenrivio.ebs.gui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;

class ActionServerAdd extends GUIAction
{
	public ActionServerAdd()
	{
		super("Add...");
		putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_A));
	}
	
	public void actionPerformed(ActionEvent event)
	{
		_parent.doServerAdd();
	}
}
