package com.zenrivio.ebs.gui;

import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * Base panel implementation that overrides some of the default
 * JPanel stuff.
 */
public class BasePanel extends JPanel
{
	/**
	 * Zero-sized minimum returned by getMinimumSize; every constructor sets it through Init.
	 */
	private Dimension m_minSize;
	
	public BasePanel()
	{
		super();
		Init();
	}

	public BasePanel(boolean isDoubleBuffered)
	{
		super(isDoubleBuffered);
		Init();
	}

	public BasePanel(LayoutManager layout)
	{
		super(layout);
		Init();
	}

	public BasePanel(LayoutManager layout, boolean isDoubleBuffered)
	{
		super(layout, isDoubleBuffered);
		Init();
	}

	private void Init()
	{
		m_minSize = new Dimension(0, 0);
	}
	
	/**
	 * Make preferred size equal to current size
	 */
	public Dimension getPreferredSize()
	{
		// Preferred size tracks the current size, which is 0 by 0 before the panel is first laid
		// out.
		return getSize();
	}
	
	/**
	 * Override minimum size to 0,0 (by default it would be the
	 * preferred size)
	 */
	public Dimension getMinimumSize()
	{
		// The same Dimension object is returned on every call, so a caller changing it changes
		// later answers.
		return m_minSize;
	}
}
