/*
 * Tree node for one server that listens to it. On connect it switches to the connected icon and
 * adds a Keys child only when the server is licensed, a Configuration child, and a Log child only
 * when the server has a log. On disconnect it removes them. A static map lets other code find the
 * node by server.
 */
package com.zenrivio.ebs.gui;

import java.util.HashMap;

public class NodeServer extends GUITreeNode implements ManagedServerListener
{
  private static HashMap _nodes = new HashMap();

  public NodeServer(GUITreeModel model, ManagedServer server)
  {
    super(model, server, server);
    setIcon("server.disconnected.small");
    server.addListener(this);

    _nodes.put(server, this);
  }

  /**
   * Runs on whichever thread called ManagedServer.connect. A failure building the keys node is
   * printed and skipped, so the configuration and log nodes are still added.
   */
  public void connected()
  {
    setIcon("server.connected.small");

    ManagedServer ms = getManagedServer();

    if (ms.hasLicense())
    {
      try
      {
        add(new NodeKeys(getTreeModel(), ms));
      }
      catch (GUIException ex)
      {
        ex.printStackTrace();
      }
    }
    add(new NodeConfiguration(getTreeModel(), ms));
    if (ms.hasLog())
    {
      add(new NodeLog(getTreeModel(), ms));
    }

    getTreeModel().nodeStructureChanged(this);
  }

  /**
   * Clearing the children means the next connect rebuilds them from scratch.
   */
  public void disconnected()
  {
    setIcon("server.disconnected.small");

    removeAllChildren();
    getTreeModel().nodeStructureChanged(this);
  }

  // do nothing
  public void keysChanged(EBSKeyContainer newKeys)
  {
  }

  public static NodeServer getNodeForServer(ManagedServer server)
  {
    return (NodeServer)_nodes.get(server);
  }

  /**
   * Only drops the map entry; the node stays registered as the server's listener.
   */
  public static void removeNodeForServer(ManagedServer server)
  {
    _nodes.remove(server);
  }

  /**
   * Labels the node with the server's description rather than with ManagedServer.toString.
   */
  public String toString()
  {
    return getManagedServer().getServerDetails()._desc;
  }
}
