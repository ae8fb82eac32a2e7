/*
 * Tree leaf holding one EBSKey as its user object, shown with the key icon.
 */
package com.zenrivio.ebs.gui;

public class NodeKey extends GUITreeNode
{
  public NodeKey(GUITreeModel model, EBSKey key, ManagedServer server)
  {
    super(model, server, key);
    setIcon("key");
  }

  public EBSKey getKey()
  {
    return (EBSKey)getUserObject();
  }
}
