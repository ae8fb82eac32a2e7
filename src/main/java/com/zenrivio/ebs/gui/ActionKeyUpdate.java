/*
 * Refreshes the key list of the selected server on a background thread, between the parent's begin
 * and end transaction calls, and shows any failure in a dialog.
 */
package com.zenrivio.ebs.gui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;

class ActionKeyUpdate extends GUIStatusAwareAction
{
	public ActionKeyUpdate()
	{
		super("Refresh key list");
		putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_R));
	}

	public void selectionChanged(GUISelectionStatus status)
	{
		// Reads the parent's current selection rather than the passed status, and is enabled only
		// for a connected server that has a license.
		ManagedServer server = _parent.getSelection()._server;
		setEnabled(server != null && server.isConnected() && server.hasLicense());
	}

	public void actionPerformed(ActionEvent event)
	{
		// Grab the server
		final ManagedServer server = _parent.getSelection()._server;
		
		// Execute in a thread
		(new Thread() {
			public void run()
			{
				_parent.onBeginTransaction();
				try
				{
					server.updateKeys();
				}
				catch (GUIException e)
				{
					_parent.showRequestFailureDialog(e);
				}
				finally
				{
					_parent.onEndTransaction();
				}
			}
		}).start();
	}
}
