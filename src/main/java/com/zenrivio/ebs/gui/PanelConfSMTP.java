/*
 * Edits SMTP mail defaults in an EBSConf: server and port, login credentials, and message fields
 * such as sender, recipient, subject, CC, BCC, a note and a note file. CreateUIInternal creates
 * eleven controls and arranges them in three group boxes. loadConfInternal and saveConfInternal
 * copy each control to and from its own "SMTP-" key, so both lists must use the same key names.
 * Validation checks the port number and passes the username and password to Util checks.
 */
package com.zenrivio.ebs.gui;

public class PanelConfSMTP extends AbstractPanelConf {

	private INullableControl _smtpServerField;
	private INullableControl _smtpPortField;
	private INullableControl _smtpUsernameField;
	private INullableControl _smtpPasswordField;
	private INullableControl _smtpRecipientField;
	private INullableControl _smtpSenderField;
	private INullableControl _smtpSubjectField;
	private INullableControl _smtpCCField;
	private INullableControl _smtpBCCField;
	private INullableControl _smtpNoteField;
	private INullableControl _smtpNoteFileField;
	/**
	 * Built on its own so the same object can sit in the Server group and be checked again in
	 * validateDataInternal.
	 */
	private JForm.LabelledField _smtpPortLabel;
	/**
	 * Used only while the UI is created, to decide whether the note file chooser is enabled.
	 */
	private ManagedServer _server;
	
	public PanelConfSMTP(PanelConf panelConf, ManagedServer server) {
		super(panelConf);
		_server = server;
	}
	
	protected void CreateUIInternal()
	{
		_smtpServerField = new JNullableTextField(true);
		_smtpPortField = new JNullableTextField(true);
		_smtpUsernameField = new JNullableTextField(true);
		// The password uses JNullablePasswordField, the only control here built without the true
		// argument the text fields receive.
		_smtpPasswordField = new JNullablePasswordField();
		_smtpRecipientField = new JNullableTextField(true);
		_smtpSenderField = new JNullableTextField(true);
		_smtpSubjectField = new JNullableTextField(true);
		_smtpCCField = new JNullableTextField(true);
		_smtpBCCField = new JNullableTextField(true);
		_smtpNoteField = new JNullableTextField(true);
		_smtpNoteFileField = new JFileChooserCtrl(JFileChooserCtrl.FILES);
		_smtpPortLabel = new JForm.LabelledField("Default SMTP port:",  _smtpPortField);
		
		((JFileChooserCtrl) _smtpNoteFileField).Enable(_server.isLocalServer());
		
		// GroupBox objects are stored in a LabelledField array, so each group box is itself a
		// LabelledField holding its own rows.
		JForm.LabelledField[] fields = new JForm.LabelledField[]
			{
				new JForm.GroupBox(
					"Server",
					new JForm.LabelledField[]
					{
						new JForm.LabelledField("Default SMTP server:", _smtpServerField),
						_smtpPortLabel
					}
				),
				new JForm.GroupBox(
					"Authentication",
					new JForm.LabelledField[]
					{
						new JForm.LabelledField("Default SMTP username:", _smtpUsernameField),
						new JForm.LabelledField("Default SMTP password:", _smtpPasswordField)
					}
				),
				new JForm.GroupBox(
					"Message",
					new JForm.LabelledField[]
					{
						new JForm.LabelledField("Default sender:", _smtpSenderField),
						new JForm.LabelledField("Default recipient:", _smtpRecipientField),
						new JForm.LabelledField("Default subject line:", _smtpSubjectField),
						new JForm.LabelledField("Default CC line:", _smtpCCField),
						new JForm.LabelledField("Default BCC line:", _smtpBCCField),
						new JForm.LabelledField("Default note:", _smtpNoteField),
						new JForm.LabelledField("Default note file:", _smtpNoteFileField)
					}
				)
			};				

		add(fields);
	}
	
	protected void loadConfInternal(EBSConf conf)
	{
		_smtpServerField.setNullableSelection(conf.getValue("SMTP-Server"));
		_smtpPortField.setNullableSelection(conf.getValue("SMTP-Port"));
		_smtpUsernameField.setNullableSelection(conf.getValue("SMTP-Username"));
		_smtpPasswordField.setNullableSelection(conf.getValue("SMTP-Password"));
		_smtpRecipientField.setNullableSelection(conf.getValue("SMTP-Recipient"));
		_smtpSenderField.setNullableSelection(conf.getValue("SMTP-Sender"));
		_smtpSubjectField.setNullableSelection(conf.getValue("SMTP-Subject"));
		_smtpCCField.setNullableSelection(conf.getValue("SMTP-CC"));
		_smtpBCCField.setNullableSelection(conf.getValue("SMTP-BCC"));
		_smtpNoteField.setNullableSelection(conf.getValue("SMTP-Note"));
		_smtpNoteFileField.setNullableSelection(conf.getValue("SMTP-NoteFile"));
	}
	
	protected void saveConfInternal(EBSConf conf)
	{
		conf.setValue("SMTP-Server", _smtpServerField.getNullableSelection());
		conf.setValue("SMTP-Port", _smtpPortField.getNullableSelection());
		conf.setValue("SMTP-Username", _smtpUsernameField.getNullableSelection());
		conf.setValue("SMTP-Password", _smtpPasswordField.getNullableSelection());
		conf.setValue("SMTP-Recipient", _smtpRecipientField.getNullableSelection());
		conf.setValue("SMTP-Sender", _smtpSenderField.getNullableSelection());
		conf.setValue("SMTP-Subject", _smtpSubjectField.getNullableSelection());
		conf.setValue("SMTP-CC", _smtpCCField.getNullableSelection());
		conf.setValue("SMTP-BCC", _smtpBCCField.getNullableSelection());
		conf.setValue("SMTP-Note", _smtpNoteField.getNullableSelection());
		conf.setValue("SMTP-NoteFile", _smtpNoteFileField.getNullableSelection());
	}
	
	protected void validateDataInternal()
		throws NullableControlException
	{
		// The port is checked first, with a lower bound of 1 and no upper bound; then the current
		// username and password go to Util together with their own controls.
		_smtpPortLabel.validateData(new NullableControlNumberValidator(new Integer(1), null));
		Util.IsUserNameValid(_smtpUsernameField.getNullableSelection(), _smtpUsernameField);
		Util.IsPasswordValid(_smtpPasswordField.getNullableSelection(), _smtpPasswordField);
	}
	
}
