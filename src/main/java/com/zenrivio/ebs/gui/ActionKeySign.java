/*
 * Opens the key signing dialog for the selected key and, if the user confirms, signs the key on
 * the selected server in a background thread. The action is enabled only when a server is selected
 * and the signable filter accepts the key. The dialog's choices are copied into final locals
 * before the thread starts. The thread opens a transaction, tops up server entropy, signs, reports
 * the outcome and always ends the transaction.
 */
package com.zenrivio.ebs.gui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Date;

import javax.swing.Action;
import javax.swing.JOptionPane;

class ActionKeySign extends GUIStatusAwareAction
{
	
	public ActionKeySign()
	{
		super("Sign...");
		putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_S));
	}

	public void selectionChanged(GUISelectionStatus status)
	{
		ManagedServer	server = status._server;
		EBSKey		key = status._key;
		setEnabled(server != null && key != null && 
					(new EBSKeyContainerFilter_Signable()).accepted(key));
	}

	public void actionPerformed(ActionEvent event)
	{
		DialogKeySign sign = null;
		final ManagedServer server = _parent.getSelection()._server;
		final EBSKey key = _parent.getSelection()._key;
		try
		{
			sign = new DialogKeySign(_parent, key, server);
		}
		catch (GUIViewException cve)
		{
			JOptionPane.showMessageDialog(_parent, 
					"An error occured while trying to show the key signing dialog:\n\n" +
					cve.getMessage(),
					"Error showing dialog", JOptionPane.ERROR_MESSAGE);
			return;
		}
		sign.show();

		// Check if we flee or not
		if (!sign.getEndedOK()) return;

		// Pick out the interesting bits
		final EBSKey signedKey = sign.getSignedKey();
		final EBSKey signingKey = sign.getSigningKey();
		final String sigType = sign.getSigType();
		final String regExp = sign.getRegExp();
		final String passphrase = sign.getPassphrase();
		final int depth = sign.getDepth();
		final Date expiryDate = sign.getExpiryDate();
		
		// Kick off the signing thread
		(new Thread() {
			public void run()
			{
				_parent.onBeginTransaction();
				
				try
				{
					int entropyTarget = 24;
					// A first call asking for nothing reports what the server holds. If that is
					// under 24, each further round supplies the full 24, and the loop ends only
					// once the server reports at least 24.
					if (server.supplyEntropy(0, entropyTarget) < entropyTarget)
						while (server.supplyEntropy(entropyTarget, entropyTarget) 
								< entropyTarget);

					server.signKey(signedKey, signingKey, sigType, regExp, passphrase, depth, expiryDate);

					JOptionPane.showMessageDialog(_parent,
							"Key has been successfully signed",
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
