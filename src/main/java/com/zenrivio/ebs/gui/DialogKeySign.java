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
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * This class shows a key signing dialog allowing to specify all signature
 * parameters. The owner keys must be specified on creation. The selected
 * parameters should be retrieved from this object using the :get:" methods.
 */
public class DialogKeySign extends GUIDialog implements ActionListener,
																												ItemListener
{
	// the maximum signature depth
	private static final int MAX_DEPTH = 8;
	// form elements
	private JButton _buttonOK;
	private JButton _buttonCancel;
	private JComboBox _signedKeyField;
	private JComboBox _signingKeyField;
	private JComboBox _sigtypeField;
	private JPasswordField _passphraseField;
	private JTextField _regexpField;
	private JSpinner _depthField;
	private JDateControl _expDateField;
	private JCheckBox _expDateExists;
	// the depth spinner model (used to scale maximum signature depth)
	private SpinnerNumberModel _depthSpinnerModel;

	/**
	 * Creates and layouts the instance of this dialog. The parent frame and the
	 * container of owner keys should be specified here.
	 * @param parent the parent frame (used for layouting)
	 * @param keyToSign the key to sign or null for no initial key
	 * @param server the server on which the operation takes place
	 * @throws GUIViewException when the configuration of the specified server can
	 * not be read or correctly parsed
	 */
	public DialogKeySign(JFrame parent, EBSKey keyToSign,
											 ManagedServer server) throws GUIViewException
	{
		super(parent, "Sign Key", true);
		EBSKeyContainer keys = null;
		try
		{
			keys = server.getKeys();
		}
		catch (GUIException gvEx)
		{
			throw new GUIViewException(gvEx); // NOI18N
		}

		// create the form elements
		_signedKeyField = new JComboBox(keys.filter(
			new EBSKeyContainerFilter_Signable()).toArray());
		// A null key, or one not among the signable keys, leaves the current selection unchanged.
		_signedKeyField.setSelectedItem(keyToSign);
		_signedKeyField.setPreferredSize(new Dimension(
			Math.min(_signedKeyField.getPreferredSize().width,
							 parent.getSize().width - 340),
			_signedKeyField.getPreferredSize().height));
		// create the "signing key" field with the same size as the signed key box
		_signingKeyField = new JComboBox(keys.filter(
			new EBSKeyContainerFilter_SignWithable()).toArray());
		// The signing key box takes the already capped width of the signed key box.
		_signingKeyField.setPreferredSize(_signedKeyField.getPreferredSize());
		_sigtypeField = new JComboBox(EBSConf.kPGPSigTypes);
		_passphraseField = new JPasswordField();
		_regexpField = new JTextField();
		// The model starts at 0 with no minimum. Only the maximum of 8 is fixed here; the minimum
		// is set per signature type.
		_depthSpinnerModel = new SpinnerNumberModel();
		_depthSpinnerModel.setMaximum(new Integer(MAX_DEPTH));
		_depthSpinnerModel.setStepSize(new Integer(1));
		_depthField = new JSpinner(_depthSpinnerModel);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, +1);
		_expDateField = new JDateControl(
			c.getTime(), c.getTime(), null);
		_expDateExists = new JCheckBox("Expires on:", false);
		_buttonOK = new JButton("OK");
		_buttonCancel = new JButton("Cancel");
		// layout the elements
		JForm formPanel = new JForm();
		setContentPane(formPanel);
		_depthField.setPreferredSize(new Dimension(40,
																							 _depthField.getPreferredSize().height));
		_expDateExists.setForeground(formPanel.getLabelColour());
		formPanel.add(new JForm.LabelledField[]{
			JForm.FormField("Key:", _signedKeyField),
			JForm.FormField("Sign with:", _signingKeyField),
			JForm.FormField("Passphrase:", _passphraseField),
			new JForm.GroupBox("Options", new JForm.LabelledField[]{
				JForm.FormField("Signature Type:", _sigtypeField),
				JForm.FormField("",
												JForm.Glue(), new JLabel("Depth:"), JForm.HorizontalSpace(10),
												_depthField),
				JForm.ControlField(_expDateExists, _expDateField),
				JForm.FormField("Regular Expression:", _regexpField)}),
			JForm.FormField(null,
											JForm.Glue(), _buttonOK, JForm.HorizontalSpace(5),
											_buttonCancel, JForm.Glue())});
		formPanel.setPreferredSize(new Dimension(
			Math.max(formPanel.getPreferredSize().width, 340),
			formPanel.getPreferredSize().height));

		_buttonOK.addActionListener(this);
		_buttonCancel.addActionListener(this);
		// The listener is attached before "Exportable" is selected. That selection runs
		// actionPerformed, which sets the depth field's initial enabled state.
		_sigtypeField.addActionListener(this);
		_sigtypeField.setSelectedItem("Exportable");
		_expDateExists.addItemListener(this);
		// Kept in step with the checkbox by itemStateChanged.
		_expDateField.setEnabled(false);

		setResizable(false);
		pack();
		setLocationRelativeTo(parent);
		getRootPane().setDefaultButton(_buttonOK);
		(keyToSign == null ? _signedKeyField :
		 _passphraseField).requestFocusInWindow();
	}

	/**
	 * Validates the data provided by the user. If the data is valid, the routine
	 * returns true. In other case it returns false.
	 * @return true for valid data.
	 */
	private boolean validateData()
	{
		// Only the two keys are required; passphrase, regexp and depth may be left as they are.
		if(_signedKeyField.getSelectedItem() == null)
		{
			JOptionPane.showMessageDialog(this,
																		"Please choose a key to sign.", "Missing signed key",
																		JOptionPane.ERROR_MESSAGE);
			_signedKeyField.requestFocusInWindow();
			return false;
		}
		if(_signingKeyField.getSelectedItem() == null)
		{
			JOptionPane.showMessageDialog(this,
																		"Please choose a key to sign with.",
																		"Missing signing key", JOptionPane.ERROR_MESSAGE);
			_signingKeyField.requestFocusInWindow();
			return false;
		}
		return true;
	}

	public void actionPerformed(ActionEvent event)
	{
		Object source = event.getSource();
		if(source == _buttonOK)
		{
			if(validateData()) closeWindow(true);
		}
		else if(source == _buttonCancel) closeWindow(false);
		else if(source == _sigtypeField)
		{
			String selVal = (String)_sigtypeField.getSelectedItem();
			Integer newMin = null;
			// "Meta" needs a depth of at least 2 and "Introducer" at least 1. Other types disable
			// the field but keep its last value.
			if(selVal.equals("Meta")) newMin = new Integer(2);
			else if(selVal.equals("Introducer"))
				newMin = new Integer(1);
			if(newMin != null)
			{
				_depthSpinnerModel.setMinimum(newMin);
				// Each switch to Meta or Introducer resets the depth to the new minimum,
				// discarding any earlier choice.
				_depthSpinnerModel.setValue(_depthSpinnerModel.getMinimum());
				_depthField.setEnabled(true);
			}
			else
				_depthField.setEnabled(false);
		}
	}

	public void itemStateChanged(ItemEvent event)
	{
		// Only the expiry checkbox is registered, so no source check is needed.
		_expDateField.setEnabled(_expDateExists.isSelected());
	}

	/**
	 * Access the passphrase.
	 */
	public String getPassphrase()
	{
		return String.valueOf(_passphraseField.getPassword());
	}

	/**
	 * Access the key to sign.
	 */
	public EBSKey getSignedKey()
	{
		return(EBSKey)_signedKeyField.getSelectedItem();
	}

	/**
	 * Access the signing key.
	 */
	public EBSKey getSigningKey()
	{
		return(EBSKey)_signingKeyField.getSelectedItem();
	}

	/**
	 * Access the signature type setting.
	 */
	public String getSigType()
	{
		return(String)_sigtypeField.getSelectedItem();
	}

	/**
	 * Access the regular expression string (used to specify who can use the
	 * signature). An empty string means no regexp was specified.
	 */
	public String getRegExp()
	{
		return _regexpField.getText();
	}

	/**
	 * Access the depth field value.
	 */
	public int getDepth()
	{
		// Returns the spinner value even while the field is disabled; e.g. 0 if no depth type was
		// ever chosen.
		return((Integer)_depthSpinnerModel.getValue()).intValue();
	}

	/**
	 * Access the expiry date setting.
	 */
	public Date getExpiryDate()
	{
		// Null means the signature does not expire.
		if(_expDateExists.isSelected())
			return _expDateField.getSelectedDate();
		else
			return null;
	}
}
