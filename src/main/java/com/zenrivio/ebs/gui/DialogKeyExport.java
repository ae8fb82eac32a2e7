package com.zenrivio.ebs.gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;

/**
 * This dialog allows the user to choose the export options for a key export
 * operation. The object can be used by specifying the exported key in the
 * constructor and using the :get:" methods after checking the result of
 * showModal().
 */
public class DialogKeyExport extends GUIDialog implements ActionListener
{
	private JButton _buttonOK;
	private JButton _buttonCancel;

	private JKeysComboBox _exportedKeyField;
	private JArmorCheckBox _armorField;
	private JCheckBox _exportPrivateField;
	private JExportFormatComboBox _exportFormatField;

	/**
	 * Creates and layouts an instance of key export dialog.
	 * @param parent owner of the dialog (used for layouting)
	 * @param keyToExport the key to export or null (for no initial value)
	 * @param server the server on which the operation takes place
	 * @throws GUIViewException when a configuration error occurs while
	 * retrieving preferences.
	 */
	public DialogKeyExport(JFrame parent, EBSKey keyToExport,
												 ManagedServer server) throws GUIViewException
	{
		super(parent, "Export Key", true);
		EBSKeyContainer keys = null;
		EBSConf conf = null;
		try
		{
			keys = server.getKeys();
			conf = server.getActiveConfiguration();
		}
		catch (GUIException gvEx)
		{
			// A failed key or configuration lookup aborts construction before any control is
			// built.
			throw new GUIViewException(gvEx); // NOI18N
		}

		// create the form elements
		_exportedKeyField = new JKeysComboBox(false, keys, server);
		if(keyToExport != null)
		{
			_exportedKeyField.setSelectedItem(keyToExport);
		}
		// Caps the box width at the parent width minus 340; e.g. an 800-pixel parent allows at
		// most 460 pixels, and the height is kept. The parent must not be null here.
		_exportedKeyField.setPreferredSize(new Dimension(
			Math.min(_exportedKeyField.getPreferredSize().width,
							 parent.getSize().width - 340),
			_exportedKeyField.getPreferredSize().height));
		_armorField = new JArmorCheckBox(
			"Armored file", conf);
		_exportPrivateField = new JCheckBox(
			"Export private key", false);
		// The private-key option is enabled only for a secret, non-shared key passed in here, and
		// again whenever another key is picked.
		_exportPrivateField.setEnabled(keyToExport != null &&
			keyToExport.isSecret() && !keyToExport.isSecretShared());
		_exportFormatField = new
												 JExportFormatComboBox(conf, false);
		_buttonOK = new JButton("OK");
		_buttonCancel = new JButton("Cancel");
		// layout the elements
		JForm formPanel = new JForm();
		formPanel.setInsets(16, 10, 10, 10);
		formPanel.setRowGap(1);
		setContentPane(formPanel);
		formPanel.add(new JForm.LabelledField[]{
			JForm.FormField("Key to Export:", _exportedKeyField),
			JForm.VerticalSpace(9),
			JForm.FormField("Export format:", _exportFormatField),
			JForm.VerticalSpace(9),
			new JForm.GroupBox("Options", new JForm.LabelledField[]{
				JForm.FormField(null, _exportPrivateField),
				JForm.FormField(null, _armorField)}),
			JForm.VerticalSpace(14),
			JForm.FormField(null,
											JForm.Glue(), _buttonOK, JForm.HorizontalSpace(5),
											_buttonCancel, JForm.Glue())});
		// The 340-pixel minimum width matches the margin subtracted above.
		formPanel.setPreferredSize(new Dimension(
			Math.max(formPanel.getPreferredSize().width, 340),
			formPanel.getPreferredSize().height));

		_exportedKeyField.addActionListener(this);
		_buttonOK.addActionListener(this);
		_buttonCancel.addActionListener(this);

		setResizable(false);
		pack();
		setLocationRelativeTo(parent);
		// Enter confirms with OK.
		getRootPane().setDefaultButton(_buttonOK);
	}

	public void actionPerformed(ActionEvent event)
	{
		Object source = event.getSource();
		// Events from any other source are ignored.
		if(source == _buttonOK) closeWindow(true);
		else if(source == _buttonCancel) closeWindow(false);
		else if(source == _exportedKeyField)
		{
			// A key without a private part to export leaves the option off.
			EBSKey key = getExportedKey();
			_exportPrivateField.setEnabled(key != null && key.isSecret() && !key.isSecretShared());
			if(!_exportPrivateField.isEnabled()) _exportPrivateField.setSelected(false);
		}
	}

	/**
	 * Access the armor option state.
	 */
	public boolean getArmor()
	{
		return _armorField.isSelected();
	}

	/**
	 * Access the key whose export is requested.
	 */
	public EBSKey getExportedKey()
	{
		return (EBSKey)_exportedKeyField.getSelectedItem();
	}

	/**
	 * Access the selected export format code.
	 */
	public String getExportFormat()
	{
		return (String)_exportFormatField.getSelectedItem();
	}

	/**
	 * Access export private key option state.
	 */
	public boolean getExportPrivate()
	{
		return _exportPrivateField.isSelected();
	}
}
