/*
 * Adds a new user ID to the selected key. A dialog gathers the key, the new user ID and the
 * passphrase on the calling thread. If the dialog ends OK, those values are handed to a background
 * thread, which asks the server to add the user ID. That thread reports success or failure and
 * calls onEndTransaction in all cases.
 */
package com.zenrivio.ebs.gui;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JOptionPane;

/**
 * The Action to add a new User ID to a key.
 * 
 */

class ActionKeyEditAddUserID extends GUIStatusAwareAction {
	/**
	 * Accepts only keys that pass both the non-revoked filter and the key-pair filter, so revoked
	 * keys and keys without the secret part are refused.
	 */
	public static class EBSKeyContainerFilter_AddUserID extends EBSKeyContainerFilter {
		public boolean accepted(EBSKey key) {
			return new EBSKeyContainerFilter_NonRevoked().accepted(key) && new EBSKeyContainerFilter_KeyPairs().accepted(key);
		}
	}

	public ActionKeyEditAddUserID() {
		super("Add new User ID...");
		putValue(Action.MNEMONIC_KEY, new Integer('U'));
	}

	public void selectionChanged(GUISelectionStatus status) {
		EBSKey key = status._key;
		setEnabled((key != null) && (new EBSKeyContainerFilter_AddUserID().accepted(key)));
	}

	public void actionPerformed(ActionEvent e) {
		final ManagedServer server = _parent.getSelection()._server;
		DialogKeyEditAddUserID dlg = null;

		try {
			dlg = new DialogKeyEditAddUserID(_parent, _parent.getSelection()._key, server);
		} catch (GUIViewException ex) {
			JOptionPane.showMessageDialog(_parent, "An error occured while trying to show the key editing dialog:\n\n" + ex.getLocalizedMessage(), "Error showing dialog", JOptionPane.ERROR_MESSAGE);
			return;
		}

		dlg.show();
		if (!dlg.getEndedOK())
			return;

		// The dialog's values are read into final locals so the background thread can use them
		// after the dialog is gone.
		final EBSKey key = dlg.getKey();
		final String userID = dlg.getUserID();
		final String passphrase = dlg.getPassphrase();

		new Thread() {
			public void run() {
				_parent.onBeginTransaction();

				try {
					server.addUserID(key, userID, passphrase);
					JOptionPane.showMessageDialog(_parent, "User ID has been successfully added", "Success", JOptionPane.INFORMATION_MESSAGE);
				} catch (GUIException e) {
					_parent.showRequestFailureDialog(e);
				} finally {
					_parent.onEndTransaction();
				}
			}
		}.start();
	}
}
