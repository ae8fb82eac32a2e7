/*
 * Orders keys by creation date through Util.compareNullableDates.
 */
package com.zenrivio.ebs.gui;

public class KeyComparator_Creation extends KeyComparator
{
  public int compareKeys(EBSKey a, EBSKey b)
  {
    return Util.compareNullableDates(a.getCreationDate(), b.getCreationDate());
  }
}
