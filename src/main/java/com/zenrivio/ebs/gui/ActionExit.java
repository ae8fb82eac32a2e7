/*
 * Menu action with mnemonic X that shuts the application down by calling shutdown on _parent.
 */
package com.zenrivio.ebs.gui;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * The Action to shutdown the app.
 * 
 */

class ActionExit extends GUIAction {
	public ActionExit() {
		super("Exit");
		putValue(Action.MNEMONIC_KEY, new Integer('X'));
	}

	public void actionPerformed(ActionEvent e) {
		_parent.shutdown();
	}

}
