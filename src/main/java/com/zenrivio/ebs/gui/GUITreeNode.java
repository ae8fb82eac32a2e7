package com.zenrivio.ebs.gui;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

//
// Class which represents
// individual nodes in the tree view
//

// THREADING: This class is not synchronized internally.
// Therefore, additional synchronization must be implemented by callers

public abstract class GUITreeNode extends DefaultMutableTreeNode
{
    // Icon of the node
    private ImageIcon _nodeIcon;

    // Parent treemodel storage
    private GUITreeModel _treeModel;

    // currently managed server
    private ManagedServer _server;

    /**
     * model and server may be null. The getters return them as given.
     */
    public GUITreeNode(GUITreeModel model, ManagedServer server, Object userObj)
    {
        // The base node is created without children allowed, and setAllowsChildren(true) below
        // then allows them. A subclass can call setAllowsChildren(false) after super to make a leaf.
        super(userObj, false);
        _nodeIcon = null;
        _server = null;
        _treeModel = null;


        // Store the parent tree model and set it
        // to allows children (that is, unless overriden by
        // parent)
        _server = server;
        _treeModel = model;
        setAllowsChildren(true);
    }

    // getter to get the icon
    // currently assigned to the node
    public Icon getIcon()
    {
        // Null until setIcon is called. JCustomTree's renderer then keeps its default icon.
        return _nodeIcon;
    }

    // setter to set the icon of the node
    // Input: Key with which icon was stored
    // in the resource manager
    public void setIcon(String key)
    {
        // set the icon by polling the resource
        // manager
        _nodeIcon = GUIResourceManager.GetIcon(key);
    }

    // getter to get the managedserver reference
    // contained within the node.  Note that this
    // may not be assigned (null)
    public ManagedServer getManagedServer() { return _server; }


    // getter to return the currently assigned treemodel
    // for the node.  Note that this may not be set (null)
    public GUITreeModel getTreeModel()
    {
        return _treeModel;
    }




}
