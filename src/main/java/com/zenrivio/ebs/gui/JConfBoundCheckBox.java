/*
 * Check box whose starting state is read from a Boolean conf variable.
 */
package com.zenrivio.ebs.gui;

import javax.swing.JCheckBox;

public class JConfBoundCheckBox extends JCheckBox
{
    public JConfBoundCheckBox(String text, EBSConf conf,
    	String variable, boolean defaultVal)
    {
        super(text);

        // The value is cast to Boolean; when it is null, defaultVal is used.
        Boolean selected = (Boolean) conf.getValue(variable);

        setSelected(selected != null ? selected.booleanValue() : defaultVal);
    }
}
