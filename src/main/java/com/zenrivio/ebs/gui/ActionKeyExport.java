/*
 * Exports the selected key to a file. A dialog collects the key, armor, private-part and format
 * choices. A background thread then fetches the exported bytes from the server, offers a save
 * dialog with a matching file filter and writes the bytes to the chosen file. Cancelling either
 * dialog leaves no file written. Errors are shown through showRequestFailureDialog, and
 * onEndTransaction is always called.
 */
package com.zenrivio.ebs.gui;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * The Action to export a key
 * 
 */

class ActionKeyExport extends GUIStatusAwareAction {
	public ActionKeyExport() {
		super("Export...");
		putValue(Action.MNEMONIC_KEY, new Integer('E'));
	}

	public void selectionChanged(GUISelectionStatus status) {
		// Needs both a server and a key in the selection. Nothing here checks connection state.
		setEnabled((status._server != null) && (status._key != null));
	}

	public void actionPerformed(ActionEvent e) {
		final ManagedServer server = _parent.getSelection()._server;
		EBSKey key = _parent.getSelection()._key;
		DialogKeyExport dlg = null;

		try {
			dlg = new DialogKeyExport(_parent, key, server);
		} catch (GUIViewException ex) {
			JOptionPane.showMessageDialog(_parent, "An error occured while trying to show the key exporting dialog:\n\n" + ex.getMessage(), "Error showing dialog", JOptionPane.ERROR_MESSAGE);
			return;
		}

		dlg.show();

		if (!dlg.getEndedOK())
			return;

		// Reads all dialog choices before the thread starts, so the worker sees exactly what the
		// user confirmed.
		final EBSKey exportedKey = dlg.getExportedKey();
		final boolean armor = dlg.getArmor();
		final boolean exportPrivate = dlg.getExportPrivate();
		final String exportFormat = dlg.getExportFormat();

		new Thread() {
			public void run() {
				_parent.onBeginTransaction();

				try {
					byte[] buffer = server.exportKey(exportedKey, armor, exportPrivate, exportFormat);
					ExtensionFileFilter filter = null;

					// The armor flag picks the filter and the suggested extension: armored output
					// gets ".asc" and binary output ".pgp".
					if (armor)
						filter = new ExtensionFileFilter(".asc", "Armored files (*.asc)");
					else
						filter = new ExtensionFileFilter(".pgp", "PGP files (*.pgp)");

					JFileChooser fc = new JFileChooserWithOverwrite();

					fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
					fc.setMultiSelectionEnabled(false);
					fc.setFileFilter(filter);
					// Default file name is the exported key's primary user ID name plus the
					// extension, for example "ops" with armor gives "ops.asc".
					fc.setSelectedFile(new File(exportedKey.getPrimaryUserID().getName() + filter.getExtension()));

					if (fc.showSaveDialog(_parent) == JFileChooser.APPROVE_OPTION) {
						// The stream is closed in finally, so a failed write does not leave the
						// file open.
						FileOutputStream fos = new FileOutputStream(fc.getSelectedFile());
						try {
							fos.write(buffer);
						} finally {
							fos.close();
						}

						JOptionPane.showMessageDialog(_parent, "Key has been successfully exported.", "Key exported", JOptionPane.INFORMATION_MESSAGE);
					}
				} catch (GUIException e) {
					_parent.showRequestFailureDialog(e);
				} catch (IOException e) {
					_parent.showRequestFailureDialog(new GUIIOException(e));
				} finally {
					_parent.onEndTransaction();
				}
			}
		}.start();
	}
}
