/*
 * Builds a platform-dependent hardware form: on Windows a smart-card type, a PIN file descriptor
 * and a DLL chooser, on UNIX a random-device path, and nothing on other platforms.
 * CreateUIInternal reads the platform name from the server and stores it. The load, save and
 * validate methods branch on that stored name, so CreateUIInternal must run first. Names are
 * compared without case, so WINDOWS and windows take the same branch.
 */
package com.zenrivio.ebs.gui;

public class PanelConfHardware extends AbstractPanelConf {

	// fields

	private INullableControl _smartCardTypeField;
	private INullableControl _smartCardDLLField;
	private INullableControl _pinFDField;
	private INullableControl _randomDeviceField;

	private JForm.LabelledField _pinFDLabel;

	/**
	 * Set in CreateUIInternal and null until then, which would make the other methods throw.
	 */
	private String _platformName;

	private ManagedServer _server;

	/**
	 * Creates a new PanelConfHardware object.
	 */
	public PanelConfHardware(PanelConf parent, ManagedServer server) {
		super(parent);
		_server = server;
	}

	@Override
	protected void CreateUIInternal() {

		// obtain the platform name
		_platformName = _server.getPlatform();
		// Stays null for a platform that matches neither branch; then no rows are added and no
		// controls exist.
		JForm.LabelledField[] hardwareLayout = null;

		// create the UI
		if (_platformName.equalsIgnoreCase("Windows")) {

			_smartCardTypeField = new JNullableComboBox(EBSConf.kPGPSmartCardTypes, true);
			_smartCardDLLField = new JFileChooserCtrl(JFileChooserCtrl.FILES);
			_pinFDField = new JNullableTextField(true);

			// this is a special parameter
			_pinFDLabel = new JForm.LabelledField("SmartCard PIN file descriptor number:", _pinFDField);

			// disable access to important files for remote servers
			((JFileChooserCtrl)_smartCardDLLField).Enable(_server.isLocalServer());

			hardwareLayout = new JForm.LabelledField[] {
				new JForm.LabelledField("SmartCard type:", _smartCardTypeField),
				_pinFDLabel,
				new JForm.LabelledField("SmartCard DLL:", _smartCardDLLField)
			};
		}
		else if (_platformName.equalsIgnoreCase("UNIX")) {

			_randomDeviceField = new JNullableTextField(true);

			hardwareLayout = new JForm.LabelledField[] {
				new JForm.LabelledField("Random number generation device:", _randomDeviceField),
			};
		}

		// only add it if we have something to add
		if (hardwareLayout != null) {
			add(hardwareLayout);
		}
	}

	@Override
	protected void loadConfInternal(EBSConf conf) {

		// Must follow the same branches as CreateUIInternal, since the other platform's controls
		// were never created and are null.
		if (_platformName.equalsIgnoreCase("Windows")) {

			_smartCardTypeField.setNullableSelection(conf.getValue("SmartCard-Type"));
			_smartCardDLLField.setNullableSelection(conf.getValue("SmartCard-DLL"));
			_pinFDField.setNullableSelection(conf.getValue("PIN-FD"));
		}
		else if (_platformName.equalsIgnoreCase("UNIX")) {

			_randomDeviceField.setNullableSelection(conf.getValue("Random-Device"));
		}
	}

	@Override
	protected void saveConfInternal(EBSConf conf) {

		if (_platformName.equalsIgnoreCase("Windows")) {

			conf.setValue("SmartCard-Type", _smartCardTypeField.getNullableSelection());
			conf.setValue("SmartCard-DLL", _smartCardDLLField.getNullableSelection());
			conf.setValue("PIN-FD", _pinFDField.getNullableSelection());
		}
		else if (_platformName.equalsIgnoreCase("UNIX")) {

			conf.setValue("Random-Device", _randomDeviceField.getNullableSelection());
		}
	}

	@Override
	protected void validateDataInternal() throws NullableControlException {

		if (_platformName.equalsIgnoreCase("Windows")) {

			// Only Windows has a numeric field to check: lower bound 1, with null passed as the
			// upper bound. UNIX and other platforms skip validation.
			_pinFDLabel.validateData(new NullableControlNumberValidator(new Integer(1), null));
		}
	}
}
