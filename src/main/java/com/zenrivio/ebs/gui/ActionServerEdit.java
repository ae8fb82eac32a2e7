/*
 * Opens the parent's edit flow for the selected server.
 */
package com.zenrivio.ebs.gui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;

class ActionServerEdit extends GUIStatusAwareAction
{
	public ActionServerEdit()
	{
		super("Edit...");
		putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_E));
	}
	
	public void actionPerformed(ActionEvent event)
	{
		_parent.doServerEdit(_parent.getSelection()._server);
	}

	public void selectionChanged(GUISelectionStatus status)
	{
		// Check if the selected server is connected; if not, enable
		ManagedServer server = status._server;
		// Editing is offered only for a disconnected server. This check runs only when the
		// selection changes, not on connect or disconnect events.
		setEnabled(server != null && !server.isConnected());
	}
}
