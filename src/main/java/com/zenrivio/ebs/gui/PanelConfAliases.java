/*
 * Lists configured aliases in a two-column table and lets the user add, edit or remove them
 * through a context menu or by double-clicking a row. loadConfInternal clones the configuration's
 * alias map into _aliases; every action edits that map, and refreshTable redraws the table from
 * it. saveConfInternal copies each entry back into a configuration with setAlias. A removed alias
 * stays in the map with a null command, so the table hides it while the save still hands it to
 * setAlias.
 */
package com.zenrivio.ebs.gui;

import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/**
 * PanelConfAliases represents the Aliases tab panel.
 */
public class PanelConfAliases extends AbstractPanelConf {

	private JFrame _owningFrame;

	private JTable _table;
	private DefaultTableModel _tableModel;
	private MouseListener _mouseListener;

	/**
	 * Working alias map from name to command. It is null until loadConfInternal runs, and a null
	 * command marks a removed alias.
	 */
	private HashMap _aliases;

	/**
	 * Column order is relied on elsewhere: column 0 is read back as the alias name and column 1 as
	 * its command.
	 */
	private static final String[] _aliasesColumnHeaders = { "Alias", "Command"};

	public PanelConfAliases(final PanelConf owner, final JFrame owningFrame) {
		super(owner);
		this._owningFrame = owningFrame;
	}

	protected void CreateUIInternal() {

		this._tableModel = new UneditableTableModel();
		this._mouseListener = new AliasesTabMouseListener(this);
		this._table = new JCustomTable(this._tableModel);
		this._table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setViewportView(this._table);

		this.add(scrollPane);
		this.setLayout(new GridLayout(1, 1));
		this.setInsets(2, 2, 2, 2);

		this._tableModel.setColumnIdentifiers(_aliasesColumnHeaders);
		// The listener is added to the scroll pane too, so a right-click on the scroll pane's own
		// area, outside the table, also opens the context menu.
		this._table.addMouseListener(this._mouseListener);
		scrollPane.addMouseListener(this._mouseListener);
	}

	protected void loadConfInternal(final EBSConf conf) {
		// Cloning keeps edits out of the configuration object until saveConfInternal copies them
		// back.
		this._aliases = (HashMap) conf.getAliases().clone();
		refreshTable();
	}

	/**
	 * Only names present in _aliases are written, so aliases that are in conf but absent here are
	 * left as they are.
	 */
	protected void saveConfInternal(final EBSConf conf) {
		Set keys = this._aliases.keySet();
		for (Iterator i = keys.iterator(); i.hasNext();) {
			String key = (String) i.next();
			conf.setAlias(key, (String) this._aliases.get(key));
		}
	}

	/**
	 * Empties the model and adds one row per alias with a non-null command, in HashMap iteration
	 * order.
	 */
	private void refreshTable() {
		// Remove entries from table
		while (this._tableModel.getRowCount() > 0)
			this._tableModel.removeRow(0);

		// Add entries again
		Set keys = this._aliases.keySet();
		for (Iterator i = keys.iterator(); i.hasNext();) {
			String alias = (String) i.next();
			if (((String) this._aliases.get(alias)) != null) {
				Object[] row = new Object[] { alias,
						                          this._aliases.get(alias)};
				this._tableModel.addRow(row);
			}
		}
	}

	/**
	 * AliasesTabMouseListener implements a MouseListener to manage events related
	 * to the Aliases Tab.
	 */
	private static class AliasesTabMouseListener extends ContextMenuMouseAdapter {

		private final PanelConfAliases panel;

		private AliasesTabMouseListener(final PanelConfAliases panel) {
			super();
			this.panel = panel;
		}

