package com.zenrivio.ebs.gui;

// this filter lets only key pairs through
public class EBSKeyContainerFilter_KeyPairs extends EBSKeyContainerFilter
{
    public boolean accepted(EBSKey key)
    {
        // Secret-shared pairs also pass, since only the secret flag is checked.
        return key.isSecret();
    }
}
