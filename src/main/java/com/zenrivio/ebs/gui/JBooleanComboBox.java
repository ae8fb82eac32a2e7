/*
 * Combo box offering "Yes" and "No" for Boolean values, where null means nothing selected.
 */
package com.zenrivio.ebs.gui;

public class JBooleanComboBox extends JNullableComboBox
{
    private static final String YES = "Yes";
    private static final String NO = "No";
    private static final Object _choices[] = { YES, NO };

    public JBooleanComboBox(boolean nullable)
    {
        super(_choices, nullable);
    }

    /**
     * Boolean.TRUE selects YES, FALSE selects NO, and null passes null to the base class.
     */
    public void setNullableSelection(Object obj)
    {
        Boolean choice = (Boolean) obj;
        String sel = null;

        if (choice != null)
        {
            if (choice.booleanValue())
                sel = YES;
            else
                sel = NO;
        }

        super.setNullableSelection(sel);
    }

    /**
     * Maps the base selection back: YES gives TRUE, any other non-null choice gives FALSE, and
     * null stays null.
     */
    public Object getNullableSelection()
    {
        Object o = super.getNullableSelection();
        Boolean val = null;

        if (o != null)
        {
            if (o.equals(YES))
                val = Boolean.TRUE;
            else
                val = Boolean.FALSE;
        }

        return val;
    }
}
