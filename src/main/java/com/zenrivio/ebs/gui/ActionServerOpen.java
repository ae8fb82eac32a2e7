/*
 * Connects to a server after prompting for its password. The ActionEvent handler forwards the
 * selected server to an overload that also accepts a server directly. If the password dialog is
 * cancelled, it returns without connecting. The action is enabled only while a disconnected server
 * is selected, and this is rechecked on selection, connect and disconnect events.
 */
package com.zenrivio.ebs.gui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;

class ActionServerOpen extends GUIStatusAwareAction
{
	public ActionServerOpen()
	{
		super("Connect...");
		putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_N));
	}
	
	public void actionPerformed(ActionEvent event)
	{
		actionPerformed(_parent.getSelection()._server);
	}
	
	public void actionPerformed(ManagedServer server)
	{
		ManagedServer.ServerDetails details = server.getServerDetails();
		String usernameAndHost;
		// With a non-empty domain, the prompt joins domain and user with a backslash, so CORP and
		// admin give CORP\admin. Otherwise it uses the details' own username-and-host text.
		if (details._domain != null && details._domain.length() > 0)
			usernameAndHost = details._domain + "\\" + details._username;
		else usernameAndHost = details.getUsernameAndHost();
		DialogPassword dlg = new DialogPassword(_parent,
				"Connecting to " + details._desc,
				"Please enter the password for '" + 
				usernameAndHost + "':");
		dlg.show();
		
		// Check if the user clicked 'Cancel'
		if (!dlg.getEndedOK())
			return;
			
		// Nope, got it. Open the server with the password
		String passwd = dlg.getPassword();
		_parent.doServerOpen(server, passwd);
	}

	public void selectionChanged(GUISelectionStatus status)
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
		ManagedServer server = _parent.getSelection()._server;

		// Enable only if a disconnected server is selected
		setEnabled(server != null && !server.isConnected());
	}
}
