/*
 * Builds a form for the certificate-authority and issuer settings of a managed server, copies nine
 * configuration keys between an EBSConf and its controls, and checks the numeric and URL entries.
 * CreateUIInternal must run first, because it creates every control that loadConfInternal,
 * saveConfInternal and validateDataInternal then read; calling them earlier dereferences null
 * fields. The root-certificate chooser is given only keys that pass the nested filter. That filter
 * accepts a key once any signature on any of its user IDs is an X.509 signature.
 */
package com.zenrivio.ebs.gui;

import java.util.Vector;

public class PanelConfCertificates extends AbstractPanelConf {

	// fields
	private ManagedServer _server;

	private INullableControl _CARevocationURLField;
	private INullableControl _CARootCertField;
	private INullableControl _CATypeField;
	private INullableControl _CAURLField;
	private INullableControl _certAttributeField;
	private INullableControl _certDepthField;
	private INullableControl _issuerDNField;
	private INullableControl _issuerSerialField;
	private INullableControl _challengeFDField;

	/**
	 * Kept as fields, unlike the other labelled rows, because validateDataInternal validates the
	 * depth and descriptor entries through these two labels.
	 */
	private JForm.LabelledField _certDepthLabel;
	private JForm.LabelledField _challengeFDLabel;

	/**
	 * Creates a new PanelConfCertificates object.
	 */
	public PanelConfCertificates(PanelConf parent, ManagedServer server) {
		super(parent);
		_server = server;	
	}

	@Override
	protected void CreateUIInternal() throws GUIException {

		// obtain our data
		EBSKeyContainer keyRing = _server.getKeys();	
		// Narrows the full key set to the keys X509KeyFilter accepts, so the Root Certificate list
		// offers only those.
		EBSKeyContainer x509KeyRing = keyRing.filter(new X509KeyFilter());	
		
		_CARevocationURLField = new JNullableTextField(true);
		_CATypeField = new JNullableComboBox(EBSConf._kPGPCATypes, true);
		_CAURLField = new JNullableTextField(true);
		_certAttributeField = new JNullableTextField(true);
		_certDepthField = new JNullableTextField(true);
		_issuerDNField = new JNullableTextField(true);
		_issuerSerialField = new JNullableTextField(true);
		_challengeFDField = new JNullableTextField(true);
		_CARootCertField = new JKeysComboBox(true, x509KeyRing, _server);
		
		// these are used for validation
		_certDepthLabel = new JForm.LabelledField("Maximum nesting level of trusted introducers:", _certDepthField);
		_challengeFDLabel = new JForm.LabelledField("VeriSign challenge passphrase file descriptor number:", _challengeFDField);

		// Rows appear in this array's order, which differs from the field declaration order;
		// moving a row changes only the layout, not the configuration key a control maps to.
		JForm.LabelledField[] certLayout = new JForm.LabelledField[] {
			new JForm.LabelledField("Certificate Revocation List URL:", _CARevocationURLField),
			new JForm.LabelledField("Root Certificate:", _CARootCertField),
			new JForm.LabelledField("Certificate Authority URL:", _CAURLField),
			new JForm.LabelledField("Certificate Authority Type:", _CATypeField),
			new JForm.LabelledField("Certificate Attributes for new signatures / certificates:", _certAttributeField),
			_certDepthLabel,
			new JForm.LabelledField("Issuer DN:", _issuerDNField),
			new JForm.LabelledField("Issuer Serial Number:", _issuerSerialField),
			_challengeFDLabel
		};
		super.add(certLayout);
	}

	@Override
	protected void loadConfInternal(EBSConf conf) {

		// Each key read here is written back under the same name in saveConfInternal. A new
		// setting needs a control, a row, a line here and a matching line there.
		_CARevocationURLField.setNullableSelection(conf.getValue("CA-Revocation-URL"));
		_CARootCertField.setNullableSelection(conf.getValue("CA-Root-Cert"));
		_CATypeField.setNullableSelection(conf.getValue("CA-Type"));
		_CAURLField.setNullableSelection(conf.getValue("CA-URL"));
		_certAttributeField.setNullableSelection(conf.getValue("Cert-Attribute"));
		_certDepthField.setNullableSelection(conf.getValue("Cert-Depth"));
		_issuerDNField.setNullableSelection(conf.getValue("Issuer-DN"));
		_issuerSerialField.setNullableSelection(conf.getValue("Issuer-Serial"));
		_challengeFDField.setNullableSelection(conf.getValue("Challenge-FD"));
	}

	@Override
	protected void saveConfInternal(EBSConf conf) {

		conf.setValue("CA-Revocation-URL", _CARevocationURLField.getNullableSelection());
		conf.setValue("CA-Root-Cert", _CARootCertField.getNullableSelection());
		conf.setValue("CA-Type", _CATypeField.getNullableSelection());
		conf.setValue("CA-URL", _CAURLField.getNullableSelection());
		conf.setValue("Cert-Attribute", _certAttributeField.getNullableSelection());
		conf.setValue("Cert-Depth", _certDepthField.getNullableSelection());
		conf.setValue("Issuer-DN", _issuerDNField.getNullableSelection());
		conf.setValue("Issuer-Serial", _issuerSerialField.getNullableSelection());
		conf.setValue("Challenge-FD", _challengeFDField.getNullableSelection());
	}

	@Override
	protected void validateDataInternal() throws NullableControlException {

		// Depth is checked against the bounds 0 and 8, and the file descriptor against 1 and
		// 65535. The checks run in this order, so if an earlier one throws, the later ones do not
		// run.
		_certDepthLabel.validateData(new NullableControlNumberValidator(new Integer(0), new Integer(8)));
		_challengeFDLabel.validateData(new NullableControlNumberValidator(new Integer(1), new Integer(65535)));
		// Both URL fields go through the same HTTP URL check, each passed with its own control.
		Util.IsHttpURLValid(_CARevocationURLField.getNullableSelection(), _CARevocationURLField);
		Util.IsHttpURLValid(_CAURLField.getNullableSelection(), _CAURLField);
	}

	// a filter that only accepts X.509 keys
	private class X509KeyFilter extends EBSKeyContainerFilter {

		/**
		 * Scans user IDs in order and each one's signatures in order, returning true at the first
		 * EBSX509Signature. A key with no user IDs, or whose user IDs carry no signatures, gives
		 * false. Example: with two user IDs, where the first has three other signatures and the
		 * second has an X.509 signature first, the fourth signature checked returns true.
		 */
		public boolean accepted(EBSKey key) {

			Vector uids = key.getUserIDs();
			int uidCount = uids.size();

			for (int u = 0; u < uidCount; ++u) {

				EBSUserID uid = (EBSUserID)uids.get(u);
				Vector sigs = uid.getSigs();
				int sigCount = sigs.size();

				for (int s = 0; s < sigCount; ++s) {

					EBSSignature sig = (EBSSignature)sigs.get(s);

					if (sig instanceof EBSX509Signature) {
						return true;
					}
				}
			}

			return false;
		}
	}
}
