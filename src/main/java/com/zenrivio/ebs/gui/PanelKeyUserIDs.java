package com.zenrivio.ebs.gui;

import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * View of the key's user IDs. The selected row becomes the main window's selected user ID, and a
 * context menu offers adding and removing user IDs.
 */
public class PanelKeyUserIDs
	extends JPanel
	implements IKeyPanel, ListSelectionListener
{
	private GUIMain _main;
	private ManagedServer _server;
	private EBSKey _key;
	private Vector _entries = new Vector();
	private boolean _isUpdating = false;
	private JTable _table;
	private UneditableTableModel _tableModel = new UneditableTableModel();

	private static final String[] COLUMN_HEADERS =
	{
		"User ID",
		"Primary",
		"Signatures"
	};

	public PanelKeyUserIDs(GUIMain main)
	{
		_main = main;
		_table = new JCustomTable(_tableModel);
		_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_tableModel.setColumnIdentifiers(COLUMN_HEADERS);
		_table.getSelectionModel().addListSelectionListener(this);

		JScrollPane scroll = new JScrollPane();
		scroll.setViewportView(_table);
		add(scroll);

		// The scroll pane gets the listener too, so the menu also opens below the last row.
		UserIDsMouseListener mouseListener = new UserIDsMouseListener(this);
		_table.addMouseListener(mouseListener);
		scroll.addMouseListener(mouseListener);

		// A 1x1 grid makes the scroll pane fill the whole panel.
		setLayout(new GridLayout(1,1));
		setBorder(new EmptyBorder(2,2,2,2));
	}

	/**
	 * Rebuilds the table from scratch, one row per user ID, in the key's order.
	 */
	public void updateView(EBSKey key, ManagedServer server)
	{
		_server = server;
		_key = key;

		// Rows removed here are not the user's choice, and this panel may be hidden, so the
		// selection events they cause must not reach the main window.
		_isUpdating = true;

		// Removes every existing row first, so rows from the previously shown key do not remain.
		while (_tableModel.getRowCount() > 0)
			_tableModel.removeRow(0);

		// Row i and _entries index i always refer to the same user ID.
		_entries = key.getUserIDs();

		for (int i = 0; i < _entries.size(); i++)
		{
			EBSUserID userid = (EBSUserID) _entries.get(i);
			Object[] tableVector = new Object[3];

			tableVector[0] = userid.getName();
			tableVector[1] = userid.isPrimary() ? "Yes" : "No";
			tableVector[2] = String.valueOf(userid.getSigs().size());

			_tableModel.addRow(tableVector);
		}

		_isUpdating = false;
	}

	public void valueChanged(ListSelectionEvent e)
	{
		if (!_isUpdating && !e.getValueIsAdjusting())
			publishSelection();
	}

	/**
	 * Tells the main window which user ID is selected (null for none), so the user ID actions
	 * work on it.
	 */
	private void publishSelection()
	{
		int i = _table.getSelectedRow();
		EBSUserID userid = (i != -1) ? (EBSUserID) _entries.get(i) : null;

		_main.setSelection(_server, _key, userid);
	}

	private static class UserIDsMouseListener extends ContextMenuMouseAdapter
	{
		private final PanelKeyUserIDs _panel;

		private UserIDsMouseListener(PanelKeyUserIDs panel)
		{
			super();
			_panel = panel;
		}

		/**
		 * A right press selects the row under the pointer, or clears the selection outside the
		 * rows, before the menu opens.
		 */
		public void mousePressed(MouseEvent e)
		{
			if (SwingUtilities.isRightMouseButton(e))
			{
				int index = (e.getComponent() == _panel._table) ? _panel._table.rowAtPoint(e.getPoint()) : -1;

				if (index != -1)
					_panel._table.setRowSelectionInterval(index, index);
				else
					_panel._table.clearSelection();
			}
			super.mousePressed(e);
		}

		protected void showContextMenu(MouseEvent e)
		{
			// No key is shown yet, as in PanelKeys' empty card.
			if (_panel._key == null)
				return;

			// Published again, because the main window resets the user ID whenever the tree
			// selection changes, while the row stays selected here.
			_panel.publishSelection();

			JPopupMenu menu = new JPopupMenu();
			menu.add(_panel._main._actionKeyEditAddUserID);
			if (_panel._table.getSelectedRow() != -1)
				menu.add(_panel._main._actionKeyEditRemoveUserID);

			Point p = TranslateEvent(e, _panel);
			menu.show(_panel, p.x, p.y);
		}
	}
}
