/*
 * Nullable combo box of EBSConf.kPGPExportFormats, given conf variable "Export-Format" and default
 * "Complete".
 */
package com.zenrivio.ebs.gui;

public class JExportFormatComboBox extends JNullableComboBox
{
    public JExportFormatComboBox(EBSConf conf, boolean nullable)
    {
        super(EBSConf.kPGPExportFormats, nullable, conf, "Export-Format", "Complete");
    }
}
