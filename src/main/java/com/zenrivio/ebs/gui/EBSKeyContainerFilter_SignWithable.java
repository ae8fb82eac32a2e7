package com.zenrivio.ebs.gui;

// this filter lets only non-revoked key pairs that are not secret-shared through
public class EBSKeyContainerFilter_SignWithable extends EBSKeyContainerFilter
{
    public boolean accepted(EBSKey key)
    {
        // Split key pairs are excluded here even though the key-pair filter accepts them.
        return ((new EBSKeyContainerFilter_NonRevoked()).accepted(key) && (new EBSKeyContainerFilter_KeyPairs()).accepted(key) && !key.isSecretShared());
    }
}
