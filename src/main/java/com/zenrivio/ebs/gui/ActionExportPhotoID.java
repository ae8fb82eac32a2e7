/*
 * Exports the photo ID of the selected key to a .jpg file. The action is enabled only when a
 * server and a key that has a photo ID are selected. When run, it captures that selection, then on
 * a background thread fetches the image bytes from the server, asks for a target file and writes
 * the bytes there. Every outcome is bracketed by onBeginTransaction and onEndTransaction on
 * _parent.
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
 * The Action to export a PhotoID.
 * 
 */

class ActionExportPhotoID extends GUIStatusAwareAction {
	public ActionExportPhotoID() {
		super("Export photo ID...");
		putValue(Action.MNEMONIC_KEY, new Integer('P'));
	}

	public void selectionChanged(GUISelectionStatus status) {
		setEnabled((status._server != null) && (status._key != null) && (status._key.hasPhotoID()));
	}

	public void actionPerformed(ActionEvent e) {
		final ManagedServer server = _parent.getSelection()._server;
		final EBSKey key = _parent.getSelection()._key;

		// Runs on its own thread so the server request does not block the event thread; the
		// finally block makes sure onEndTransaction runs even when the export or the write fails.
		new Thread() {
			public void run() {
				_parent.onBeginTransaction();

				try {
					byte[] buffer = server.exportPhotoID(key);
					ExtensionFileFilter filter = new ExtensionFileFilter(".jpg", "Pictures (*.jpg)");
					JFileChooser fc = new JFileChooserWithOverwrite();

					fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
					fc.setMultiSelectionEnabled(false);
					fc.setFileFilter(filter);
					// Suggests a file name built from the primary user ID name plus ".jpg", for
					// example a name "ops" gives "ops.jpg".
					fc.setSelectedFile(new File(key.getPrimaryUserID().getName() + filter.getExtension()));

					if (fc.showSaveDialog(_parent) == JFileChooser.APPROVE_OPTION) {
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
					// IO failures are wrapped in GUIIOException so they go through the same
					// failure dialog as server errors.
					_parent.showRequestFailureDialog(new GUIIOException(e));
				} finally {
					_parent.onEndTransaction();
				}
			}
		}.start();
	}
}