		protected void showContextMenu(final MouseEvent me) {
			JPopupMenu popupMenu = new JPopupMenu();
			int row = this.panel._table.getSelectedRow();

			Object selectedObject = null;
			// Edit and Remove appear only when the pointer is over a row and a row is selected.
			// mousePressed selects the row under the pointer before passing the event on, so the
			// two normally match.
			if ((this.panel._table.rowAtPoint(me.getPoint()) != -1)
					&& (row != -1)) {

				Vector dataVector = this.panel._tableModel.getDataVector();
				// Name and command are read from the model by row index and wrapped in a new
				// EBSAlias for the actions.
				String name = (String) ((Vector) dataVector.elementAt(row))
						                   .elementAt(0);
				String command = (String) ((Vector) dataVector.elementAt(row))
						                      .elementAt(1);
				EBSAlias alias = new EBSAlias(name, command);

				// Create Edit and Remove menu items
				popupMenu.add(new JMenuItem(new AliasEdit(this.panel,
						                                          alias,
						                                          this.panel._mainConf.getManagedServer())));
				popupMenu.add(new JMenuItem(new AliasRemove(this.panel,
						                                            alias)));
				popupMenu.addSeparator();
			}
			// Create New menu item
			popupMenu.add(new JMenuItem(new AliasEdit(this.panel,
					                                          null,
					                                          this.panel._mainConf.getManagedServer())));

			Point point = TranslateEvent(me, this.panel);
			popupMenu.show(this.panel, point.x, point.y);
		}

		/**
		 * Invoked when a mouse button has been pressed on a component.
		 */
		public void mousePressed(final MouseEvent me) {
			// Selecting the pressed row first means a right-click acts on the row under the
			// pointer, not on an earlier selection.
			int row = this.panel._table.rowAtPoint(me.getPoint());
			if (row != -1) {
				this.panel._table.setRowSelectionInterval(row, row);
			}
			super.mousePressed(me);
		}

		/**
		 * Invoked when the mouse button has been clicked (pressed and released) on
		 * a component.
		 */
		public void mouseClicked(final MouseEvent me) {
			if (me.getClickCount() == 2) { // double click
				int row = this.panel._table.rowAtPoint(me.getPoint());
				if (row != -1) {
					Vector dataVector = this.panel._tableModel.getDataVector();
					String name = (String) ((Vector) dataVector.elementAt(row))
							                   .elementAt(0);
					String command = (String) ((Vector) dataVector
							                              .elementAt(row)).elementAt(1);
					EBSAlias alias = new EBSAlias(name, command);
					// AliasEdit ignores its event argument, so calling actionPerformed with null
					// runs the same edit as the menu item.
					new AliasEdit(this.panel,
							                          alias,
							                          this.panel._mainConf.getManagedServer()).actionPerformed(null);
				}
			}
			super.mouseClicked(me);
		}
	}

	/**
	 * Action to handle the "Remove" command
	 */
	private static class AliasRemove extends AbstractAction {

		private EBSAlias _alias;
		private final PanelConfAliases panel;

		public AliasRemove(final PanelConfAliases panel, final EBSAlias alias) {
			super("Remove");
			this.panel = panel;
			this._alias = alias;
		}

		public void actionPerformed(final ActionEvent e) {

			// Storing null instead of removing the key hides the row in refreshTable and still
			// passes the alias to setAlias on save.
			this.panel._aliases.put(this._alias.getAlias(), null);
			this.panel.refreshTable();
		}
	}

	/**
	 * Action to handle the "Edit"/"New" commands
	 */
	private static class AliasEdit extends AbstractAction {

		private EBSAlias _alias;
		private ManagedServer _server;
		private final PanelConfAliases panel;

		public AliasEdit(final PanelConfAliases panel, final EBSAlias alias,
				             final ManagedServer server) {
			// A null alias means a new entry, and it also picks the menu label.
			super((alias == null) ? "New..." : "Edit...");
			this.panel = panel;
			this._alias = alias;
			this._server = server;
		}

		public void actionPerformed(final ActionEvent e) {

			DialogAliasEdit dialog;
			try {
				dialog = new DialogAliasEdit(this.panel._owningFrame,
						this._alias, this._server, this.panel._aliases);
			} catch (GUIViewException ex) {
				JOptionPane.showMessageDialog(this.panel._owningFrame, ex
						.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}

			dialog.show();
			if (dialog.getEndedOK()) {
				String name = dialog.getAlias();
				String command = dialog.getCommand();
				// put overwrites an entry of the same name. If the dialog returns a different
				// name, the entry under the old name stays in the map.
				this.panel._aliases.put(name, command);

				this.panel.refreshTable();
			}
		}
	}
}
