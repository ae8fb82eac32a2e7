/*
 * Orders keys by numeric key size, smallest first.
 */
package com.zenrivio.ebs.gui;

public class KeyComparator_KeySize extends KeyComparator
{
  protected int compareKeys(EBSKey a, EBSKey b)
  {
    return (new Integer(a.getSize())).compareTo(new Integer(b.getSize()));
  }
}
