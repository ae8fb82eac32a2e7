package com.zenrivio.ebs.gui;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/**
 * View of the key's own properties, one labelled line each.
 */
public class PanelKeyGeneral
	extends JPanel
	implements IKeyPanel
{
	private JLabel _userIDField = new JLabel();
	private JLabel _keyIDField = new JLabel();
	private JLabel _keyIDLongField = new JLabel();
	private JLabel _typeField = new JLabel();
	private JLabel _algorithmField = new JLabel();
	private JLabel _sizeField = new JLabel();
	private JLabel _cipherField = new JLabel();
	private JLabel _createdField = new JLabel();
	private JLabel _expiresField = new JLabel();
	private JLabel _trustField = new JLabel();
	private JLabel _validityField = new JLabel();
	private JLabel _fingerprintField = new JLabel();
	private JLabel _statusField = new JLabel();

	/**
	 * The init flag is accepted for PanelKey's sake and has no effect: PanelKeys passes true and
	 * GUIMain false, and both get the same view.
	 */
	public PanelKeyGeneral(boolean init)
	{
		JForm form = new JForm();
		form.setRowGap(2);
		form.setInsets(8, 6, 8, 6);
		form.add(new JForm.LabelledField[] {
			JForm.RFormField("Primary User ID:", _userIDField),
			JForm.RFormField("Key ID:", _keyIDField),
			JForm.RFormField("Full Key ID:", _keyIDLongField),
			JForm.RFormField("Type:", _typeField),
			JForm.RFormField("Algorithm:", _algorithmField),
			JForm.RFormField("Size:", _sizeField),
			JForm.RFormField("Cipher:", _cipherField),
			JForm.RFormField("Created:", _createdField),
			JForm.RFormField("Expires:", _expiresField),
			JForm.RFormField("Trust:", _trustField),
			JForm.RFormField("Validity:", _validityField),
			JForm.RFormField("Fingerprint:", _fingerprintField),
			JForm.RFormField("Status:", _statusField)
		});

		JScrollPane scroll = new JScrollPane();
		scroll.setViewportView(form);
		scroll.setBorder(null);
		add(scroll);

		// A 1x1 grid makes the scroll pane fill the whole panel.
		setLayout(new GridLayout(1,1));
		setBorder(new EmptyBorder(2,2,2,2));

		// PanelKey measures its tabs with only this panel added and before any key is shown, so
		// the size is fixed here rather than taken from the (still empty) fields.
		setPreferredSize(new Dimension(450, 300));
	}

	/**
	 * Fills every field from the key. The server is not used.
	 */
	public void updateView(EBSKey key, ManagedServer server)
	{
		DateFormat df = new EBSDateFormat(EBSDateFormat.FORMAT_DATE_TIME);
		Date created = key.getCreationDate();
		Date expires = key.getExpiryDate();

		_userIDField.setText(key.getPrimaryUserID().getName());
		_keyIDField.setText(key.getIDShort());
		_keyIDLongField.setText(key.getIDLong());
		_typeField.setText(key.getTypeString());
		_algorithmField.setText(key.getAlgorithmString());
		_sizeField.setText(PanelKey.getSizeString(key));
		_cipherField.setText(key.getCipher());
		_createdField.setText((created != null) ? df.format(created) : "");
		_expiresField.setText((expires != null) ? df.format(expires) : "Never");
		_trustField.setText(key.getTrust());
		_validityField.setText(key.getValidity());
		_fingerprintField.setText(key.getFingerprint());

		String status = PanelKey.getStatusString(key);
		_statusField.setText((status.length() > 0) ? status : "Active");
	}
}
