package com.zenrivio.ebs.gui;

import javax.swing.tree.DefaultTreeModel;

//
// This is a custom treeview model used to
// represent the tree
//
public class GUITreeModel extends DefaultTreeModel
{

    //
    // Constructor
    // for the treemodel
    public GUITreeModel(GUITreeNode root)
    {
        // false means a node counts as a leaf when it has no children, not by its allowsChildren
        // flag.
        super(root, false);
    }
}
