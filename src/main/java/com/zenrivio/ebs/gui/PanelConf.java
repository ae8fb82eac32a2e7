package com.zenrivio.ebs.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * NOTE: This class is to be used only as a subpanel of GUIMain. It is not
 * intended to be a stand-alone class for the GUI. When in situation to create
 * an object of this class, it is required to pass it the 'owning object'; that
 * is, the instance of GUIMain that will be shown.
 */
public class PanelConf extends BasePanel implements ManagedServerListener {

	// Owner
	GUIMain _owner;

	// Current modifyable configuration
	EBSConf _conf;

	// Tabbed pane
	private JTabbedPane _tabbedPane;

	// Bottom panel and buttons
	private JPanel _bottomPanel;
	private JButton _buttonApply;
	private JButton _buttonRestore;

	// Tab panels
	private AbstractPanelConf _panelConfAliases;
	private AbstractPanelConf _panelConfAuthentication;
	private AbstractPanelConf _panelConfADK;
	private AbstractPanelConf _panelConfCertificates;
	private AbstractPanelConf _panelConfDisplay;
	private AbstractPanelConf _panelConfEncDec;
	private AbstractPanelConf _panelConfFiles;
	private AbstractPanelConf _panelConfFTP;
	private AbstractPanelConf _panelConfHardware;
	private AbstractPanelConf _panelConfKeyManagement;
	private AbstractPanelConf _panelConfKeyServer;
	private AbstractPanelConf _panelConfSignatures;
	private AbstractPanelConf _panelConfSMTP;
	private AbstractPanelConf _panelConfOther;

	ManagedServer _server;

	private boolean _isDirty;

	/**
	 * Throws GUIViewException when the server's active configuration cannot be read.
	 */
	public PanelConf(GUIMain owner, ManagedServer server)
			throws GUIViewException {
		super();

		this._server = server;
		this._owner = owner;
		this._isDirty = false;

		try {
			// The tabs edit this copy, and nothing reaches the server until Apply sends the whole
			// object through setConfiguration.
			this._conf = (EBSConf) server.getActiveConfiguration().clone();
		} catch (GUIException ex) {
			throw new GUIViewException(ex);
		}

		// Initialize tab panels
		_panelConfAliases = new PanelConfAliases(this, this._owner);
		_panelConfADK = new PanelConfADK(this, server);
		_panelConfAuthentication = new PanelConfAuthentication(this);
		_panelConfCertificates = new PanelConfCertificates(this, server);
		_panelConfDisplay = new PanelConfDisplay(this);
		_panelConfEncDec = new PanelConfEncDec(this, server);
		_panelConfFiles = new PanelConfFiles(this, server);
		_panelConfFTP = new PanelConfFTP(this);
		_panelConfHardware = new PanelConfHardware(this, server);
		_panelConfKeyManagement = new PanelConfKeyOp(this, server);
		_panelConfKeyServer = new PanelConfKeyServer(this);
		_panelConfSignatures = new PanelConfSignatures(this);
		_panelConfSMTP = new PanelConfSMTP(this, server);
		_panelConfOther = new PanelConfOther(this);

		// Set tabbed pane and add panels in there
		this._tabbedPane = new JTabbedPane();
		this._tabbedPane.addTab("Aliases", this._panelConfAliases);
		this._tabbedPane.addTab("ADK", this._panelConfADK);
		this._tabbedPane.addTab("Authentication", this._panelConfAuthentication);
		this._tabbedPane.addTab("Certificates", this._panelConfCertificates);
		this._tabbedPane.addTab("User Interaction", this._panelConfDisplay);
		this._tabbedPane.addTab("Encryption/Decryption", this._panelConfEncDec);
		this._tabbedPane.addTab("Files", this._panelConfFiles);
		this._tabbedPane.addTab("FTP", this._panelConfFTP);
		this._tabbedPane.addTab("Hardware", this._panelConfHardware);
		this._tabbedPane.addTab("Signatures", this._panelConfSignatures);
		this._tabbedPane.addTab("Key management", this._panelConfKeyManagement);
		this._tabbedPane.addTab("Key Server", this._panelConfKeyServer);
		this._tabbedPane.addTab("SMTP", this._panelConfSMTP);
		this._tabbedPane.addTab("Other", this._panelConfOther);

		// Open default tab
		this._tabbedPane.setSelectedComponent(_panelConfFiles);

		// Create bottom panel and buttons
		this._bottomPanel = new JPanel();
		// Both actions start disabled and are enabled only through setDirty.
		this._buttonApply = new JButton(new ActionApply(this));
		this._buttonRestore = new JButton(new ActionRestore(this));

		// Set layout
		this.setLayout(new BorderLayout());
		this.add(_tabbedPane, BorderLayout.CENTER);
		this.add(_bottomPanel, BorderLayout.SOUTH);

		// Initialize bottom panel
		this._bottomPanel.setLayout(new FlowLayout());
		this._bottomPanel.setBackground(new Color(202, 209, 186));

		// Add buttons to bottom panel
		this._bottomPanel.add(_buttonApply);
		this._bottomPanel.add(_buttonRestore);
	}

