/*
 * Lists the designated revokers of a key in a single-selection table of short key ID and primary
 * user ID name. updateView empties the table and refills it from the key's revoker IDs, looking up
 * each one on the server given with the key.
 */
package com.zenrivio.ebs.gui;

import java.awt.GridLayout;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

public class PanelKeyRevokers
	extends JPanel
	implements IKeyPanel
{
	private JTable _table;
	private UneditableTableModel _tableModel = new UneditableTableModel();

	private static final String[] COLUMN_HEADERS =
	{
		"Key ID",
		"Primary User ID name"
	};
	
	public PanelKeyRevokers()
	{
		_table = new JCustomTable(_tableModel);
		_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_tableModel.setColumnIdentifiers(COLUMN_HEADERS);

		JScrollPane scroll = new JScrollPane();
		scroll.setViewportView(_table);
		add(scroll);
				
		setLayout(new GridLayout(1,1));
		setBorder(new EmptyBorder(2,2,2,2));
	}
	
	public void updateView(EBSKey key, ManagedServer server)
	{
		Vector v = key.getRevokers();
		
		// Rows are removed from the front until none remain, so the table holds only the current
		// key's revokers.
		while (_tableModel.getRowCount() > 0)
			_tableModel.removeRow(0);

		for (int i = 0; i < v.size(); i++)
		{
			String revokerIDShort = (String) v.get(i);
			EBSKey revoker = server.getKeyByID(revokerIDShort);
			Object[] tableVector = new Object[2];

			tableVector[0] = revokerIDShort;
			// A revoker ID that the server can't resolve is still listed, with "UNKNOWN" as its
			// name.
			tableVector[1] = (revoker != null) ? revoker.getPrimaryUserID().getName() : "UNKNOWN";

			_tableModel.addRow(tableVector);
		}
	}	
}
