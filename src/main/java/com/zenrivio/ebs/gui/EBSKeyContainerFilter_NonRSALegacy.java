package com.zenrivio.ebs.gui;

// this filter lets only non-RSALegacy keys through
public class EBSKeyContainerFilter_NonRSALegacy extends EBSKeyContainerFilter
{
    public boolean accepted(EBSKey key)
    {
        // Non-RSA keys always pass. Only RSA keys with a version other than RSA4 fail.
        if (EBSKey.isRSALegacyKey(key))
            return false;
        return true;
    }
}
