/*
 * JTree with its own node rendering. Every constructor calls Init, which installs a renderer that
 * draws each node's own icon and adds two pixels to each row's height. getInsets supplies fixed
 * insets to offset the content. InitTreeLF is a separate static setup that stores expand and
 * collapse icons and a grey line colour in UIManager. Trees read these defaults when their UI is
 * installed, so InitTreeLF has to run before the trees are built.
 */
package com.zenrivio.ebs.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

public class JCustomTree extends JTree
{
    // These insets shift the entire tree display down
    // and to the right.
  
    private Insets insets = new Insets(3, 4, 0, 0);

    /**
     * An icon that cannot be found (null) leaves the look and feel's own icon in place.
     */
    public static void InitTreeLF()
    {
		    // Update LAF properties
   		ImageIcon icon;
  		icon = GUIResourceManager.GetIcon("tree.expanded");

			if (icon != null)
				UIManager.put("Tree.expandedIcon", icon);

			icon = GUIResourceManager.GetIcon("tree.collapsed");

			if (icon != null)
				UIManager.put("Tree.collapsedIcon", icon);

			// Change tree line color
			UIManager.put("Tree.hash", new ColorUIResource(192, 192, 192));
	}

    public JCustomTree()
    {
        super();
        Init();
    }

    public JCustomTree (Object[] value)
    {
        super(value);
        Init();
    }

    public JCustomTree (Hashtable value)
    {
        super(value);
        Init();
    }

    public JCustomTree (Vector value)
    {
        super(value);
        Init();
    }

    public JCustomTree (TreeModel newModel)
    {
        super(newModel);
        Init();
    }

    public JCustomTree (TreeNode root)
    {
        super(root);
        Init();
    }

    public JCustomTree (TreeNode root, boolean asksAllowsChildren)
    {
        super(root, asksAllowsChildren);
        Init();
    }

    private void Init ()
    {
        setCellRenderer(new CustomTreeCellRenderer (this));
        // A row height of 0 makes each row take its height from the renderer, so the renderer's
        // extra two pixels take effect.
        setRowHeight(0);
    }

    public Insets getInsets ()
    {
        return insets;
    }

    private static class CustomTreeCellRenderer extends DefaultTreeCellRenderer
    {
        private final JCustomTree tree;

        public CustomTreeCellRenderer (JCustomTree tree)
        {
            this.tree = tree;
        }

        public Component getTreeCellRendererComponent (JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
        {
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

 						// Every node is cast to GUITreeNode, so the model must hold only
 						// GUITreeNode nodes; a null icon keeps the default icon set by super.
 						Icon ico = ((GUITreeNode)value).getIcon();
 						if (ico != null)
 							setIcon(ico);

            return this;
        }

        public Dimension getPreferredSize ()
        {
            Dimension size = super.getPreferredSize();
            // Adds two pixels to the height the base renderer asks for.
            size.height += 2;
            return size;
        }
    }
}
