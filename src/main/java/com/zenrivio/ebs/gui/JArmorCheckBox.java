/*
 * Check box bound to conf variable "Armor", unchecked when the variable is unset.
 */
package com.zenrivio.ebs.gui;

public class JArmorCheckBox extends JConfBoundCheckBox
{
    public JArmorCheckBox(String title, EBSConf conf)
    {
        super(title, conf, "Armor", false);
    }
}
