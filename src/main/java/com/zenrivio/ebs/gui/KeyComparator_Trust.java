/*
 * Orders keys by the position of their trust string in EBSConf.kPGPKeyTrusts, ignoring case.
 */
package com.zenrivio.ebs.gui;

public class KeyComparator_Trust extends KeyComparator
{
  public int compareKeys(EBSKey a, EBSKey b)
  {
    return (new Integer(searchTrust(a.getTrust()))).compareTo(new Integer(searchTrust(b.getTrust())));
  }
  
  /**
   * Returns -1 when no entry matches, so an unknown trust value sorts before every listed value.
   */
  private int searchTrust(String toSearch)
  {
    for (int i = 0; i < EBSConf.kPGPKeyTrusts.length; i++)
    {
      if (EBSConf.kPGPKeyTrusts[i].equalsIgnoreCase(toSearch))
      {
        return i;
      }
    }
    
    return -1;
  }
}
