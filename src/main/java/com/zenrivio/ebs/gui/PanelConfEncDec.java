/*
 * Builds the encryption, decryption and signing preferences form for a managed server, moves
 * thirteen EBSConf keys between the configuration and its controls, and checks the wipe-pass
 * count. CreateUIInternal creates every control and must run before loading, saving or validating.
 * The signer chooser is filled from the server's full, unfiltered key container. The row gap is
 * tightened on displays under 768 pixels tall so the long form fits.
 */
package com.zenrivio.ebs.gui;

import java.awt.DisplayMode;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;

public class PanelConfEncDec extends AbstractPanelConf {

	// fields
	private ManagedServer _server;

	private INullableControl _authenticateField;
	private INullableControl _commentField;
	private INullableControl _compressField;
	private INullableControl _discardPathsField;
	private INullableControl _encryptToSelfField;
	private INullableControl _hashField;
	private INullableControl _passThroughField;
	private INullableControl _pgpMimeField;
	private INullableControl _pgpMimeParseField;
	private INullableControl _preserveNameField;
	private INullableControl _signedByField;
	private INullableControl _wipeField;
	private INullableControl _wipePassesField;

	/**
	 * Held as a field so validateDataInternal can check the pass count through its label.
	 */
	private JForm.LabelledField _wipePassesLabel;

	/**
	 * Creates a new PanelConfEncDec object.
	 */
	public PanelConfEncDec(PanelConf parent, ManagedServer server) {
		super(parent);
		_server = server;
	}

	@Override
	protected void CreateUIInternal() throws GUIException {

		// obtain our data
		EBSKeyContainer keys = _server.getKeys();

		// create the UI
		_authenticateField = new JBooleanComboBox(true);
		_commentField = new JNullableTextField(true);
		_compressField = new JBooleanComboBox(true);
		_discardPathsField = new JBooleanComboBox(true);
		_encryptToSelfField = new JBooleanComboBox(true);
		_hashField = new JNullableComboBox(EBSConf.kPGPHashAlgorithms, true);
		_passThroughField = new JBooleanComboBox(true);
		_pgpMimeField = new JBooleanComboBox(true);
		_pgpMimeParseField = new JBooleanComboBox(true);
		_preserveNameField = new JBooleanComboBox(true);
		_signedByField = new JKeysComboBox(true, keys, _server);
		_wipeField = new JBooleanComboBox(true);
		_wipePassesField = new JNullableTextField(true);
		
		// workaround to make our dialog properly sized on small screens
		try {
			// getGraphicsConfiguration can return null while the panel is not yet part of a
			// displayed hierarchy. The resulting exception, like any other failure in this block,
			// is caught below, and the default row gap stays.
			GraphicsConfiguration gconf = this.getGraphicsConfiguration();
			GraphicsDevice gdev = gconf.getDevice();
			DisplayMode dm = gdev.getDisplayMode();
			// Only the height is checked. At 720 pixels tall the gap is set to 8; at 768 or more
			// it is left unchanged.
			if (dm.getHeight() < 768) {
				setRowGap(8);
			}
		}
		catch (Throwable e) {
		}

		// this is a special parameter
		_wipePassesLabel = new JForm.LabelledField("Number of wipe passes:", _wipePassesField);

		// Thirteen rows, one per control, in the order they appear on screen; the pass-count row
		// reuses the stored label.
		JForm.LabelledField[] encDecLayout = new JForm.LabelledField[] {
			new JForm.LabelledField("Only decrypt a file if it has been signed:", _authenticateField),
			new JForm.LabelledField("Comment (for armored files):", _commentField),
			new JForm.LabelledField("Compress before encryption:", _compressField),
			new JForm.LabelledField("Discard paths when creating an archive or an SDA:", _discardPathsField),
			new JForm.LabelledField("Encrypt to self:", _encryptToSelfField),
			new JForm.LabelledField("Default hash algorithm (for RSA Legacy keys):", _hashField),
			new JForm.LabelledField("Pass through non E-Business Server data while decrypting:", _passThroughField),
			new JForm.LabelledField("PGP-MIME compatibility:", _pgpMimeField),
			new JForm.LabelledField("Try to parse MIME body parts:", _pgpMimeParseField),
			new JForm.LabelledField("Preserve original filename when decrypting:", _preserveNameField),
			new JForm.LabelledField("Only decrypt files signed by this key:", _signedByField),
			new JForm.LabelledField("Wipe temporary plaintext files after encryption:", _wipeField),
			_wipePassesLabel
		};

		add(encDecLayout);
	}

	@Override
	protected void loadConfInternal(EBSConf conf) {

		// Each key matches the one written in saveConfInternal. PGP-Mime and PGP-MimeParse differ
		// only by suffix, so swapping them would cross the two MIME switches.
		_authenticateField.setNullableSelection(conf.getValue("Authenticate"));
		_commentField.setNullableSelection(conf.getValue("Comment"));
		_compressField.setNullableSelection(conf.getValue("Compress"));
		_discardPathsField.setNullableSelection(conf.getValue("Discard-Paths"));
		_encryptToSelfField.setNullableSelection(conf.getValue("Encrypt-To-Self"));
		_hashField.setNullableSelection(conf.getValue("Hash"));
		_passThroughField.setNullableSelection(conf.getValue("Pass-Through"));
		_pgpMimeField.setNullableSelection(conf.getValue("PGP-Mime"));
		_pgpMimeParseField.setNullableSelection(conf.getValue("PGP-MimeParse"));
		_preserveNameField.setNullableSelection(conf.getValue("Preserve-Name"));
		_signedByField.setNullableSelection(conf.getValue("SignedBy"));
		_wipeField.setNullableSelection(conf.getValue("Wipe"));
		_wipePassesField.setNullableSelection(conf.getValue("Wipe-Passes"));
	}

	@Override
	protected void saveConfInternal(EBSConf conf) {

		conf.setValue("Authenticate", _authenticateField.getNullableSelection());
		conf.setValue("Comment", _commentField.getNullableSelection());
		conf.setValue("Compress", _compressField.getNullableSelection());
		conf.setValue("Discard-Paths", _discardPathsField.getNullableSelection());
		conf.setValue("Encrypt-To-Self", _encryptToSelfField.getNullableSelection());
		conf.setValue("Hash", _hashField.getNullableSelection());
		conf.setValue("Pass-Through", _passThroughField.getNullableSelection());
		conf.setValue("PGP-Mime", _pgpMimeField.getNullableSelection());
		conf.setValue("PGP-MimeParse", _pgpMimeParseField.getNullableSelection());
		conf.setValue("Preserve-Name", _preserveNameField.getNullableSelection());
		conf.setValue("SignedBy", _signedByField.getNullableSelection());
		conf.setValue("Wipe", _wipeField.getNullableSelection());
		conf.setValue("Wipe-Passes", _wipePassesField.getNullableSelection());
	}

	@Override
	protected void validateDataInternal() throws NullableControlException {

		// The bounds are 0 and Integer.MAX_VALUE, the largest int, so negative counts fall below
		// the lower bound.
		_wipePassesLabel.validateData(new NullableControlNumberValidator(new Integer(0), new Integer(Integer.MAX_VALUE)));
	}
}
