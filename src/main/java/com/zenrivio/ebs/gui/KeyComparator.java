/*
 * Base comparator for EBSKey objects: compare casts both arguments, delegates to compareKeys and
 * flips the sign when reverse is set, so one subclass serves both directions.
 */
package com.zenrivio.ebs.gui;

import java.util.Comparator;

abstract class KeyComparator implements Comparator
{
  private boolean _reverse = false;

  public KeyComparator() {}
  
  public int compare(Object a, Object b)
  {
    int result = compareKeys((EBSKey)a, (EBSKey)b);
    if (_reverse)
    {
      result = -1 * result;
    }
    return result;
  }

  public void setReverse(boolean reverse) { _reverse = reverse; }
  public boolean getReverse() { return _reverse; }

  protected abstract int compareKeys(EBSKey keyA, EBSKey keyB);
}
