/*
 * Tree node labelled "Log" for one server, kept in a static map keyed by server so
 * getNodeForServer can find it.
 */
package com.zenrivio.ebs.gui;

import java.util.HashMap;

public class NodeLog extends GUITreeNode
{
  private static HashMap _nodes = new HashMap();

  public NodeLog(GUITreeModel model, ManagedServer forServer)
  {
    super(model, forServer, "Log");

    setIcon("log");

    _nodes.put(forServer, this);
  }

  public static NodeLog getNodeForServer(ManagedServer server)
  {
    return (NodeLog)_nodes.get(server);
  }
}
