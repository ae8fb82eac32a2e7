/*
 * Orders keys by the size of their first subkey, falling back to key size when neither key has
 * subkeys.
 */
package com.zenrivio.ebs.gui;

import java.util.Vector;

public class KeyComparator_SubKeySize extends KeyComparator
{
  protected int compareKeys(EBSKey a, EBSKey b)
  {
    Vector aSubKeys = a.getSubKeys();
    Vector bSubKeys = b.getSubKeys();
    
    // A key with subkeys sorts after one without, and only the first subkey of each key is
    // compared.
    if (aSubKeys.size() == 0 && bSubKeys.size() == 0)
    {
      // The fresh comparator is never reversed, so the outer compare applies any reversal exactly
      // once.
      return (new KeyComparator_KeySize()).compare(a, b);
    }
    else if (aSubKeys.size() > 0 && bSubKeys.size() > 0)
    {
      EBSSubKey aSubKey = (EBSSubKey)aSubKeys.get(0);
      EBSSubKey bSubKey = (EBSSubKey)bSubKeys.get(0);
      
      return (new Integer(aSubKey.getSize())).compareTo(new Integer(bSubKey.getSize()));
    }
    else if (aSubKeys.size() > 0)
    {
      return 1;
    }
    else
    {
      return -1;
    }
  }
}
