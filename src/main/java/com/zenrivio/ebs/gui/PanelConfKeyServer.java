/*
 * Edits key-server defaults in an EBSConf: the server address, a server type chosen from
 * EBSConf.kPGPKeyServerTypes, and whether keyserver fetches add keys to the keyring. Each control
 * maps to one conf key ("KeyServer", "KeyServer-Type" or "Add-All"). Load and save use the same
 * names, so renaming a key on one side alone breaks the round trip.
 */
package com.zenrivio.ebs.gui;

public class PanelConfKeyServer extends AbstractPanelConf {

	private INullableControl _addAllField;
	private INullableControl _keyServerField;
	private INullableControl _keyServerTypeField;
	
	public PanelConfKeyServer(PanelConf panelConf) {
		super(panelConf);
	}
	
	protected void CreateUIInternal()
	{
		_addAllField = new JBooleanComboBox(true);
		_keyServerTypeField	= new JNullableComboBox(EBSConf.kPGPKeyServerTypes, true);
		_keyServerField	= new JNullableTextField(true);

		add(new JForm.LabelledField[]
			{
				new JForm.LabelledField("Default key server:",  _keyServerField),
				new JForm.LabelledField("Default key server type:",  _keyServerTypeField),
				new JForm.LabelledField("--keyserver-fetch adds keys to keyring:",  _addAllField)
			}
		);
	}
	
	protected void loadConfInternal(EBSConf conf)
	{
		_addAllField.setNullableSelection(conf.getValue("Add-All"));
		_keyServerField.setNullableSelection(conf.getValue("KeyServer"));
		_keyServerTypeField.setNullableSelection(conf.getValue("KeyServer-Type"));
	}
	
	protected void saveConfInternal(EBSConf conf)
	{
		conf.setValue("Add-All", _addAllField.getNullableSelection());
		conf.setValue("KeyServer", _keyServerField.getNullableSelection());
		conf.setValue("KeyServer-Type", _keyServerTypeField.getNullableSelection());
	}
}
