package com.zenrivio.ebs.gui;

// This is a key type combobox: It uses the EBSConf code/desc values
// to translate between the human-readable descriptions shown by the
// GUI and the key type codes.  `getNullableSelection` returns the
// key type code for the selected description, and `setNullableSelection`
// takes a key type code and selects the matching description.
public class JKeyTypeComboBox extends JNullableComboBox
{
    public JKeyTypeComboBox(boolean bAllowNullSel)
    {
        super(EBSConf.kPGPKeyTypes, bAllowNullSel);
    }
    
    /**
     * A null selection maps straight to null, with no code lookup.
     */
    public Object getNullableSelection()
    {
        // get the selected human-readable description:
        Object oDesc = super.getNullableSelection();
        if (oDesc == null)
            return null;

        // use that to get the code:
        return EBSConf.keyTypeCodeFromDesc(oDesc.toString());
    }
    
    public void setNullableSelection(Object oVal)
    {
        // convert the key type code to a human readable
        // description, then set it
        Object oDesc = oVal == null ? null : EBSConf.keyTypeDescFromCode(oVal.toString());
        super.setNullableSelection(oDesc);
    }
}
