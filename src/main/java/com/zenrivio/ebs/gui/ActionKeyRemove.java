/*
 * Asks for confirmation and then deletes the selected key from the selected server. The action is
 * enabled only while both a server and a key are selected. Once the user confirms, the removal
 * runs on a new thread between the parent's begin and end transaction calls, and a success or
 * failure dialog follows.
 */
package com.zenrivio.ebs.gui;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JOptionPane;

class ActionKeyRemove extends GUIStatusAwareAction
{
	public ActionKeyRemove()
	{
		super("Remove...");
		putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_R));
	}

	public void selectionChanged(GUISelectionStatus status)
	{
		setEnabled(status._server != null && status._key != null);
	}

	public void actionPerformed(ActionEvent event)
	{
		final ManagedServer	server = _parent.getSelection()._server;
		final EBSKey		key = _parent.getSelection()._key;
		final String		pin = "";

		{
			String longString = "AcDeFgHiJk";
			String name = key.getPrimaryUserID().getName();
			Font font = _parent.getFont();
			FontMetrics metrics = _parent.getFontMetrics(font);
			// Width left for the name after 340 pixels of the window are set aside. Average
			// character width comes from the ten-letter sample. For example, a 740-pixel window
			// leaves 400, and a 70-pixel sample gives 7 per character, so 400/7 - 12 = 45
			// characters are kept before the ellipsis.
			int maxWidth = _parent.getSize().width - 340;
			if (metrics.stringWidth(name) > maxWidth)
			{
				// Shorten the name to roughly fit the available width, keeping the count between
				// none and the whole name
				int numChars = maxWidth / (metrics.stringWidth(longString) / longString.length()) - 12;
				numChars = Math.max(0, Math.min(numChars, name.length()));
				name = name.substring(0, numChars) + "...";
			}
			String message = "Are you sure you want to delete this key?\n\n" +
				name + " (" + key.getIDShort() + ")\n";
			if (JOptionPane.showConfirmDialog(_parent, message,
					"Confirm key deletion",
					JOptionPane.YES_NO_OPTION)
					!= JOptionPane.YES_OPTION)
				return;
		}

		(new Thread() {

			public void run()
			{
				_parent.onBeginTransaction();
				try
				{
					server.removeKey(key, pin);
					JOptionPane.showMessageDialog(_parent, 
							"Key has been successfully removed",
							"Success", JOptionPane.INFORMATION_MESSAGE);
				}
				catch (GUIException e)
				{
					_parent.showRequestFailureDialog(e);
				}
				finally
				{
					// This is in finally, so the transaction is closed even when the removal
					// throws.
					_parent.onEndTransaction();
				}
			}
		}).start();
	}
}
