/*
 * Removes the selected user ID from the selected key once the user confirms. Whether the action is
 * enabled depends on how many user IDs the key has and on its revocation state. The server call
 * runs on a background thread between onBeginTransaction and onEndTransaction, and the result is
 * shown in a message dialog.
 */
package com.zenrivio.ebs.gui;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JOptionPane;

/**
 * The Action to remove a User ID from a key.
 * 
 */

class ActionKeyEditRemoveUserID extends GUIStatusAwareAction {
	public static class EBSKeyContainerFilter_RemoveUserID extends EBSKeyContainerFilter {
		public boolean accepted(EBSKey key) {
			return new EBSKeyContainerFilter_NonRevoked().accepted(key);
		}
	}

	public ActionKeyEditRemoveUserID() {
		super("Remove User ID...");
		putValue(Action.MNEMONIC_KEY, new Integer('R'));
	}

	public void selectionChanged(GUISelectionStatus status) {
		EBSKey key = status._key;
		// Enabled only for a non-revoked key with at least two user IDs. A key with a single user
		// ID gives size 1 <= 1, so the action stays disabled and the last user ID cannot be
		// removed.
		boolean enabled = !((key == null) || ((key.getUserIDs().size() <= 1)) || !(new EBSKeyContainerFilter_RemoveUserID().accepted(key)));

		setEnabled(enabled);
	}

	public void actionPerformed(ActionEvent e) {
		final ManagedServer server = _parent.getSelection()._server;
		final EBSKey key = _parent.getSelection()._key;
		final EBSUserID userID = _parent.getSelection()._userid;
		int result = JOptionPane.showConfirmDialog(_parent, "Are you sure you want to delete this User ID?", "Confirm User ID deletion", JOptionPane.YES_NO_OPTION);

		// OK_OPTION has the same value as YES_OPTION, so only a Yes answer goes on; No or closing
		// the dialog returns.
		if (result != JOptionPane.OK_OPTION)
			return;

		new Thread() {
			public void run() {
				_parent.onBeginTransaction();

				try {
					server.removeUserID(key, userID);
					JOptionPane.showMessageDialog(_parent, "User ID has been successfully removed", "Success", JOptionPane.INFORMATION_MESSAGE);
				} catch (GUIException e) {
					_parent.showRequestFailureDialog(e);
				} finally {
					_parent.onEndTransaction();
				}
			}
		}.start();
	}
}
