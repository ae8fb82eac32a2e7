/*
 * Disconnects the selected server through the parent window. Its enabled state is recomputed on
 * selection changes and on every connect or disconnect event. It always reads the parent's current
 * selection, so the action is on only while the selected server is connected.
 */
package com.zenrivio.ebs.gui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;

class ActionServerClose extends GUIStatusAwareAction
{
	public ActionServerClose()
	{
		super("Disconnect");
		putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_D));
	}

	public void selectionChanged(GUISelectionStatus status)
	{
		checkEnabled();
	}
	
	public void actionPerformed(ActionEvent event)
	{
		_parent.doServerClose(_parent.getSelection()._server);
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
		ManagedServer server = _parent.getSelection()._server;
		setEnabled(server != null && server.isConnected());
	}
}
