/*
 * Adds the RSA key version, read from the version attribute after the base constructor has parsed
 * everything else, and turns that version into a display name.
 */
package com.zenrivio.ebs.gui;

import org.w3c.dom.Element;

public class EBSRSAKey extends EBSKey
{
    // attributes of RSA <key> tag
    private static final String ATTR_VERSION    = "version";

    private static final String RSA_V1_STRING   = "RSA Legacy (v1)";
    private static final String RSA_V2_STRING   = "RSA Legacy (v2)";
    private static final String RSA_V3_STRING   = "RSA Legacy (v3)";
    private static final String RSA_V4_STRING   = "RSA";

    private static final String kPGPKeyVersion_V1 = "RSA1";
    private static final String kPGPKeyVersion_V2 = "RSA2";
    private static final String kPGPKeyVersion_V3 = "RSA3";

    /**
     * Package-visible so that EBSKey.isRSALegacyKey can treat every other version as legacy.
     */
    static final String kPGPKeyVersion_V4 = "RSA4";

    private String _version;

    public EBSRSAKey(Element keyElem)
    {
        super(keyElem);
        _version = keyElem.getAttribute(ATTR_VERSION);
    }

    public String getVersion()
    {
        return _version;
    }

    public String getAlgorithmString()
    {
        // Versions match ignoring case: RSA1 to RSA3 map to the legacy names and RSA4 maps to
        // plain RSA. Any other value, including the empty string from a missing attribute, throws
        // GUIUnknownError.
        if (_version.equalsIgnoreCase(kPGPKeyVersion_V1))
            return RSA_V1_STRING;
        else if (_version.equalsIgnoreCase(kPGPKeyVersion_V2))
            return RSA_V2_STRING;
        else if (_version.equalsIgnoreCase(kPGPKeyVersion_V3))
            return RSA_V3_STRING;
        else if (_version.equalsIgnoreCase(kPGPKeyVersion_V4))
            return RSA_V4_STRING;
        else
            throw new GUIUnknownError("Unknown RSA key version: " + _version);
    }
}
