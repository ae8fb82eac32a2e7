/*
 * Generates a new key pair on the selected server. The action is enabled only when that server is
 * connected and licensed. A dialog collects name, size, type, passphrase, cipher, sign-only flag,
 * ADK and expiry date. A background thread then feeds the server enough entropy for that key type
 * and size and requests generation.
 */
package com.zenrivio.ebs.gui;

import java.awt.event.ActionEvent;
import java.util.Date;

import javax.swing.Action;
import javax.swing.JOptionPane;

/**
 * The Action to generate a new key-pair.
 * 
 */

class ActionKeyGen extends GUIStatusAwareAction {
	public ActionKeyGen() {
		super("Create new key-pair...");
		putValue(Action.MNEMONIC_KEY, new Integer('N'));
	}

	public void selectionChanged(GUISelectionStatus status) {
		// Reads the current selection from _parent rather than from the status argument.
		ManagedServer server = _parent.getSelection()._server;
		setEnabled((server != null) && server.isConnected() && server.hasLicense());
	}

	public void actionPerformed(ActionEvent e) {
		final ManagedServer server = _parent.getSelection()._server;
		DialogKeyGen dlg = null;

		try {
			dlg = new DialogKeyGen(_parent, server);
		} catch (GUIViewException ex) {
			JOptionPane.showMessageDialog(_parent, "An error occured while trying to show the key generation dialog:\n\n" + ex.getMessage(), "Error showing dialog", JOptionPane.ERROR_MESSAGE);
			return;
		}

		dlg.show();

		if (!dlg.getEndedOK())
			return;

		final String name = dlg.getName();
		final int keySize = dlg.getKeySize();
		final String keyType = dlg.getKeyType();
		final String passphrase = dlg.getPassphrase();
		final String cipher = dlg.getCipher();
		final boolean signOnly = dlg.getSignOnly();
		final EBSKey adk = dlg.getADK();
		final Date expiryDate = dlg.getExpiryDate();

		new Thread() {
			public void run() {
				_parent.onBeginTransaction();

				try {
					// Entropy is topped up before generation. Whatever supplyEntropy returns is
					// taken as the amount now available, and the loop asks only for the shortfall.
					// Example: 1024 needed and 300 returned by the first call, so the next call
					// asks for 724, and the loop repeats until available reaches needed.
					int entropyNeeded = server.entropyNeededKeyPair(keyType, keySize);
					int entropyAvailable = server.supplyEntropy(0, entropyNeeded);					

					while (entropyNeeded > entropyAvailable)
						entropyAvailable = server.supplyEntropy(entropyNeeded - entropyAvailable, entropyNeeded);
					
					// Called only after the entropy loop exits, so generation never starts with
					// less than the server reported as needed.
					server.generateNewKeyPair(name, keySize, keyType, passphrase, cipher, signOnly, adk, expiryDate);
					JOptionPane.showMessageDialog(_parent, "Key has been successfully generated", "Success", JOptionPane.INFORMATION_MESSAGE);
				} catch (GUIException e) {
					_parent.showRequestFailureDialog(e);
				} finally {
					_parent.onEndTransaction();
				}
			}
		}.start();
	}
}
