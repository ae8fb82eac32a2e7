/*
 * Wraps a JCustomTree over the given model in a scroll pane that fills the panel; the panel's name
 * carries the title.
 */
package com.zenrivio.ebs.gui;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.tree.TreeModel;

//
// Panel holding the tree of the main window
//
public class GUITreeView extends JPanel
{
    private JCustomTree _tree;

    public GUITreeView(String title, TreeModel model)
    {
        super(new BorderLayout());
        setName(title);
        JCustomTree.InitTreeLF();
        _tree = new JCustomTree(model);
        add(new JScrollPane(_tree), BorderLayout.CENTER);
    }

    /**
     * Returns the tree built in the constructor, the same one each time.
     */
    public JCustomTree GetTreeCtrl()
    {
        return _tree;
    }
}
