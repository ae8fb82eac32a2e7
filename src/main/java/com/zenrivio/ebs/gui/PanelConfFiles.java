/*
 * Builds the form for file and directory locations plus two output switches, and copies nine
 * EBSConf keys between the configuration and those controls. When the managed server is not local,
 * the seven path choosers are disabled, while the overwrite and armor switches stay editable. No
 * validation step is defined here. CreateUIInternal must run before loadConfInternal or
 * saveConfInternal because it creates the controls they use.
 */
package com.zenrivio.ebs.gui;

public class PanelConfFiles extends AbstractPanelConf {

	// fields

	private ManagedServer _server;

	private INullableControl _pubringField;
	private INullableControl _secringField;
	private INullableControl _groupsField;
	private INullableControl _randseedField;
	private INullableControl _licenseField;
	private INullableControl _logField;
	private INullableControl _tmpdirField;
	private INullableControl _overwriteField;
	private INullableControl _armorField;

	/**
	 * Creates a new PanelConfFiles object.
	 */
	public PanelConfFiles(PanelConf parent, ManagedServer server) {
		super(parent);
		_server = server;
	}

	@Override
	protected void CreateUIInternal() {

		// see if this is a local server
		boolean isLocalServer = _server.isLocalServer();

		// Six choosers pick files and the temporary-directory chooser picks directories.
		_pubringField = new JFileChooserCtrl(JFileChooserCtrl.FILES);
		_secringField = new JFileChooserCtrl(JFileChooserCtrl.FILES);
		_groupsField = new JFileChooserCtrl(JFileChooserCtrl.FILES);
		_randseedField = new JFileChooserCtrl(JFileChooserCtrl.FILES);
		_licenseField = new JFileChooserCtrl(JFileChooserCtrl.FILES);
		_logField = new JFileChooserCtrl(JFileChooserCtrl.FILES);
		_tmpdirField = new JFileChooserCtrl(JFileChooserCtrl.DIRS);
		_overwriteField = new JBooleanComboBox(true);
		_armorField = new JBooleanComboBox(true);

		// disable access to important files for remote servers
		((JFileChooserCtrl)_pubringField).Enable(isLocalServer);
		((JFileChooserCtrl)_secringField).Enable(isLocalServer);
		((JFileChooserCtrl)_groupsField).Enable(isLocalServer);
		((JFileChooserCtrl)_randseedField).Enable(isLocalServer);
		((JFileChooserCtrl)_licenseField).Enable(isLocalServer);
		((JFileChooserCtrl)_logField).Enable(isLocalServer);
		((JFileChooserCtrl)_tmpdirField).Enable(isLocalServer);

		// The seven paths are top-level rows and the two switches sit in one group box; the
		// trailing commas in both arrays add no empty entries.
		JForm.LabelledField[] fileLayout = new JForm.LabelledField[] {

			new JForm.LabelledField("Public key-ring:", _pubringField),
			new JForm.LabelledField("Secret key-ring:", _secringField),
			new JForm.LabelledField("Groups file:", _groupsField),
			new JForm.LabelledField("Random number seed file:", _randseedField),
			new JForm.LabelledField("License file:", _licenseField),
			new JForm.LabelledField("Log file:", _logField),
			new JForm.LabelledField("Directory for temporary files:", _tmpdirField),

			new JForm.GroupBox("Output Options", new JForm.LabelledField[] {
				new JForm.LabelledField("Overwrite output files without confirmation:", _overwriteField),
				new JForm.LabelledField("Generate armored (text-friendly) output whenever possible:", _armorField),
			}),
		};

		add(fileLayout);
	}

	@Override
	protected void loadConfInternal(EBSConf conf) {

		// Key names do not follow the labels: GroupsFile and LicenseFile have no hyphen, while
		// Log-File does. saveConfInternal must use the same spellings.
		_pubringField.setNullableSelection(conf.getValue("Pubring"));
		_secringField.setNullableSelection(conf.getValue("Secring"));
		_groupsField.setNullableSelection(conf.getValue("GroupsFile"));
		_randseedField.setNullableSelection(conf.getValue("Randseed"));
		_licenseField.setNullableSelection(conf.getValue("LicenseFile"));
		_logField.setNullableSelection(conf.getValue("Log-File"));
		_tmpdirField.setNullableSelection(conf.getValue("Tmp"));
		_overwriteField.setNullableSelection(conf.getValue("Overwrite"));
		_armorField.setNullableSelection(conf.getValue("Armor"));
	}

	@Override
	protected void saveConfInternal(EBSConf conf) {

		conf.setValue("Pubring", _pubringField.getNullableSelection());
		conf.setValue("Secring", _secringField.getNullableSelection());
		conf.setValue("GroupsFile", _groupsField.getNullableSelection());
		conf.setValue("Randseed", _randseedField.getNullableSelection());
		conf.setValue("LicenseFile", _licenseField.getNullableSelection());
		conf.setValue("Log-File", _logField.getNullableSelection());
		conf.setValue("Tmp", _tmpdirField.getNullableSelection());
		conf.setValue("Overwrite", _overwriteField.getNullableSelection());
		conf.setValue("Armor", _armorField.getNullableSelection());
	}
}
