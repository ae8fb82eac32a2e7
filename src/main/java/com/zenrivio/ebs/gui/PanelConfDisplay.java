/*
 * Lays out ten display and key-listing preferences, maps each one to an EBSConf key on load and
 * save, and checks only the width entry. CreateUIInternal must run before the other three methods
 * because it creates every control they use. Five of the controls are boolean combo boxes, three
 * choose from EBSConf option lists and two are free text.
 */
package com.zenrivio.ebs.gui;

public class PanelConfDisplay extends AbstractPanelConf {

	// fields

	private INullableControl _secureViewerField;
	private INullableControl _pagerField;
	private INullableControl _fingerprintViewField;
	private INullableControl _localTimesField;
	private INullableControl _sortField;
	private INullableControl _reverseField;
	private INullableControl _showpassField;
	private INullableControl _widthField;
	private INullableControl _infoField;
	private INullableControl _forceField;

	/**
	 * Held as a field so validateDataInternal can validate the width through its label; it is also
	 * placed directly in the layout array.
	 */
	private JForm.LabelledField _widthLabel;

	/**
	 * Creates a new PanelConfDisplay object.
	 */
	public PanelConfDisplay(PanelConf parent) {
		super(parent);	
	}

	@Override
	protected void CreateUIInternal() {

		_secureViewerField = new JBooleanComboBox(true);
		_pagerField = new JNullableTextField(true);
		// The three option combos take their choices from EBSConf arrays, so changing the offered
		// values means changing those arrays, not this panel.
		_fingerprintViewField = new JNullableComboBox(EBSConf.kPGPFingerprintViews, true);
		_localTimesField = new JBooleanComboBox(true);
		_sortField = new JNullableComboBox(EBSConf.kPGPKeyOrderings, true);
		_reverseField = new JBooleanComboBox(true);
		_showpassField = new JBooleanComboBox(true);
		_widthField = new JNullableTextField(true);
		_infoField = new JNullableComboBox(EBSConf.kPGPInfos, true);
		_forceField = new JBooleanComboBox(true);

		// this is a special parameter
		_widthLabel = new JForm.LabelledField("Display width (specify '0' for unlimited):", _widthField);

		JForm.LabelledField[] displayLayout = new JForm.LabelledField[] {
			new JForm.LabelledField("Use secure viewer:", _secureViewerField),
			new JForm.LabelledField("Secure viewer's name (leave blank for built-in viewer):", _pagerField),
			new JForm.LabelledField("View fingerprints as:", _fingerprintViewField),
			new JForm.LabelledField("Display local times (instead of UTC):", _localTimesField),
			new JForm.LabelledField("When listing keys, sort by:", _sortField),
			new JForm.LabelledField("Reverse sort order:", _reverseField),
			new JForm.LabelledField("Show passphrase when entering:", _showpassField),
			_widthLabel,
			new JForm.LabelledField("Runtime information level:", _infoField),
			new JForm.LabelledField("Suppress warnings / confirmations:", _forceField)
		};

		add(displayLayout);
	}

	@Override
	protected void loadConfInternal(EBSConf conf) {

		// Keys here and in saveConfInternal must match name for name, including the mixed case of
		// ShowPass. Otherwise a setting is read from one entry and written to another.
		_secureViewerField.setNullableSelection(conf.getValue("Secure-Viewer"));
		_pagerField.setNullableSelection(conf.getValue("Pager"));
		_fingerprintViewField.setNullableSelection(conf.getValue("Fingerprint-View"));
		_localTimesField.setNullableSelection(conf.getValue("Local-Times"));
		_sortField.setNullableSelection(conf.getValue("Sort"));
		_reverseField.setNullableSelection(conf.getValue("Reverse"));
		_showpassField.setNullableSelection(conf.getValue("ShowPass"));
		_widthField.setNullableSelection(conf.getValue("Width"));
		_infoField.setNullableSelection(conf.getValue("Info"));
		_forceField.setNullableSelection(conf.getValue("Force"));
	}

	@Override
	protected void saveConfInternal(EBSConf conf) {

		conf.setValue("Secure-Viewer", _secureViewerField.getNullableSelection());
		conf.setValue("Pager", _pagerField.getNullableSelection());
		conf.setValue("Fingerprint-View", _fingerprintViewField.getNullableSelection());
		conf.setValue("Local-Times", _localTimesField.getNullableSelection());
		conf.setValue("Sort", _sortField.getNullableSelection());
		conf.setValue("Reverse", _reverseField.getNullableSelection());
		conf.setValue("ShowPass", _showpassField.getNullableSelection());
		conf.setValue("Width", _widthField.getNullableSelection());
		conf.setValue("Info", _infoField.getNullableSelection());
		conf.setValue("Force", _forceField.getNullableSelection());
	}

	@Override
	protected void validateDataInternal() throws NullableControlException {

		// Passes 0 as the lower bound and null as the upper one, so only a lower bound is given;
		// the label tells the user that 0 means unlimited width.
		_widthLabel.validateData(new NullableControlNumberValidator(new Integer(0), null));
	}
}
