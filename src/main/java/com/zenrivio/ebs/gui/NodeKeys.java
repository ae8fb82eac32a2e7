/*
 * Tree node listing a server's keys as NodeKey children. The constructor fetches the keys and
 * builds the children, then registers as a listener so that later key refreshes rebuild them.
 */
package com.zenrivio.ebs.gui;

import java.util.HashMap;

public class NodeKeys extends GUITreeNode implements ManagedServerListener
{
  private static HashMap _nodes = new HashMap();

  /**
   * A GUIException from the fetch is wrapped in GUIViewException, and the node is then neither
   * registered as a listener nor put in the map.
   */
  public NodeKeys(GUITreeModel model, ManagedServer server) throws GUIViewException
  {
    super(model, server, "Keys");

    EBSKeyContainer eKeys = null;

    try
    {
      eKeys = server.getKeys();
    }
    catch (GUIException ex)
    {
      throw new GUIViewException(ex);
    }

    keysChanged(eKeys);

    server.addListener(this);
    setIcon("keys");

    _nodes.put(server, this);
  }

  /**
   * Discards all children and adds one NodeKey per key in the container's array order, then tells
   * the tree model that the structure below this node changed.
   */
  public void keysChanged(EBSKeyContainer newKeys)
  {
    removeAllChildren();

    EBSKey[] keys = newKeys.toArray();
    ManagedServer ms = getManagedServer();

    for (int i = 0; i < keys.length; i++)
    {
      add(new NodeKey(getTreeModel(), keys[i], ms));
    }
    getTreeModel().nodeStructureChanged(this);
  }

  public void connected()
  {
  }

  public void disconnected()
  {
  }

  public static NodeKeys getNodeForServer(ManagedServer server)
  {
    return (NodeKeys)_nodes.get(server);
  }
}
