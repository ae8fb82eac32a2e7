/*
 * Shows the preferences dialog and, only when it ends with OK, stores the default agent port and
 * the user interface style in the parent's configuration.
 */
package com.zenrivio.ebs.gui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JOptionPane;

class ActionPreferences extends GUIAction	
{
	public ActionPreferences()
	{
		super("Preferences...");
		putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_P));
	}

	public void actionPerformed(ActionEvent event)
	{
		DialogPreferences prefs = new DialogPreferences(_parent);
		prefs.show();

		// If we hit OK, then process the changes
		if (prefs.getEndedOK())
		{
		GUIConfiguration config = _parent.getConfiguration();
			
			// Right, first step, the default agent port
			config.setAgentPort(prefs.getDefaultAgentPort());

			// Global UI style option
			Integer originalOpt = (Integer)config.GetObject("UIStyle");
			Integer newOpt = prefs.getUIStyle();
			// The agent port is written on every OK. The style is saved, and the user told it
			// applies next session, only when it differs from the stored value.
			if (!originalOpt.equals(newOpt))
			{
				config.SaveObject("UIStyle", newOpt);
				JOptionPane.showMessageDialog(_parent, 
						"User interface style changes will take effect in the next session",
						"E-Business Server Console", JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}
}
