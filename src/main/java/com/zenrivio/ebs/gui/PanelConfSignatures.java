/*
 * Edits trust and signature defaults in an EBSConf: the numbers of complete and marginal
 * signatures needed, the default signature type from EBSConf.kPGPSigTypes, clear-signing, and the
 * maximum trust depth. Each control maps to one conf key, read in loadConfInternal and written
 * under the same name in saveConfInternal. The three numeric rows are kept as labelled fields when
 * the UI is built, so validateDataInternal can check them only after the UI exists.
 */
package com.zenrivio.ebs.gui;

public class PanelConfSignatures extends AbstractPanelConf {

	private INullableControl _completesNeededField;
	private INullableControl _marginalsNeededField;
	private INullableControl _sigTypeField;
	private INullableControl _clearSigField;
	private INullableControl _depthField;
	private JForm.LabelledField _completesNeededLabel;
	private JForm.LabelledField _marginalsNeededLabel;
	private JForm.LabelledField _depthLabel;
	
	public PanelConfSignatures(PanelConf panelConf) {
		super(panelConf);
	}

	protected void CreateUIInternal()
	{
		_completesNeededField = new JNullableTextField(true);
		_marginalsNeededField = new JNullableTextField(true);
		_sigTypeField = new JNullableComboBox(EBSConf.kPGPSigTypes, true);
		_clearSigField = new JBooleanComboBox(true);
		_depthField = new JNullableTextField(true);

		JForm.LabelledField[] fields = new JForm.LabelledField[]
			{
				new JForm.LabelledField("Number of complete signatures needed:", _completesNeededField),
				new JForm.LabelledField("Number of marginal signatures needed:", _marginalsNeededField),
				new JForm.LabelledField("Default signature type:",  _sigTypeField),
				new JForm.LabelledField("Clear-sign by default:",  _clearSigField),
				new JForm.LabelledField("Maximum trust depth for Meta or Trusted introducers:",  _depthField)
			};				

		// These indexes follow the array above: 0 and 1 are the signature counts and 4 is the
		// trust depth. Signature type and clear-sign, at 2 and 3, are not validated.
		_completesNeededLabel = fields[0];
		_marginalsNeededLabel = fields[1];
		_depthLabel = fields[4];
		
		add(fields);
	}
	
	protected void loadConfInternal(EBSConf conf)
	{
		_completesNeededField.setNullableSelection(conf.getValue("Completes-Needed"));
		_marginalsNeededField.setNullableSelection(conf.getValue("Marginals-Needed"));
		_sigTypeField.setNullableSelection(conf.getValue("Sig-Type"));
		_clearSigField.setNullableSelection(conf.getValue("ClearSig"));
		_depthField.setNullableSelection(conf.getValue("Depth"));		
	}
	
	protected void saveConfInternal(EBSConf conf)
	{
		conf.setValue("Completes-Needed", _completesNeededField.getNullableSelection());
		conf.setValue("Marginals-Needed", _marginalsNeededField.getNullableSelection());
		conf.setValue("Sig-Type", _sigTypeField.getNullableSelection());
		conf.setValue("ClearSig", _clearSigField.getNullableSelection());
		conf.setValue("Depth", _depthField.getNullableSelection());		
	}
	
	protected void validateDataInternal()
		throws NullableControlException
	{
		// One validator, with lower bound 0 and no upper bound, is shared by all three numeric
		// rows. If a validateData call throws, the rows after it are not checked.
		NullableControlNumberValidator validator = new NullableControlNumberValidator(new Integer(0), null);

		_completesNeededLabel.validateData(validator);
		_marginalsNeededLabel.validateData(validator);
		_depthLabel.validateData(validator);
	}
}
