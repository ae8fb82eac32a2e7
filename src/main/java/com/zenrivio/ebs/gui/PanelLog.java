/*
 * Lists the server's transaction log in a read-only, single-selection table and shows the selected
 * transaction's fields in a detail form below it. refreshTable rebuilds the rows from the server's
 * log and keeps each transaction in _entries at the same index as its row. valueChanged uses that
 * index to pick the transaction to display.
 */
package com.zenrivio.ebs.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.text.DateFormat;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

public class PanelLog extends JPanel implements ListSelectionListener {
    private ManagedServer _server;
    private JTable _table;
    private DefaultTableModel _tableModel;
    /**
     * Transactions in row order, so row i is _entries.get(i).
     */
    private Vector _entries;
    private TransactionView _transactionView;

    private static final String[] _logColumnHeaders = { "Start", "End", "User", "Operation", "Command line", "Return Code"};

    /**
     * The selection listener is added after the first refreshTable, so filling the table fires no
     * detail updates. A log that cannot be read, or is null, ends construction with
     * GUIViewException.
     */
    public PanelLog(GUIMain parent, ManagedServer server) throws GUIViewException {
        super();
        _server = server;
        _tableModel = new UneditableTableModel();
        _table = new JCustomTable(_tableModel);
        _table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane scroll = new JScrollPane();
        scroll.setViewportView(_table);
        setLayout(new BorderLayout());
        add(scroll, BorderLayout.CENTER);
        
        _transactionView = new TransactionView();
        add(_transactionView, BorderLayout.SOUTH);

        _tableModel.setColumnIdentifiers(_logColumnHeaders);
        
        refreshTable();
        _table.getSelectionModel().addListSelectionListener(this);
    }

    /**
     * Clears every row, then refills the table from the server's log. Start and end times are
     * formatted to milliseconds, and the return code is boxed as an Integer. A null log throws
     * GUIViewException wrapping GUILogUndefinedException after the rows have already been cleared.
     */
    public void refreshTable() throws GUIViewException {
        while (_tableModel.getRowCount() > 0) {
            _tableModel.removeRow(0);
        }
        
        Vector log = null;

        try { log = _server.getLog(); }
        catch (GUIException e) { throw new GUIViewException(e); }

        if (log == null) throw new GUIViewException(new GUILogUndefinedException());

        _entries = new Vector();
        int numLogEntries = log.size();
        DateFormat df = new EBSDateFormat(EBSDateFormat.FORMAT_DATE_TIME_MS);
        for (int i = 0; i < numLogEntries; i++) {
            EBSTransaction row = (EBSTransaction)log.get(i);
            Object[] data = {
                    df.format(row.getStart()),
                    df.format(row.getEnd()),
                    row.getUsername(),
                    row.getOp(),
                    row.getCmdline(),
                    new Integer(row.getRc())
            };
            _tableModel.addRow(data);
            _entries.add(row);
        }
    }

    /**
     * When no row is selected, the details keep showing the last transaction.
     */
    public void valueChanged(ListSelectionEvent e) {
        int i = _table.getSelectedRow();
        if (i != -1) {
            EBSTransaction t = (EBSTransaction)_entries.get(i);
            _transactionView.displayTransaction(t);
        }
    }

    private static class TransactionView extends JForm {
        /**
         * Static, so the last shown transaction is shared by all TransactionView instances.
         */
        private static EBSTransaction m_currentTransaction = null;

        private static final String[] m_headings = {
            "Start Time:",
            "End Time:",
            "User:",
            "Operation:",
            "Command Line:",
            "Return Code:"
        };

        /**
         * One value label per heading, at the same index.
         */
        private JLabel[] m_textFields = new JLabel[m_headings.length];

        public TransactionView() {
            super();
            
            setBorder(new EtchedBorder());
            setInsets(1,3,4,3);
            setRowGap(0);
            setColumnGap(20);
            
            Font fldFont = new Font("Helvetica", Font.PLAIN, 12);
            for (int i = 0; i < m_textFields.length; i++) {
                m_textFields[i] = new JLabel();
                m_textFields[i].setFont(fldFont);
            }
            
            JLabel caption = new JLabel(" Transaction Details", SwingConstants.LEFT);
            caption.setFont(caption.getFont().deriveFont(Font.PLAIN, 11.0f));
            caption.setForeground(new Color(224,224,224));

            if (UITheme.PaintUtilities.IsDecoratedUI()) {
                caption.setUI(new UITheme.Caption3DUI());
            }
            else {
                caption.setOpaque(true);
                caption.setBackground(Color.gray);
            }

            // Slot 0 holds the caption, and slot i pairs heading i-1 with label i-1, so six
            // headings give seven rows.
            LabelledField[] fields = new LabelledField[1 + m_headings.length];
            fields[0] = FormField(null, Strech(caption));
            for (int i = 1; i < fields.length; i++) {
                fields[i] = new LabelledField(m_headings[i - 1], m_textFields[i - 1]);
            }
            add(fields);
        }

        public void displayTransaction(EBSTransaction trans) {
            // Skips the update when the same transaction object is shown again; the comparison is
            // by reference.
            if (m_currentTransaction != trans) {
                DateFormat df = new EBSDateFormat(EBSDateFormat.FORMAT_DATE_TIME_MS);
                m_textFields[0].setText(df.format(trans.getStart()));
                m_textFields[1].setText(df.format(trans.getEnd()));
                m_textFields[2].setText(trans.getUsername());
                m_textFields[3].setText(trans.getOp());
                m_textFields[4].setText(trans.getCmdline());
                m_textFields[5].setText(String.valueOf(trans.getRc()));
                m_currentTransaction = trans;
            }
        }
    }
}