	EBSConf getConfiguration() {
		return _conf;
	}

	/**
	 * Implementation of ManagedServerListener.
	 */
	public void connected() {
	}

	/**
	 * Implementation of ManagedServerListener.
	 */
	public void disconnected() {
	}

	/**
	 * Implementation of ManagedServerListener
	 */
	public void keysChanged(EBSKeyContainer keyContainer) {
		// rebuild every tab whose UI has already been created
		for (int i = 0; _tabbedPane.getTabCount() > i; i++) {
			// Every tab component must be an AbstractPanelConf, or this cast fails.
			AbstractPanelConf abstractPanelConf =
					(AbstractPanelConf) _tabbedPane.getComponent(i);
			if (abstractPanelConf.HasUI()) {
				// Edits not yet applied go to the local copy first, so the rebuilt fields show them
				// again instead of the values loaded before.
				abstractPanelConf.saveConf(_conf);
				// Old components are removed first so that CreateUI does not add a second set of
				// fields beside the old ones.
				abstractPanelConf.removeAll();
				try {
					abstractPanelConf.CreateUI();
				} catch (GUIException ex) {
					// A failed rebuild is only printed, and the remaining tabs are still rebuilt.
					ex.fillInStackTrace().printStackTrace();
				}
			}
		}
	}

	public ManagedServer getManagedServer() {
		return _server;
	}

	/**
	 * Marks the configuration as edited, which enables Apply and Restore.
	 */
	public void setDirty() {
		setDirty(true);
	}

	private void setDirty(boolean isDirty) {
		this._isDirty = isDirty;
		refreshButtons();
	}

	/**
	 * Apply and Restore are always enabled or disabled together, following the dirty flag.
	 */
	private void refreshButtons() {
		this._buttonApply.getAction().setEnabled(this._isDirty);
		this._buttonRestore.getAction().setEnabled(this._isDirty);
	}

	public boolean isDirty() {
		return this._isDirty;
	}

	/**
	 * Action to restore original configuration settings.
	 */
	private static class ActionRestore extends AbstractAction {

		private final PanelConf panel;

		public ActionRestore(final PanelConf panel) {
			super("Restore");
			this.panel = panel;
			setEnabled(false);
		}

		public void actionPerformed(ActionEvent e) {
			String question =
					"Are you sure you want to restore the original settings?\n"
							+ "You will lose any changes made to the configuration.";

			int result =
					JOptionPane.showConfirmDialog(this.panel, question,
							"Confirmation", JOptionPane.YES_NO_OPTION);

			if (result != JOptionPane.YES_OPTION)
				return;

			try {
				// Discards all local edits by taking a fresh copy of the server's active
				// configuration.
				this.panel._conf =
						(EBSConf) this.panel._server.getActiveConfiguration()
								.clone();
			} catch (GUIException ex) {
				String errorMsg =
						"An error occured while trying to get the server's\n"
								+ "configuration:\n\n" + ex.getMessage();
				JOptionPane.showMessageDialog(this.panel, errorMsg, "Error",
						JOptionPane.ERROR_MESSAGE);
				// On failure the current edits and the dirty flag are left unchanged.
				return;
			}

			// Every tab reloads from the new copy so that its fields match it.
			int tabCount = this.panel._tabbedPane.getTabCount();
			for (int i = 0; i < tabCount; i++)
				((AbstractPanelConf) this.panel._tabbedPane.getComponent(i))
						.loadConf(this.panel._conf);

			this.panel.setDirty(false);
		}
	}

