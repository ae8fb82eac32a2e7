package com.zenrivio.ebs.gui;

// this filter lets only non-revoked keys through
public class EBSKeyContainerFilter_NonRevoked extends EBSKeyContainerFilter
{
    public boolean accepted(EBSKey key)
    {
        // Only the revoked flag counts, so a key with an unverified revocation still passes.
        if (key.isRevoked())
            return false;
        return true;
    }
}
