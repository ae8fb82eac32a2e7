/*
 * Base mouse listener that calls showContextMenu for popup-trigger events. It checks both press
 * and release because platforms differ in which one is the trigger.
 */
package com.zenrivio.ebs.gui;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Will route context menu calls when necessary.
 */
public abstract class ContextMenuMouseAdapter extends MouseAdapter
{
	public void mouseReleased(MouseEvent ev)
	{
		if (ev.isPopupTrigger())
			showContextMenu(ev);
	}

	public void mousePressed(MouseEvent ev)
	{
		if (ev.isPopupTrigger())
			showContextMenu(ev);
	}

	/**
	 * Converts the event point into comp's coordinates using both components' screen positions. A
	 * point (10,5) in a component at screen (100,200) becomes (20,55) when comp is at (90,150).
	 * Both components must be showing on screen.
	 */
	Point TranslateEvent(MouseEvent ev, Component comp)
	{
		Point ret = ev.getPoint();
		Point evCompLocation = ev.getComponent().getLocationOnScreen();
		Point compLocation = comp.getLocationOnScreen();

		// Add component position to the returned point
		ret.translate(evCompLocation.x - compLocation.x, evCompLocation.y - compLocation.y);

		// Done
		return ret;
	}

	protected abstract void showContextMenu(MouseEvent e);
}