	/**
	 * Action to save current configuration settings.
	 */
	static class ActionApply extends AbstractAction {

		final PanelConf panel;

		public ActionApply(final PanelConf panel) {
			super("Apply");
			this.panel = panel;
			setEnabled(false);
		}

		public void actionPerformed(ActionEvent e) {
			int tabCount = this.panel._tabbedPane.getTabCount();
			AbstractPanelConf abstractPanel;
			JComponent erroneousField = null;

			// Validate data
			for (int i = 0; i < tabCount; i++) {
				abstractPanel =
						(AbstractPanelConf) this.panel._tabbedPane
								.getComponent(i);
				// Validation stops at the first tab that fails. In that case no tab is saved and
				// the confirmation is not shown.
				GUIException exception = null;
				try {
					abstractPanel.validateData();
				} catch (NullableControlException x) {
					exception = x;
					// Only NullableControlException names a field to focus. A
					// ConfigurationException only selects the tab.
					erroneousField = (JComponent) x.getField();
				} catch (ConfigurationException x) {
					exception = x;
				}

				if (exception != null) {
					// Switch to the tab where the bad field is
					this.panel._tabbedPane.setSelectedIndex(i);

					// Show error message
					JOptionPane.showMessageDialog(this.panel, exception
							.getLocalizedMessage(), "Error in input field",
							JOptionPane.ERROR_MESSAGE);

					// Focus at the bad field
					if (erroneousField != null) {
						erroneousField.requestFocusInWindow();
					}
					return;
				}
			}

			// Inform the user about the consequences of confirming
			int result;
			// The user is asked only after every tab has validated.
			result =
					JOptionPane
							.showConfirmDialog(
									this.panel,
									"Are you sure you would like to apply configuration changes\n"
											+ "to E-Business Server?\n\n"
											+ "The changes will be appended to the existing configuration file,\n"
											+ "and will be effective at the next time you connect to the server.",
									"Confirm changes",
									JOptionPane.YES_NO_OPTION);

			if (result != JOptionPane.YES_OPTION)
				return;

			// Update configuration object with new settings
			for (int i = 0; i < tabCount; i++) {
				abstractPanel =
						(AbstractPanelConf) this.panel._tabbedPane
								.getComponent(i);
				// Tabs write into the local copy first, and the server receives it afterwards in
				// one call.
				abstractPanel.saveConf(this.panel._conf);
			}
			this.panel.setDirty(false);

			// Start update process
			Thread thread = new Thread() {

				// Runs on its own thread so the server call does not hold up the Swing event
				// thread. onEndTransaction sits in finally, so it always pairs with
				// onBeginTransaction.
				public void run() {
					ActionApply.this.panel._owner.onBeginTransaction();
					try {
						ActionApply.this.panel._server
								.setConfiguration(ActionApply.this.panel._conf);

						String message =
								"Configuration has been saved successfully.\n";

						JOptionPane.showMessageDialog(ActionApply.this.panel._owner,
								message, "Configuration saved",
								JOptionPane.INFORMATION_MESSAGE);
					} catch (GUIException ex) {
						// Nothing was saved, so Apply and Restore stay on for another try.
						ActionApply.this.panel.setDirty();
						ActionApply.this.panel._owner.showRequestFailureDialog(ex);
						// The finally block still runs after this return, which ends the
						// transaction.
						return;
					} finally {
						ActionApply.this.panel._owner.onEndTransaction();
						ActionApply.this.panel.repaint();
					}
				}
			};
			thread.start();
		}
	}
}
