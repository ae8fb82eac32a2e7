/*
 * Builds a three-field form for ADK settings and copies the Enforce-ADK, ADK-Key and Warn-ADK
 * values between those fields and an EBSConf.
 */
package com.zenrivio.ebs.gui;

public class PanelConfADK extends AbstractPanelConf {

    private INullableControl _enforceADKField;
    private INullableControl _adkKeyField;
    private INullableControl _warnADKField;

    private ManagedServer _server;
    
    public PanelConfADK(final PanelConf owner, final ManagedServer server) {
        super(owner);
        this._server = server;
    }

    protected void CreateUIInternal() throws GUIException {
        // Keys are fetched when the UI is built rather than in the constructor. Only keys that
        // pass EBSKeyContainerFilter_ADK are offered in the Default ADK box, and a GUIException
        // from the server propagates out of this method.
        final EBSKeyContainer keys = _server.getKeys();

        _enforceADKField = new JBooleanComboBox(true);
        _adkKeyField = new JKeysComboBox(true, keys.filter(new EBSKeyContainerFilter_ADK()), _server);
        _warnADKField = new JBooleanComboBox(true);
        
        JForm.LabelledField[] fields = new JForm.LabelledField[3];
        int index = 0;
        fields[index++] = new JForm.LabelledField("Enforce encrypting to ADKs:", _enforceADKField);
        fields[index++] = new JForm.LabelledField("Default ADK:", _adkKeyField);
        fields[index++] = new JForm.LabelledField("Warn when encrypting to an ADK:", _warnADKField);

        add(fields);
    }

    protected void loadConfInternal(final EBSConf conf) {
        _enforceADKField.setNullableSelection(conf.getValue("Enforce-ADK"));
        _adkKeyField.setNullableSelection(conf.getValue("ADK-Key"));
        _warnADKField.setNullableSelection(conf.getValue("Warn-ADK"));
    }

    /**
     * Each value goes back under the key it was loaded from in loadConfInternal, so the two
     * methods must keep the same key names.
     */
    protected void saveConfInternal(final EBSConf conf) {
        conf.setValue("Enforce-ADK", _enforceADKField.getNullableSelection());
        conf.setValue("ADK-Key", _adkKeyField.getNullableSelection());
        conf.setValue("Warn-ADK", _warnADKField.getNullableSelection());
    }
}
