/*
 * Orders keys by EBSKey's own compareTo.
 */
package com.zenrivio.ebs.gui;

public class KeyComparator_KeyID extends KeyComparator
{
  public int compareKeys(EBSKey a, EBSKey b)
  {
    return a.compareTo(b);
  }
}
