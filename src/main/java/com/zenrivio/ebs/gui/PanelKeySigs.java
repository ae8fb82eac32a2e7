/*
 * Shows every signature on each user ID of a key in a single-selection table, one row per
 * signature with signer, dates, kind and status. updateView clears the old rows, walks the key's
 * user IDs and their signatures in order, and asks the given server for each signer's key to name
 * it. Each row array must hold its values in the same order as COLUMN_HEADERS.
 */
package com.zenrivio.ebs.gui;

import java.awt.GridLayout;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

/**
 * View of the signatures on every user ID of the key.
 */
public class PanelKeySigs
	extends JPanel
	implements IKeyPanel
{
	private JTable _table;
	private UneditableTableModel _tableModel = new UneditableTableModel();

	private static final String[] COLUMN_HEADERS =
	{
		"User ID",
		"Signer Key ID",
		"Signer name",
		"Created",
		"Expires",
		"Type",
		"Status"
	};

	public PanelKeySigs()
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

	/**
	 * Rebuilds the table from scratch, one row per signature, grouped by user ID. Signer IDs not
	 * found on the server show "UNKNOWN" as the name.
	 */
	public void updateView(EBSKey key, ManagedServer server)
	{
		DateFormat df = new EBSDateFormat(EBSDateFormat.FORMAT_DATE);
		Vector userids = key.getUserIDs();

		// Removing row 0 until none are left drops every row of the key shown before.
		while (_tableModel.getRowCount() > 0)
			_tableModel.removeRow(0);

		for (int i = 0; i < userids.size(); i++)
		{
			EBSUserID userid = (EBSUserID) userids.get(i);
			Vector sigs = userid.getSigs();

			for (int j = 0; j < sigs.size(); j++)
			{
				EBSSignature sig = (EBSSignature) sigs.get(j);
				// The server must not be null whenever the key has a signature, and a null result
				// names the signer "UNKNOWN".
				EBSKey signer = server.getKeyByID(sig.getSignerID());
				Date created = sig.getCreationDate();
				Date expires = sig.getExpiryDate();
				// Seven slots, one per entry of COLUMN_HEADERS, filled in that order below.
				Object[] tableVector = new Object[7];

				// For example "Revoked, Expired, Verified".
				StringBuffer status = new StringBuffer();
				if (sig.isRevoked()) status.append("Revoked, ");
				if (sig.isExpired()) status.append("Expired, ");
				status.append(sig.isVerified() ? "Verified" : "Not verified");

				String type = (sig instanceof EBSX509Signature) ? "X.509" : "PGP";
				// The depth is added only when positive, so a depth of 2 gives "PGP, trust depth
				// 2" and a depth of 0 gives just "PGP".
				if (sig.getTrustDepth() > 0)
					type += ", trust depth " + sig.getTrustDepth();

				tableVector[0] = userid.getName();
				tableVector[1] = sig.getSignerID();
				tableVector[2] = (signer != null) ? signer.getPrimaryUserID().getName() : "UNKNOWN";
				tableVector[3] = (created != null) ? df.format(created) : "";
				// A missing creation date shows blank, while a missing expiry date shows "Never".
				tableVector[4] = (expires != null) ? df.format(expires) : "Never";
				tableVector[5] = type;
				tableVector[6] = status.toString();

				_tableModel.addRow(tableVector);
			}
		}
	}
}
