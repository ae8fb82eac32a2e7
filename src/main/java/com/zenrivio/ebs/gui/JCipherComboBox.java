/*
 * Nullable combo box of EBSConf.kPGPCipherAlgorithms, given conf variable "Cipher" and default
 * "IDEA".
 */
package com.zenrivio.ebs.gui;

public class JCipherComboBox extends JNullableComboBox
{
    public JCipherComboBox(EBSConf conf, boolean nullable)
    {
        super(EBSConf.kPGPCipherAlgorithms, nullable, conf, "Cipher", "IDEA");
    }
}
