/*
 * Tree node labelled "Configuration" for one server. It is registered in a static map so
 * getNodeForServer can find it, and a later node for the same server replaces the earlier entry.
 */
package com.zenrivio.ebs.gui;

import java.util.HashMap;

public class NodeConfiguration extends GUITreeNode
{
  private static HashMap _nodes = new HashMap();

  public NodeConfiguration(GUITreeModel model, ManagedServer forServer)
  {
    super(model, forServer, "Configuration");
    setIcon("configuration");
    _nodes.put(forServer, this);
  }

  public static NodeConfiguration getNodeForServer(ManagedServer server)
  {
    return (NodeConfiguration)_nodes.get(server);
  }
}
