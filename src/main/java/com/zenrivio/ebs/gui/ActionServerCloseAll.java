/*
 * After a yes/no confirmation, closes every server connection through the parent window. The
 * enabled state ignores the selection. It is recomputed whenever a server is added, removed,
 * connected or disconnected, and is on only while at least one server exists and at least one is
 * connected.
 */
package com.zenrivio.ebs.gui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JOptionPane;

class ActionServerCloseAll extends GUIStatusAwareAction
{
	public ActionServerCloseAll()
	{
		super("Disconnect all");
		putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_A));
	}

	public void serverAdded(ManagedServer server)
	{
		checkEnabled();
	}

	public void serverRemoved(ManagedServer server)
	{
		checkEnabled();
	}

	public void serverConnected(ManagedServer source)
	{
		checkEnabled();
	}

	public void serverDisconnected(ManagedServer source)
	{
		checkEnabled();
	}

	private void checkEnabled()
	{
		setEnabled(_parent.getServersCount() > 0 && _parent.getConnectedServersCount() > 0);
	}

	public void actionPerformed(ActionEvent event)
	{
		if (JOptionPane.showConfirmDialog(_parent,
				"Are you sure you would like to close all connections?",
				"Confirm close",
				JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return;

		_parent.closeAllServers();
	}
}
