/*
 * Orders keys by primary user ID name, ignoring case, so "b" and "B" compare equal.
 */
package com.zenrivio.ebs.gui;

class KeyComparator_UserID extends KeyComparator
{
  public int compareKeys(EBSKey a, EBSKey b)
  {
    EBSUserID primaryA = a.getPrimaryUserID();
    EBSUserID primaryB = b.getPrimaryUserID();

    return primaryA.getName().compareToIgnoreCase(primaryB.getName());
  }
}
