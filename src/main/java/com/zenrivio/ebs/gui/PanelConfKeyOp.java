/*
 * Edits key-operation defaults in an EBSConf: the default key, key size, type, export format, fast
 * generation, sign-only, and up to five key-reconstruction question prompts. CreateUIInternal
 * builds the controls into the fields. loadConfInternal, saveConfInternal and validateDataInternal
 * then use those same fields, so they can only run after the UI has been created. Each scalar
 * setting maps one control to one conf key, while the five prompt controls share the "Question"
 * key. Validation limits the key size and requires all five prompts or none.
 */
package com.zenrivio.ebs.gui;

import java.util.Vector;

public class PanelConfKeyOp extends AbstractPanelConf {

	private INullableControl _defaultKeyField;
	private INullableControl _exportFormatField;
	private INullableControl _fastKeyGenField;
	private INullableControl _keySizeField;
	private INullableControl _keyTypeField;
	private INullableControl _signOnlyField;
	/**
	 * Prompt controls filled in order from the conf's "Question" values; index i is shown with
	 * caption number i + 1.
	 */
	private INullableControl[] _questionFields;
	/**
	 * Same object as fields[1] in CreateUIInternal, kept so validation can check the key size
	 * control; if the key size row moves in that array, this index must change too.
	 */
	private JForm.LabelledField _keySizeLabel;
	private ManagedServer _server;

	private static final int _MAX_QUESTIONS = 5;

	public PanelConfKeyOp(PanelConf panelConf, ManagedServer server) {
		super(panelConf);
		_server = server;
	}
	
	protected void CreateUIInternal()
		throws GUIException
	{
		_exportFormatField	= new JExportFormatComboBox(null, true);
		_fastKeyGenField 	= new JBooleanComboBox(true);
		_keySizeField		= new JNullableTextField(true);
		_keyTypeField		= new JKeyTypeComboBox(true);
		_signOnlyField 		= new JBooleanComboBox(true);
		_questionFields		= new JNullableTextField[_MAX_QUESTIONS];

		for (int i = 0; i < _questionFields.length; i++)
			_questionFields[i] = new JNullableTextField(true);
		
		// Filter key-container down to key-pairs:
		EBSKeyContainer keyContainerKeyPairs = 
			_server.getKeys().filter(new EBSKeyContainerFilter_KeyPairs());
				
		_defaultKeyField	= new JKeysComboBox(true, keyContainerKeyPairs, _server);
				
		JForm.LabelledField[] fields = new JForm.LabelledField[]
		{
			new JForm.LabelledField("Default key:", _defaultKeyField),
			new JForm.LabelledField("Default key size:", _keySizeField),
			new JForm.LabelledField("Default key type:", _keyTypeField),
			new JForm.LabelledField("Default key export format:", _exportFormatField),
			new JForm.LabelledField("Use fast key-generation method:", _fastKeyGenField),
			new JForm.LabelledField("Generate sign-only keys by default:", _signOnlyField)
		};

		_keySizeLabel = fields[1];
				
		JForm.LabelledField[] questionFields = new JForm.LabelledField[_questionFields.length];
		
		for (int i = 0; i < questionFields.length; i++)
			questionFields[i] = new JForm.LabelledField(
				"Question prompt for key reconstruction (" + (i + 1) + "):", _questionFields[i]
			);

		JForm.LabelledField[] result = new JForm.LabelledField[fields.length + questionFields.length];
		int i;
		
		// Both arrays are copied into fresh LabelledField objects in one array, six settings first
		// and then the five prompts, so the form shows 11 rows in that order.
		for (i = 0; i < fields.length; i++)
			result[i] = new JForm.LabelledField(fields[i].caption, fields[i].control);
		
		for (i = 0; i < questionFields.length; i++)
			result[i + fields.length] = 
				new JForm.LabelledField(questionFields[i].caption, questionFields[i].control);

		add(result);		
	}

	protected void loadConfInternal(EBSConf conf)
	{
		_defaultKeyField.setNullableSelection(conf.getValue("Default-Key"));
		_exportFormatField.setNullableSelection(conf.getValue("Export-Format"));
		_fastKeyGenField.setNullableSelection(conf.getValue("FastKeyGen"));
		_keySizeField.setNullableSelection(conf.getValue("Key-Size"));
		_keyTypeField.setNullableSelection(conf.getValue("Key-Type"));
		_signOnlyField.setNullableSelection(conf.getValue("Sign-Only"));

		Vector questions = conf.getValues("Question");
		// A null list counts as zero values, and more than five values are cut to five; for
		// example, 7 stored prompts fill all five fields and the last two are not shown.
		int numValues = Math.min((questions == null ? 0 : questions.size()), _questionFields.length);
		
		for (int i = 0; i < numValues; i++)
			_questionFields[i].setNullableSelection(questions.get(i));
	
		// Fields past the loaded count are cleared so prompts from an earlier load do not remain;
		// with 3 values, fields 3 and 4 become null.
		for (int i = numValues; i < _questionFields.length; i++)
			_questionFields[i].setNullableSelection(null);
	}
	
	protected void saveConfInternal(EBSConf conf)
	{
		conf.setValue("Default-Key", _defaultKeyField.getNullableSelection());
		conf.setValue("Export-Format", _exportFormatField.getNullableSelection());
		conf.setValue("FastKeyGen", _fastKeyGenField.getNullableSelection());
		conf.setValue("Key-Size", _keySizeField.getNullableSelection());
		conf.setValue("Key-Type", _keyTypeField.getNullableSelection());
		conf.setValue("Sign-Only", _signOnlyField.getNullableSelection());

		// "Question" is first set to null, then set once for each non-null prompt in field order;
		// null prompts make no call.
		conf.setValue("Question", null);
		
		for (int i = 0; i < _questionFields.length; i++)
		{
			Object question = _questionFields[i].getNullableSelection();
			
			if (question != null)
				conf.setValue("Question", question);
		}
	}
	
	protected void validateDataInternal()
		throws NullableControlException
	{
		// The key size is checked with a validator given bounds 1024 and 4096.
		_keySizeLabel.validateData(new NullableControlNumberValidator(new Integer(1024), new Integer(4096)));

		// The error is attached to the first prompt control, whichever prompt is actually missing.
		if (!haveAllQuestions())
			throw new NullableControlException(
				"Specifying prompt for key reconstruction requires that you\n" +
				"enter all 5 questions. For blank questions enter \"\".",
				_questionFields[0]
			);
	}

	private boolean haveAllQuestions()
	{
		boolean result = true;
		int numQuestions = 0;
		
		for (int i = 0; i < _questionFields.length; i++)
			if (_questionFields[i].getNullableSelection() != null)
				numQuestions++;

		// Only 1 to 4 filled prompts fail: 0 or 5 pass, while 3 filled gives false.
		if ((numQuestions != 0) && (numQuestions < _MAX_QUESTIONS))
				result = false;
		
		return result;
	}
}
