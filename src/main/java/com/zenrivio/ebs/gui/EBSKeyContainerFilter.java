/*
 * Predicate deciding whether a key passes EBSKeyContainer.filter.
 */
package com.zenrivio.ebs.gui;

public abstract class EBSKeyContainerFilter
{
    public abstract boolean accepted(EBSKey key);
}
