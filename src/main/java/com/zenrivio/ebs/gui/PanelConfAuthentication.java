/*
 * Builds a form for remote-server credentials, two passphrase file-descriptor numbers and a retry
 * flag, and copies these to and from an EBSConf under fixed keys. References to the two
 * file-descriptor LabelledFields are kept so validateDataInternal can run a number check on them
 * before the username and password checks.
 */
package com.zenrivio.ebs.gui;

public class PanelConfAuthentication extends AbstractPanelConf {

    public PanelConfAuthentication(final PanelConf owner) {
        super(owner);
    }
    
    private INullableControl _authUsernameField;
    private INullableControl _authPasswordField;
    private INullableControl _passphraseFDField;
    private INullableControl _conventionalPassphraseFDField;
    private INullableControl _allowPassphraseRetryField;
    
    private JForm.LabelledField _passphraseFDLabel;
    private JForm.LabelledField _conventionalPassphraseFDLabel;

    protected void CreateUIInternal() {
                                                                     
        _authUsernameField = new JNullableTextField(true);
        _authPasswordField = new JNullablePasswordField();
        _passphraseFDField = new JNullableTextField(true);
        _conventionalPassphraseFDField = new JNullableTextField(true);
        _allowPassphraseRetryField = new JBooleanComboBox(true);
        
        JForm.LabelledField[] fields = new JForm.LabelledField[5];
        int index = 0;
        fields[index++] = new JForm.LabelledField("Remote Server Username:", _authUsernameField);
        fields[index++] = new JForm.LabelledField("Remote Server Password:", _authPasswordField);
        fields[index++] = new JForm.LabelledField("Passphrase file descriptor number:", _passphraseFDField);
        fields[index++] = new JForm.LabelledField("Conventional passphrase file descriptor number:", _conventionalPassphraseFDField);
        fields[index++] = new JForm.LabelledField("Allow passphrase retries:", _allowPassphraseRetryField);

        // Indices 2 and 3 must match the order in which the fields were put into the array above.
        _passphraseFDLabel = fields[2];
        _conventionalPassphraseFDLabel = fields[3];
        
        add(fields);
    }

    protected void loadConfInternal(final EBSConf conf) {
        _authUsernameField.setNullableSelection(conf.getValue("Auth-User"));
        _authPasswordField.setNullableSelection(conf.getValue("Auth-Passphrase"));
        _passphraseFDField.setNullableSelection(conf.getValue("Passphrase-FD"));
        _conventionalPassphraseFDField.setNullableSelection(conf.getValue("Conventional-Passphrase-FD"));
        _allowPassphraseRetryField.setNullableSelection(conf.getValue("Allow-Passphrase-Retry"));
    }

    protected void saveConfInternal(final EBSConf conf) {
        conf.setValue("Auth-User", _authUsernameField.getNullableSelection());
        conf.setValue("Auth-Passphrase", _authPasswordField.getNullableSelection());
        conf.setValue("Passphrase-FD", _passphraseFDField.getNullableSelection());
        conf.setValue("Conventional-Passphrase-FD", _conventionalPassphraseFDField.getNullableSelection());
        conf.setValue("Allow-Passphrase-Retry", _allowPassphraseRetryField.getNullableSelection());          
    }

	/**
	 * The first failing check throws NullableControlException and skips the rest. The
	 * file-descriptor fields accept null or a whole number from 1 to Integer.MAX_VALUE. "0" parses
	 * but falls below the minimum, giving "Value must be between 1 and 2147483647." "3000000000"
	 * fails the Double bound check before Integer.parseInt is reached, and "abc" ends in the
	 * non-numeric message.
	 */
	protected void validateDataInternal() throws NullableControlException {
        // The validator holds only its two bounds, so one instance serves both fields.
        final NullableControlNumberValidator numberValidator =
                 new NullableControlNumberValidator(new Integer(1),
                                                    new Integer(Integer.MAX_VALUE));
        _passphraseFDLabel.validateData(numberValidator);
        _conventionalPassphraseFDLabel.validateData(numberValidator);
        // Username and password checks run after both number checks, and each one is given its
        // control along with the value.
        Util.IsUserNameValid(_authUsernameField.getNullableSelection(),
                             _authUsernameField);
        Util.IsPasswordValid(_authPasswordField.getNullableSelection(),
                             _authPasswordField);
        Util.IsPasswordValid(_passphraseFDField.getNullableSelection(),
                             _passphraseFDField);
        Util.IsPasswordValid(_conventionalPassphraseFDField.getNullableSelection(),
                             _conventionalPassphraseFDField);
	}
}
