/*
 * Imports a key or an X.509 certificate from a file chosen by the user. A single file chooser
 * shared by all instances is built on first use with .crt, .pgp and .asc filters. After a file is
 * approved, a background thread records its path in textField and reads the whole file into a
 * buffer. It then passes the buffer to the server's importKey and maps the returned code to a
 * message. The nullable-selection methods expose textField's value for validation.
 */
package com.zenrivio.ebs.gui;

import java.awt.event.ActionEvent;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * The Action to import a key or an X.509 certificate.
 * 
 */

class ActionKeyImport extends GUIStatusAwareAction {
	/**
	 * Result codes compared with importKey's return: key imported, certificate imported, or
	 * nothing new. Any other value shows no message.
	 */
	private static final int KOC_KEY = 0;
	private static final int KOC_CERT = 1;
	private static final int KOC_NONE = 2;
	
	JNullableTextField textField;
	
	/**
	 * Static, so every instance shares one chooser and it keeps its state, such as the last
	 * directory, between uses.
	 */
	static JFileChooser fileChooser;
	
	public ActionKeyImport() {
		super("Import...");
		putValue(Action.MNEMONIC_KEY, new Integer('I'));
		textField = new JNullableTextField(true);
	}

	public void selectionChanged(GUISelectionStatus status) {
		ManagedServer server = _parent.getSelection()._server;
		setEnabled((server != null) && server.isConnected() && server.hasLicense());
	}

	public void actionPerformed(ActionEvent e) {
		final ManagedServer server = _parent.getSelection()._server;
		
		// Lazily creates and configures the chooser on the first invocation only; later runs reuse
		// it unchanged.
		if (fileChooser == null) {
			//Create a file chooser
			createFileChooser();
			
			//Add the custom file filters
			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);					
			ExtensionFileFilter extensionFilterASC =  new ExtensionFileFilter(".asc", "Armored files (*.asc)"); 
			ExtensionFileFilter extensionFilterPGP = new ExtensionFileFilter(".pgp", "PGP files (*.pgp)");
			ExtensionFileFilter extensionFilterX509 = new ExtensionFileFilter(".crt", "X.509 certificate files (*.crt)");
			
			// Each call makes its filter the current one, so the .asc filter, set last, is the one
			// selected when the dialog opens.
			fileChooser.setFileFilter(extensionFilterX509);			
			fileChooser.setFileFilter(extensionFilterPGP);  
			fileChooser.setFileFilter(extensionFilterASC);  
		
		  }
		
		
			
		if (fileChooser.showDialog(_parent, "Select") == JFileChooser.APPROVE_OPTION) {
			new Thread(){
				
				public void run(){

					// Starts as KOC_NONE, so if the server call is never reached no success
					// message is shown.
					int importResult = KOC_NONE;
					int bufferLen = 0;
					byte[] buffer = null;

					//Notify the user that you are busy doing something
					_parent.onBeginTransaction();


					try {
						//Display the selected file name into the text field
						textField.setNullableSelection(fileChooser.getSelectedFile().getCanonicalPath());

						//Read the file selected
						FileInputStream fis = new FileInputStream(fileChooser.getSelectedFile());
						// The buffer size comes from available() at open time, and that same
						// length is passed to importKey.
						bufferLen = fis.available();
						buffer = new byte[bufferLen];
						fis.read(buffer);
						fis.close();

						//Import the data; the result tells whether a key or a certificate was imported
						importResult = server.importKey(buffer, bufferLen, false, false);
						
						// A code of 0 means a key, 1 a certificate and 2 nothing new.
						if(importResult == KOC_KEY)
							JOptionPane.showMessageDialog(_parent, "Key has been successfully imported.", "Key imported", JOptionPane.INFORMATION_MESSAGE);
						else if(importResult == KOC_CERT)
							JOptionPane.showMessageDialog(_parent, "X.509 certificate has been successfully imported.", "Certificate imported", JOptionPane.INFORMATION_MESSAGE);
						else if (importResult == KOC_NONE)
							JOptionPane.showMessageDialog(_parent, "No new keys found", "Nothing imported", JOptionPane.INFORMATION_MESSAGE);
					}
					
				 catch (GUIException e) {						
						_parent.showRequestFailureDialog(e);
				 } catch (IOException e) {
						_parent.showRequestFailureDialog(new GUIIOException(e));
				 } finally {
						_parent.onEndTransaction(); //Notify the user that the operation is over
				 }			

				}
				
			}.start();
		
		}		
	}

	/**
	 * Returns whatever the import thread last stored in textField, or what setNullableSelection
	 * set.
	 */
	public Object getNullableSelection() {
		return textField.getNullableSelection();
	}

	public void setNullableSelection(Object selection) {
		textField.setNullableSelection(selection);
	}


	private void createFileChooser(){

		fileChooser = new JFileChooser();
		fileChooser.setMultiSelectionEnabled(false);
		fileChooser.setDialogTitle("Browse");
	}

	/**
	 * Checks the current path in textField with the given validator, and passes textField along as
	 * the control being checked.
	 */
	public void validateData(INullableControlValidator validator) throws NullableControlException {
		validator.validateData(getNullableSelection(), textField);
	}
}
