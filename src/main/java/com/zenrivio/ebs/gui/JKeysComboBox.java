/*
 * Shows the entries of an EBSKeyContainer in a nullable combo box. Reading the selection returns
 * the selected key object, or null; setting it takes a key ID string, looks the key up through the
 * ManagedServer and selects the result.
 */
package com.zenrivio.ebs.gui;

public class JKeysComboBox extends JNullableComboBox
{
    private ManagedServer _server;
    
    public JKeysComboBox(boolean bAllowNullSel, EBSKeyContainer keys, ManagedServer server)
    {
        super(keys.toArray(), bAllowNullSel);
        _server = server;
    }
    
    public Object getNullableSelection()
    {
        Object oKey = super.getNullableSelection();
        if (oKey == null)
            return null;
        
        return oKey;
    }
    
    public void setNullableSelection(Object oVal)
    {
        // The value must be a String key ID or null; null selects null without asking the server.
        String sKeyID = (String)oVal;
        EBSKey oKey = null;
        if (sKeyID != null)
            oKey = _server.getKeyByID(sKeyID);
        super.setNullableSelection(oKey);
    }
}
