package com.zenrivio.ebs.gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

/**
 * This is a simple dialog which allows the user to enter a password. The text
 * message shown as well as the dialog title must be provided at construction
 * time. If the operation was not cancelled, the resulting passphrase can be
 * obtained using the getPassword() method.
 */
public class DialogPassword extends GUIDialog implements ActionListener
{
	// the entered password
	private JPasswordField _pwdField;
	// buttons
	private JButton _buttonOK;
	private JButton _buttonCancel;

	/**
	 * Called whenever the OK/Cancel button is pressed.
	 */
	public void actionPerformed(ActionEvent event)
	{
		Object source = event.getSource();
		if(source == _buttonOK) closeWindow(true);
		else if(source == _buttonCancel) closeWindow(false);
	}

	/**
	 * Creates and layouts the password dialog view. The passed frame is used as
	 * parent for layouting.
	 * @param parent used for layouting this object
	 * @param title the dialog title
	 * @param message message displayed to the user
	 */
	public DialogPassword(JFrame parent, String title, String message)
	{
		// The dialog is modal, so showing it blocks the caller until OK or Cancel.
		super(parent, title, true);
		JForm formPanel = new JForm();
		setContentPane(formPanel);

		_pwdField = new JPasswordField();
		_buttonOK = new JButton("OK");
		_buttonCancel = new JButton("Cancel");

		_buttonOK.addActionListener(this);
		_buttonCancel.addActionListener(this);

		// The message is shown as a single label, and the dialog grows to fit it.
		formPanel.add(new JForm.LabelledField[] {
									JForm.FormField(null, new JLabel(message)),
									JForm.FormField(null, _pwdField),
									JForm.FormField(null, JForm.Glue(), _buttonOK,
																	JForm.HorizontalSpace(5), _buttonCancel, JForm.Glue())
		});

		// The 280-pixel floor keeps short messages from producing a narrow dialog.
		formPanel.setPreferredSize(new Dimension(
			Math.max(formPanel.getPreferredSize().width, 280),
			formPanel.getPreferredSize().height));
		setResizable(false);
		pack();
		setLocationRelativeTo(parent);
		// Enter confirms with OK.
		getRootPane().setDefaultButton(_buttonOK);
	}

	/**
	 * This method returns a string corresponding to the entered password.
	 */
	public String getPassword()
	{
		// Builds a new String on each call; it returns an empty string when nothing was typed.
		return String.valueOf(_pwdField.getPassword());
	}
}
