package com.zenrivio.ebs.gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * This dialog is responsible for choosing the details of a newly generated key.
 * When creating the object, supply a parent frame and the managed server which
 * owns the operation. After showing the dialog, the keygen parameters should be
 * retrieved with the public ":get:" methods of this object.
 */
public class DialogKeyGen extends GUIDialog implements ActionListener,
																											 ItemListener
{
	private static final Integer[] _sKeySizes_RSA = new Integer[]{
		new Integer(1024),
		new Integer(2048),
		new Integer(3072),
		new Integer(4096)};
	private static final Integer[] _sKeySizes_DHDSS = new Integer[]{
		new Integer(1024),
		new Integer(2048),
		new Integer(3072),
		new Integer(4096)};
	private static final Integer[] _sKeySizes_DHDSS_signOnly = new Integer[]{
		new Integer(1024)};
	private static final Integer[] _sKeySizes_RSAL = new Integer[]{
		new Integer(1024),
		new Integer(2048)};
	/**
	 * Each min/max pair must match the ends of the size list above it. The size field is editable,
	 * so validateData checks typed sizes against these inclusive bounds, not the lists.
	 */
	private static final int[] _sMinMaxKeySize_RSA = {1024, 4096};
	private static final int[] _sMinMaxKeySize_DHDSS = {1024, 4096};
	/**
	 * Sign-only DSS keys allow exactly 1024.
	 */
	private static final int[] _sMinMaxKeySize_DHDSS_signOnly = {1024, 1024};
	private static final int[] _sMinMaxKeySize_RSAL = {1024, 2048};
	// backing server
	private ManagedServer _mServer;
	// form controls
	private JButton _buttonOK;
	private JButton _buttonCancel;
	private JKeyTypeComboBox _keyTypeField;
	// Internal GUI sets upper limit of key-size to 4-bytes.
	// So value beyond Integers range are not possible to set.
	private JComboBox _keySizeField;
	private JTextField _puidField;
	private JCipherComboBox _cipherField;
	private JPasswordField _phraseField;
	private JPasswordField _phraseVField;
	private JCheckBox _signonlyField;
	private JKeysComboBox _adkField;
	private JCheckBox _expDateExists;
	private JDateControl _expDateField;
	// store the key size field value for later retrieval
	// to avoid the numeric parsing
	private int _keySize = 0;

	/**
	 * Create a new KeyGen dialog. The owner and the server must be
	 * specified upon creation.
	 * @param parent
	 * @param server server all the operation takes place on
	 */
	public DialogKeyGen(JFrame parent, ManagedServer server) throws
		GUIViewException
	{
		super(parent, "Create New Key-Pair", true);
		_mServer = server;
		// create the form elements
		_keyTypeField = new JKeyTypeComboBox(false);
		_keySizeField = new JComboBox();
		// Because the field is editable, getSelectedItem can return a typed String instead of an
		// Integer from the list.
		_keySizeField.setEditable(true);
		_puidField = new JTextField();
		_phraseField = new JPasswordField();
		_phraseVField = new JPasswordField();
		_signonlyField = new JCheckBox("Sign-only key");
		EBSKeyContainer keys = null;
		EBSConf conf = null;
		String lcType = null;
		String defaultADK = null;
		try
		{
			keys = _mServer.getKeys();
			conf = _mServer.getActiveConfiguration();
		}
		catch (GUIException gvEx)
		{
			throw new GUIViewException(gvEx); // NOI18N
		}
		lcType = (String)conf.getValue("Key-Type");
		defaultADK = (String)conf.getValue("ADK-Key");
		// Preselects the key type from the "Key-Type" setting when it is present.
		if(lcType != null) _keyTypeField.setNullableSelection(lcType);
		EBSKeyContainer adkCandidates =
			keys.filter(new EBSKeyContainerFilter_ADK());
		_cipherField = new JCipherComboBox(
			conf, false);
		// Limit the width of the ADK box to the parent frame.
		_adkField = new JKeysComboBox(true, adkCandidates, server);
		_adkField.setPreferredSize(new Dimension(
			Math.min(_adkField.getPreferredSize().width,
							 parent.getSize().width - 360),
			_adkField.getPreferredSize().height));
		_adkField.setNullableSelection(defaultADK);
		_expDateExists = new JCheckBox("Expires on:");
		// The default expiry is one day from now, but it stays disabled until "Expires on:" is
		// checked.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 1);
		_expDateField = new JDateControl(
			null, c.getTime(), null);
		_expDateField.setEnabled(false);
		_buttonOK = new JButton("OK");
		_buttonCancel = new JButton("Cancel");
		// layout the elements
		keyTypeUpdated();
		JForm formPanel = new JForm();
		setContentPane(formPanel);
		_expDateExists.setForeground(formPanel.getLabelColour());
		_signonlyField.setForeground(formPanel.getLabelColour());
		formPanel.add(new JForm.LabelledField[]{
			JForm.FormField("Key type:", _keyTypeField),
			JForm.FormField("Key size:", _keySizeField),
			JForm.FormField("User ID:", _puidField),
			JForm.FormField("Passphrase:", _phraseField),
			JForm.FormField("Re-type passphrase:", _phraseVField),
			new JForm.GroupBox("Options", new JForm.LabelledField[]{
				JForm.FormField("Default cipher:", _cipherField), JForm.
				FormField("ADK:", _adkField),
				JForm.ControlField(_expDateExists, _expDateField),
				JForm.FormField(null, _signonlyField)}),
			JForm.FormField(null,
			JForm.Glue(), _buttonOK, JForm.HorizontalSpace(5),
			_buttonCancel, JForm.Glue())});
		formPanel.setPreferredSize(new Dimension(
			Math.max(formPanel.getPreferredSize().width, 360),
			formPanel.getPreferredSize().height));

		// Listeners are attached after the initial selections, so setting those selections sends
		// no events to this dialog.
		_keyTypeField.addActionListener(this);
		_adkField.addActionListener(this);
		_expDateExists.addItemListener(this);
		_signonlyField.addItemListener(this);
		_buttonOK.addActionListener(this);
		_buttonCancel.addActionListener(this);

		setResizable(false);
		pack();
		setLocationRelativeTo(parent);
		getRootPane().setDefaultButton(_buttonOK);
	}

	/**
	 * Validates the data input by the user. In case the data is not in an
	 * acceptable range the user is prompted to correct it.
	 * @return true for valid data.
	 */
	private boolean validateData()
	{
		String keyType = (String)_keyTypeField.getNullableSelection();
		Object keySizeObj = _keySizeField.getSelectedItem();
		// Try parsing the value input in keySizeField to integer.
		if (keySizeObj instanceof String)
		{
			try
			{
				// Strings of up to 10 characters are parsed as a double first, so values above
				// Integer.MAX_VALUE clamp instead of failing; e.g. "9999999999" becomes 2147483647
				// and fails the range check. Longer strings count as too large without parsing.
				// Text like "1024.5" reaches Integer.valueOf, which throws, and gets the numeric
				// error.
				if (keySizeObj.toString().length() <= 10)
				{
					if (Double.parseDouble(keySizeObj.toString()) > Integer.MAX_VALUE)
					{
						_keySize = Integer.MAX_VALUE;
					}
					else
					{
						_keySize = Integer.valueOf((String)keySizeObj).intValue();
					}
				}
				else
				{
					_keySize = Integer.MAX_VALUE;
				}
			}
			catch(NumberFormatException e)
			{
				JOptionPane.showMessageDialog(this,
											"The key size field must be numeric.",
											"Re-enter key-size", JOptionPane.ERROR_MESSAGE);
				_keySizeField.requestFocusInWindow();
				return false;
			}
		}
		else _keySize = ((Integer)keySizeObj).intValue();
		int[] keySizeRange = null;
		// Picks the range from the key type and, for DSS, the sign-only state.
		if(keyType.equals("RSA"))
			keySizeRange = _sMinMaxKeySize_RSA;
		else if(keyType.equals("RSA-Legacy"))
			keySizeRange = _sMinMaxKeySize_RSAL;
		// In case of DSS keys because many different types can be created by the
		// user the range should be changed accordingly.
		else if(keyType.equals("DSS") && _signonlyField.isSelected() == false)
			keySizeRange = _sMinMaxKeySize_DHDSS;
		else if(keyType.equals("DSS") && _signonlyField.isSelected())
			keySizeRange = _sMinMaxKeySize_DHDSS_signOnly;
		// Both bounds are inclusive; e.g. RSA accepts 1024 through 4096.
		if (_keySize < keySizeRange[0] || _keySize > keySizeRange[1])
		{
			JOptionPane.showMessageDialog(this,
				"The key size for this type of keys must be between " +
				keySizeRange[0] + " and " + keySizeRange[1] + ".",
				"Re-enter key-size", JOptionPane.ERROR_MESSAGE);
			_keySizeField.requestFocusInWindow();
			return false;
		}
		if(_puidField.getText().length() == 0)
		{
			JOptionPane.showMessageDialog(this,
																		"The \"name\" field must not be left blank.",
																		"Re-enter key name", JOptionPane.ERROR_MESSAGE);
			_puidField.requestFocusInWindow();
			return false;
		}

		String phrase = new String(_phraseField.getPassword());
		String phraseV = new String(_phraseVField.getPassword());
		// On a mismatch both fields are cleared, so the user re-enters the passphrase from
		// scratch.
		if(!phrase.equals(phraseV))
		{
			JOptionPane.showMessageDialog(
				this,
				"Passphrases do not match. Please enter the same passphrase in both fields.",
				"Passphrase mismatch", JOptionPane.ERROR_MESSAGE);
			_phraseField.requestFocusInWindow();
			_phraseField.setText("");
			_phraseVField.setText("");
			return false;
		}
		// A blank passphrase is accepted only on an explicit Yes. Closing the prompt or answering
		// No keeps the dialog open.
		if(phrase.equals("") && phraseV.equals(""))
		{
			if(JOptionPane.showConfirmDialog(
				this,
				"The passphrase you have specified is blank. For security reasons,\n "+
				"we suggest that the passphrase be at least 8 characters long and\n"+
				"that it contains non-alphabetic characters. Do you want to continue?",
				"Confirm blank passphrase", JOptionPane.YES_NO_OPTION)
				 != JOptionPane.YES_OPTION)
				return false;
		}
		return true;
	}

	/**
	 * This implements the logic related to the key type update. Whenever the key
	 * type is modified, this method is called to update the active fields.
	 */
	private void keyTypeUpdated()
	{
		Integer[] kSizes = null;
		String keyType = getKeyType();
		// Picks the default size list for the type. A sign-only DSS key narrows it below.
		if(keyType.equals("RSA"))
			kSizes = _sKeySizes_RSA;
		else if(keyType.equals("RSA-Legacy"))
			kSizes = _sKeySizes_RSAL;
		else if(keyType.equals("DSS"))
			kSizes = _sKeySizes_DHDSS;
		// Refresh enabled statuses for "cipher", "ADK" and "Allow signing only" fields.
		if(keyType.equals("RSA-Legacy"))
		{
			// RSA-Legacy forces IDEA and removes the ADK and sign-only options. Switching to
			// another type re-enables them without restoring earlier values. Sign-only is
			// cleared first, as clearing it enables the ADK box again.
			_cipherField.setEnabled(false);
			_cipherField.setSelectedItem("IDEA");
			_signonlyField.setSelected(false);
			_adkField.setNullableSelection(null);
			_adkField.setEnabled(false);
			_signonlyField.setEnabled(false);
		}
		else
		{
			// ADK and sign-only still exclude each other.
			_cipherField.setEnabled(true);
			_adkField.setEnabled(!_signonlyField.isSelected());
			_signonlyField.setEnabled(getADK() == null);
		}
		// Checked after the RSA-Legacy branch, which has already cleared sign-only for that type.
		if(_signonlyField.isSelected() && keyType.equals("DSS"))
			kSizes = _sKeySizes_DHDSS_signOnly;
		// Update the available combo-box items for the "key size" field.
		_keySizeField.removeAllItems();
		// Filling the emptied list makes its first size the selection.
		for (int i = 0; i < kSizes.length; i++)
		{
			_keySizeField.addItem(kSizes[i]);
		}
	}

	public void actionPerformed(ActionEvent event)
	{
		Object source = event.getSource();
		if(source == _buttonOK)
		{
			if(validateData()) closeWindow(true);
		}
		else if(source == _buttonCancel) closeWindow(false);
		else if(source == _keyTypeField)
		{
			keyTypeUpdated();
		}
		else if(source == _adkField)
		{
			// ADK and sign-only exclude each other. Choosing an ADK clears and disables sign-only,
			// and itemStateChanged disables the ADK box while sign-only is checked.
			if(getADK() != null)
			{
				_signonlyField.setSelected(false);
				_signonlyField.setEnabled(false);
			}
			else
			{
				_signonlyField.setEnabled(true);
			}
		}
	}

	public void itemStateChanged(ItemEvent event)
	{
		if(event.getSource() == _expDateExists)
			_expDateField.setEnabled(_expDateExists.isSelected());
		else if(event.getSource() == _signonlyField)
		{
			// The DSS size list depends on the sign-only state; e.g. checking it leaves only 1024.
			if(getKeyType().equals("DSS"))
			{
				Integer[] kSizes = null;
				if(_signonlyField.isSelected())
					kSizes = _sKeySizes_DHDSS_signOnly;
				else
					kSizes = _sKeySizes_DHDSS;
				_keySizeField.removeAllItems();
				for (int i = 0; i < kSizes.length; i++)
				{
					_keySizeField.addItem(kSizes[i]);
				}
			}
			_adkField.setEnabled(!_signonlyField.isSelected());
		}
	}

	/**
	 * Access the selected key type (by code).
	 */
	public String getKeyType()
	{
		return EBSConf.keyTypeCodeFromDesc((String)_keyTypeField.getSelectedItem());
	}

	/**
	 * Access the user ID.
	 */
	public String getName()
	{
		return _puidField.getText();
	}

	/**
	 * Access the key size.
	 */
	public int getKeySize()
	{
		return _keySize;
	}

	/**
	 * Access the cipher name.
	 */
	public String getCipher()
	{
		return (String)_cipherField.getSelectedItem();
	}

	/**
	 * Access the passphrase.
	 */
	public String getPassphrase()
	{
		return String.valueOf(_phraseField.getPassword());
	}

	/**
	 * Access the "allow signing only" option value.
	 */
	public boolean getSignOnly()
	{
		return _signonlyField.isSelected();
	}

	/**
	 * Access the selected ADK or null for no ADK.
	 */
	public EBSKey getADK()
	{
		Object o = _adkField.getSelectedItem();
		// Any selection that is not an EBSKey counts as no ADK.
		if(o instanceof EBSKey)
			return(EBSKey)o;
		else
			return null;
	}

	/**
	 * Access the expiry date setting. Null value means "no expiry".
	 */
	public Date getExpiryDate()
	{
		// Null unless the expiry checkbox is checked.
		if(_expDateExists.isSelected())
			return _expDateField.getSelectedDate();
		else
			return null;
	}
}
