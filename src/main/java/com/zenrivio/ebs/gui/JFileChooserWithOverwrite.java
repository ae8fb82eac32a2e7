package com.zenrivio.ebs.gui;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

//
// Overwrite confirmation dialog
//
class JFileChooserWithOverwrite extends JFileChooser
{

	//
	// Constructor
	//
	public JFileChooserWithOverwrite()
	{
		super();
	}


	//
	// The only method to be overridden in this
	// file chooser
	//
	public void approveSelection()
	{
		// Confirmation is asked only in a save dialog when the file already exists. Answering No
		// or closing the prompt keeps the chooser open.
		boolean approve = true;

		// when saving over an existing file, ask before overwriting it
		if (	getSelectedFile().exists() &&
				getDialogType() == SAVE_DIALOG)
		{
			if (JOptionPane.showConfirmDialog(
					this,
					"The file " + getSelectedFile().getName() + " already exists.\nWould you like to overwrite it?",
					"Confirm overwrite",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
			{
				approve = false;
			}
		}

		// super.approveSelection is what closes the chooser with APPROVE_OPTION. Skipping it
		// leaves the chooser open for another pick.
		if (approve)
			super.approveSelection();
	}
}
