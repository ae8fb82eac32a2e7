/*
 * Orders keys by the position of their validity string in EBSConf.kPGPValidities, ignoring case;
 * unmatched strings map to -1 and sort first.
 */
package com.zenrivio.ebs.gui;

public class KeyComparator_Validity extends KeyComparator
{
  public int compareKeys(EBSKey a, EBSKey b)
  {
    return (new Integer(searchValidity(a.getValidity()))).compareTo(new Integer(searchValidity(b.getValidity())));
  }
  
  private int searchValidity(String toSearch)
  {
    for (int i = 0; i < EBSConf.kPGPValidities.length; i++)
    {
      if (EBSConf.kPGPValidities[i].equalsIgnoreCase(toSearch))
      {
        return i;
      }
    }
    
    return -1;
  }
}
