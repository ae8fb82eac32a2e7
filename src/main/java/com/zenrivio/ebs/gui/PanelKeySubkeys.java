package com.zenrivio.ebs.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

/**
 * View of the key's subkeys, with a button to create a new one.
 */
public class PanelKeySubkeys
	extends JPanel
	implements IKeyPanel
{
	private JTable _table;
	private UneditableTableModel _tableModel = new UneditableTableModel();

	private static final String[] COLUMN_HEADERS =
	{
		"Key ID",
		"Size",
		"Created",
		"Expires",
		"Status"
	};

	public PanelKeySubkeys(GUIMain main)
	{
		_table = new JCustomTable(_tableModel);
		_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_tableModel.setColumnIdentifiers(COLUMN_HEADERS);

		JScrollPane scroll = new JScrollPane();
		scroll.setViewportView(_table);

		// The action works on the main window's selected key, which is the key shown here.
		JButton buttonSubkeyGen = new JButton(main._actionSubkeyGen);
		buttonSubkeyGen.setText("New Subkey...");
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		buttons.add(buttonSubkeyGen);

		setLayout(new BorderLayout(0, 2));
		add(scroll, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		setBorder(new EmptyBorder(2,2,2,2));
	}

	/**
	 * Rebuilds the table from scratch, one row per subkey.
	 */
	public void updateView(EBSKey key, ManagedServer server)
	{
		DateFormat df = new EBSDateFormat(EBSDateFormat.FORMAT_DATE);
		Vector v = key.getSubKeys();

		// Removes every existing row first, so rows from the previously shown key do not remain.
		while (_tableModel.getRowCount() > 0)
			_tableModel.removeRow(0);

		for (int i = 0; i < v.size(); i++)
		{
			EBSSubKey subKey = (EBSSubKey) v.get(i);
			Date created = subKey.getCreationDate();
			Date expires = subKey.getExpiryDate();
			Object[] tableVector = new Object[5];

			// Revoked and expired are joined with ", "; a subkey with neither shows nothing.
			String status = subKey.isRevoked() ? "Revoked" : "";
			if (subKey.isExpired())
				status += (status.length() > 0 ? ", " : "") + "Expired";

			tableVector[0] = subKey.getID();
			tableVector[1] = String.valueOf(subKey.getSize());
			tableVector[2] = (created != null) ? df.format(created) : "";
			tableVector[3] = (expires != null) ? df.format(expires) : "Never";
			tableVector[4] = status;

			_tableModel.addRow(tableVector);
		}
	}
}
