package com.zenrivio.ebs.gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 * Text field plus Browse button. The text field holds the selected value, and the chooser only
 * fills it in.
 */
public class JFileChooserCtrl
	extends JPanel
	implements ActionListener, INullableControl
{
	/**
	 * Flags combine with bitwise OR. FILES | DIRS = 3 allows both files and directories.
	 */
	public static final int FILES = 1;
	public static final int DIRS = 2;

	private JNullableTextField textField;
	private JButton button;
	private int flags;
	/**
	 * Static: one chooser is shared by all controls and created on the first click. It keeps its
	 * last directory and mode between uses.
	 */
	private static JFileChooser fileChooser;
	
	
	public JFileChooserCtrl(int flags)
	{
		super();
		
		this.flags = flags;
		
		// create sub-components
		textField = new JNullableTextField(true);

		button = new JButton("Browse...");
		button.addActionListener(this);

		// setup layout
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		// textField
		add(textField);
		add(Box.createHorizontalStrut(3));
		add(button);
		add(Box.createHorizontalGlue());

		// see if there is any way we can make the preferred
		// height the minimum and maximum height
		setMaximumSize(
			new Dimension(
				getMaximumSize().width,
				getPreferredSize().height
			)
		);
		// The preferred height becomes both the minimum and maximum height, so BoxLayout
		// containers don't stretch it vertically. The minimum width is 80.
		setMinimumSize(
			new Dimension(
				80,
				getPreferredSize().height
			)
		);
	}

	public void Enable(boolean enable)
	{
		// Only the button is affected. The text field keeps its state.
		button.setEnabled(enable);
	}

	/**
	 * Handles a button click. Here we just open up a new file
	 * chooser window and wait for the user to pick a file.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if (fileChooser == null)
			createFileChooser();

		// Any other flags value leaves whatever mode the shared chooser had from its last use.
		if (flags == FILES)
		{
			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		}
		else if (flags == DIRS)
		{
			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		}
		else if (flags == (FILES | DIRS))
		{
			fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		}

		// showDialog blocks until the user closes the dialog.
		int ret = fileChooser.showDialog(this, "Select");

		if (ret == JFileChooser.APPROVE_OPTION)
		{
			try
			{
				// The canonical path resolves "." and ".." segments. On IOException the failure is
				// reported and the field is left unchanged.
				textField.setNullableSelection(
					fileChooser.getSelectedFile().getCanonicalPath());
			}
			catch (IOException ex)
			{
			Debug.NotifyException( ex );
			}
		}
	}
	
	/**
	 * Returns the currently selected file selection... if none has been
	 * selected then this just returns null.
	 */
	public Object getNullableSelection()
	{
		return textField.getNullableSelection();
	}

	/**
	 * Sets the currently selected choice... obj must either
	 * be a string placed inside the text field or null for
	 * no choice.
	 */
	public void setNullableSelection(Object choice)
	{
		textField.setNullableSelection(choice);
	}
	
	/**
	 * Creates a file chooser component.
	 */
	private void createFileChooser()
	{
		fileChooser = new JFileChooser();
		fileChooser.setMultiSelectionEnabled(false);
		fileChooser.setDialogTitle("Browse");
	}
	
	/**
	 * Implements the validateData() required by all
	 * INullable objects by passing the current
	 * selection to the given validator.
	 */
	public void validateData(INullableControlValidator validator) 
		throws NullableControlException
	{
		// Passes the current selection to the validator, which may receive null.
		validator.validateData(getNullableSelection(), this);
	}
}
