/*
 * Orders keys by expiry date through Util.compareNullableDates.
 */
package com.zenrivio.ebs.gui;

public class KeyComparator_Expiration extends KeyComparator
{
  public int compareKeys(EBSKey a, EBSKey b)
  {
    return Util.compareNullableDates(a.getExpiryDate(), b.getExpiryDate());
  }
}
