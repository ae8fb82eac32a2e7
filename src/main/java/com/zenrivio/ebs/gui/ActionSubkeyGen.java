/*
 * Creates a subkey for the selected master key. The action is enabled only when the selected key
 * passes the subkey filter. The dialog's choices are copied into final locals. A background thread
 * then opens a transaction, gathers the entropy the server says it needs, generates the subkey and
 * always ends the transaction.
 */
package com.zenrivio.ebs.gui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Date;

import javax.swing.Action;
import javax.swing.JOptionPane;

class ActionSubkeyGen extends GUIStatusAwareAction
{
	public ActionSubkeyGen()
	{
		super("Create a new subkey...");
		putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_B));
	}

	public void selectionChanged(GUISelectionStatus status)
	{
		// Check if we are eligible to create subkeys at all
		EBSKey key = status._key;
		boolean isMaster = (key != null && (new EBSKeyContainerFilter_SubkeyGenable()).accepted(key));
		setEnabled(isMaster);
	}

	public void actionPerformed(ActionEvent event)
	{
		// Create the dialog
		DialogSubkeyGen dlg = null;
		final ManagedServer server = _parent.getSelection()._server;
		final EBSKey key = _parent.getSelection()._key;
		try
		{
			dlg = new DialogSubkeyGen(_parent, server, key);
		}
		catch (GUIViewException cve)
		{
			JOptionPane.showMessageDialog(_parent, 
					"An error occured while trying to show the subkey generation dialog:\n\n" +
					cve.getMessage(),
					"Error showing dialog", JOptionPane.ERROR_MESSAGE);
			return;
		}
		dlg.show();

		// Check if we flee or not
		if (!dlg.getEndedOK()) return;

		// Pick out the interesting parts
		final int subkeySize = dlg.getSubkeySize();
		final String passphrase = dlg.getPassphrase();
		final Date expiryDate = dlg.getExpiryDate();
		final Date startDate = dlg.getStartDate();
		// The master key used is the one the dialog returns, not the selection read earlier.
		final EBSKey masterKey = dlg.getMasterKey();

		// Kick off the generation thread
		(new Thread() {
			public void run()
			{
				_parent.onBeginTransaction();
				
				try
				{
					// Figure out how much entropy we need
					int entropyTarget = server.entropyNeededSubkey(masterKey, subkeySize);
					int entropyAvailable = server.supplyEntropy(0, entropyTarget);
					// Each round asks only for the shortfall. With a target of 100 and 40 reported
					// first, the next call supplies 60, and the loop stops once the reported
					// amount reaches the target.
					while (entropyTarget > entropyAvailable)
						entropyAvailable = server.supplyEntropy(entropyTarget - entropyAvailable, entropyTarget);

					server.generateSubkey(masterKey, passphrase, subkeySize, startDate, expiryDate);

					JOptionPane.showMessageDialog(_parent,
							"Subkey has been successfully generated",
							"Success", JOptionPane.INFORMATION_MESSAGE);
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
