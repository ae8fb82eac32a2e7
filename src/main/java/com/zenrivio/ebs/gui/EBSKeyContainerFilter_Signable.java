package com.zenrivio.ebs.gui;

// this filter lets only non-revoked keys through
public class EBSKeyContainerFilter_Signable extends EBSKeyContainerFilter
{
    public boolean accepted(EBSKey key)
    {
        // Any non-revoked key qualifies, including public keys without a secret part.
        return (new EBSKeyContainerFilter_NonRevoked()).accepted(key);
    }
}
