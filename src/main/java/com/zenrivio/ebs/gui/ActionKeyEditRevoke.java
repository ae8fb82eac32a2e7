/*
 * Revokes a key. A dialog on the calling thread picks the key to revoke, the revoking key and its
 * passphrase. If the user confirms, a background thread asks the server to revoke and reports the
 * result. onEndTransaction is called however that request ends.
 */
package com.zenrivio.ebs.gui;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JOptionPane;

/**
 * The Action to revoke a key
 * 
 */

class ActionKeyEditRevoke extends GUIStatusAwareAction {
	

	public ActionKeyEditRevoke() {
		super("Revoke...");
		putValue(Action.MNEMONIC_KEY, new Integer('K'));
	}

	public void selectionChanged(GUISelectionStatus status) {
		EBSKey key = status._key;
		// Enabled only for a selected key that the revocable filter accepts.
		setEnabled((key != null) && (new EBSKeyContainerFilter_Revocable().accepted(key)));
	}

	public void actionPerformed(ActionEvent e) {
		final ManagedServer server = _parent.getSelection()._server;
		EBSKey key = _parent.getSelection()._key;

		try {
			DialogKeyEditRevoke dlg = new DialogKeyEditRevoke(_parent, server, key);

			dlg.show();
			if (!dlg.getEndedOK())
				return;

			final EBSKey revokedKey = dlg.getRevokedKey();
			final EBSKey revokerKey = dlg.getRevokerKey();
			final String revokerPassphrase = dlg.getRevokerPassphrase();
			
			new Thread() {
				public void run() {
					_parent.onBeginTransaction();
					
					try {
						server.revokeKey(revokedKey, revokerKey, revokerPassphrase);
						JOptionPane.showMessageDialog(_parent, "Key has been successfully revoked", "Success", JOptionPane.INFORMATION_MESSAGE);
					} catch (GUIException e) {
						_parent.showRequestFailureDialog(e);
					} finally {
						_parent.onEndTransaction();
					}
				}
			}.start();			
		} catch (GUIException ex) {
			_parent.showRequestFailureDialog(ex);
		}
	}
}
