package com.zenrivio.ebs.gui;

// this filter lets only non-revoked, revocable keys through
public class EBSKeyContainerFilter_Revocable extends EBSKeyContainerFilter
{
    public boolean accepted(EBSKey key)
    {
        // Both must hold: the key is not revoked and is flagged revocable.
        return ((new EBSKeyContainerFilter_NonRevoked()).accepted(key) && key.isRevocable());
    }
}
