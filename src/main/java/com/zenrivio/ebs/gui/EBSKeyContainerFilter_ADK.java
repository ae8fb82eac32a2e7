/*
 * Accepts only keys that are neither RSA legacy nor revoked, by combining two other filters.
 */
package com.zenrivio.ebs.gui;

public class EBSKeyContainerFilter_ADK extends EBSKeyContainerFilter
{
    public boolean accepted(EBSKey key)
    {
        return ((new EBSKeyContainerFilter_NonRSALegacy()).accepted(key) && (new EBSKeyContainerFilter_NonRevoked()).accepted(key));
    }
}
