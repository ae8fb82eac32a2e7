/*
 * Edits the default cipher, command-line format version and expiry period in an EBSConf, under
 * "Cipher", "CmdLine-Format" and "Expires-After". CreateUIInternal creates the controls and keeps
 * the expiry row for validateDataInternal to check, so validation needs the UI to exist first.
 */
package com.zenrivio.ebs.gui;

public class PanelConfOther extends AbstractPanelConf {

	private INullableControl _cipherField;
	private INullableControl _cmdlineFormatField;
	private INullableControl _expiresAfterField;
	private JForm.LabelledField _expiresAfterLabel;

	public PanelConfOther(PanelConf panelConf) {
		super(panelConf);
	}

	protected void CreateUIInternal()
	{
		_cipherField = new JCipherComboBox(null, true);
		_cmdlineFormatField	= new JNullableComboBox(EBSConf.kPGPVersions, true);
		_expiresAfterField = new JNullableTextField(true);
		
		JForm.LabelledField[] fields = new JForm.LabelledField[]
			{
				new JForm.LabelledField("Default cipher algorithm:", _cipherField),
				new JForm.LabelledField("Command-line version:",  _cmdlineFormatField),
				new JForm.LabelledField("Default expiry period (in days):", _expiresAfterField),
			};
		
		// The expiry row is the third array element; if the array is reordered, this index must
		// change with it.
		_expiresAfterLabel = fields[2];

		add(fields);
	}
	
	protected void loadConfInternal(EBSConf conf)
	{
		_cipherField.setNullableSelection(conf.getValue("Cipher"));
		_cmdlineFormatField.setNullableSelection(conf.getValue("CmdLine-Format"));
		_expiresAfterField.setNullableSelection(conf.getValue("Expires-After"));		
	}
	
	protected void saveConfInternal(EBSConf conf)
	{
		conf.setValue("Cipher", _cipherField.getNullableSelection());
		conf.setValue("CmdLine-Format", _cmdlineFormatField.getNullableSelection());
		conf.setValue("Expires-After", _expiresAfterField.getNullableSelection());		
	}
	
	protected void validateDataInternal()
		throws NullableControlException
	{
		// The validator gets a lower bound of 0 and null in place of an upper bound.
		_expiresAfterLabel.validateData(new NullableControlNumberValidator(new Integer(0), null));
	}
}
