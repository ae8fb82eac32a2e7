/*
 * Root tree node labelled "Servers", bound to no server.
 */
package com.zenrivio.ebs.gui;

public class NodeServers extends GUITreeNode
{
  public NodeServers(GUITreeModel model)
  {
    super(model, null, "Servers");
    setIcon("servers");
  }
}
