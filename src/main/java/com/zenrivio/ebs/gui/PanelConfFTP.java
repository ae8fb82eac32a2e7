/*
 * Builds a two-group form for default FTP connection settings, copies six EBSConf keys to and from
 * its controls, and validates the port, username and password. Controls are created in
 * CreateUIInternal, so it must run before the load, save and validate methods.
 */
package com.zenrivio.ebs.gui;

public class PanelConfFTP extends AbstractPanelConf {

	// fields

	private INullableControl _ftpServerField;
	private INullableControl _ftpPortField;
	private INullableControl _ftpUsernameField;
	private INullableControl _ftpPasswordField;
	private INullableControl _ftpSecureField;
	private INullableControl _ftpPathnameField;

	/**
	 * Kept so validateDataInternal can check the port through its label.
	 */
	private JForm.LabelledField _ftpPortLabel;

	/**
	 * Creates a new PanelConfFTP object.
	 */
	public PanelConfFTP(PanelConf parent) {
		super(parent);
	}

	@Override
	protected void CreateUIInternal() {

		_ftpServerField = new JNullableTextField(true);
		_ftpPortField = new JNullableTextField(true);
		_ftpUsernameField = new JNullableTextField(true);
		// The password uses a dedicated password control, constructed without the boolean argument
		// the other text fields receive.
		_ftpPasswordField = new JNullablePasswordField();
		_ftpSecureField = new JBooleanComboBox(true);
		_ftpPathnameField = new JNullableTextField(true);

		// this is a special parameter
		_ftpPortLabel = new JForm.LabelledField("Default FTP port:", _ftpPortField);

		// Two group boxes hold the server location and secure-mode rows first, then the
		// credentials. The port row reuses the stored label, so layout and validation share one
		// object.
		JForm.LabelledField[] ftpLayout = new JForm.LabelledField[] {
			new JForm.GroupBox("Server", new JForm.LabelledField[] {
				new JForm.LabelledField("Default FTP server:", _ftpServerField),
				_ftpPortLabel,
				new JForm.LabelledField("Default FTP path:", _ftpPathnameField),
				new JForm.LabelledField("Use Secure FTP:", _ftpSecureField)
			}),

			new JForm.GroupBox("Authentication", new JForm.LabelledField[] {
				new JForm.LabelledField("Default FTP username:", _ftpUsernameField),
				new JForm.LabelledField("Default FTP password:", _ftpPasswordField)
			})
		};

		add(ftpLayout);
	}

	@Override
	protected void loadConfInternal(EBSConf conf) {

		_ftpServerField.setNullableSelection(conf.getValue("FTP-Server"));
		_ftpPortField.setNullableSelection(conf.getValue("FTP-Port"));
		_ftpUsernameField.setNullableSelection(conf.getValue("FTP-Username"));
		_ftpPasswordField.setNullableSelection(conf.getValue("FTP-Password"));
		_ftpSecureField.setNullableSelection(conf.getValue("FTP-Secure"));
		_ftpPathnameField.setNullableSelection(conf.getValue("FTP-Pathname"));
	}

	@Override
	protected void saveConfInternal(EBSConf conf) {

		conf.setValue("FTP-Server", _ftpServerField.getNullableSelection());
		conf.setValue("FTP-Port", _ftpPortField.getNullableSelection());
		conf.setValue("FTP-Username", _ftpUsernameField.getNullableSelection());
		conf.setValue("FTP-Password", _ftpPasswordField.getNullableSelection());
		conf.setValue("FTP-Secure", _ftpSecureField.getNullableSelection());
		conf.setValue("FTP-Pathname", _ftpPathnameField.getNullableSelection());
	}

	@Override
	protected void validateDataInternal() throws NullableControlException {

		// Port bounds are 1 and 65535, the TCP port range. The username and password are then
		// passed with their controls to the shared Util checks; if an earlier check throws, the
		// later ones do not run.
		_ftpPortLabel.validateData(new NullableControlNumberValidator(new Integer(1), new Integer(65535)));
		Util.IsUserNameValid(_ftpUsernameField.getNullableSelection(), _ftpUsernameField);
		Util.IsPasswordValid(_ftpPasswordField.getNullableSelection(), _ftpPasswordField);
	}
}
