/*
 * Shows every key of one managed server as a sortable, single-selection table, with a button bar
 * and a details area below it. On construction the panel fetches the server's key container,
 * builds the rows through refreshView and registers as the server's listener. From then on,
 * keysChanged rebuilds the rows whenever the server reports new keys. Clicking a column header
 * reaches SortTable, which picks that column's comparator and rebuilds. Selecting a row shows that
 * key in the card-based KeyView and reports the server and key to the parent window; _entries
 * holds the key behind each row at the same index.
 */
package com.zenrivio.ebs.gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

public class PanelKeys extends JPanel implements ManagedServerListener, ListSelectionListener, SortableTableContainer {
    private JCustomTable _table;
    private DefaultTableModel _tableModel;
    private MouseListener _mouseListener;
    private ManagedServer _mServer;
    private GUIMain _parent;
    /**
     * Keys in displayed row order, so row i of the table model is _entries.get(i); refreshView
     * replaces the whole vector on every rebuild.
     */
    private Vector _entries;
    private KeyView _keyView;
    private EBSKeyContainer _keys;
    /**
     * Comparator for the next rebuild; refreshView applies it to the key container only while the
     * rows are being built.
     */
    private KeyComparator _comparator;

    /**
     * One entry per table column, in column order; the column index passed to SortTable selects
     * the comparator here. The array is static, so its comparator objects and their reverse flags
     * are shared by every PanelKeys instance.
     */
    private static final ColumnHeader[] COLUMN_HEADERS = {
        new ColumnHeader("Primary UID", new KeyComparator_UserID()),
        new ColumnHeader("Key ID", new KeyComparator_KeyID()),
        new ColumnHeader("Algorithm", new KeyComparator() {
            protected int compareKeys(EBSKey key1, EBSKey key2) {
                return key1.getAlgorithmString().compareTo(key2.getAlgorithmString());
            }
        }),
        new ColumnHeader("Type", new KeyComparator() {
            protected int compareKeys(EBSKey key1, EBSKey key2) {
                return key1.getTypeString().compareTo(key2.getTypeString());
            }
        }),
        new ColumnHeader("Size", new KeyComparator() {
            protected int compareKeys(EBSKey key1, EBSKey key2) {
                // By the key's size as a number first, so 768 comes before 1024.
                int order = key1.getSize() - key2.getSize();
                // Keys of equal size fall back to comparing their size strings, so they still get
                // a defined order.
                return (order != 0) ? order : PanelKey.getSizeString(key1).compareTo(PanelKey.getSizeString(key2));
            }
        }),
        new ColumnHeader("Trust", new KeyComparator_Trust()),
        new ColumnHeader("Validity", new KeyComparator_Validity()),
        new ColumnHeader("Status", new KeyComparator_Expiration())
    };
    
    /**
     * Throws GUIViewException when the server cannot supply its keys. The selection and server
     * listeners are registered last, after the first rebuild, so no selection or key event reaches
     * the panel before the table and _entries are filled.
     */
    public PanelKeys(ManagedServer mServer, GUIMain parent) throws GUIViewException {
        super();
        _parent = parent;
        _mServer = mServer;
        _tableModel = new UneditableTableModel();
        _mouseListener = new KeysPanelMouseListener(this);
        
        _keyView = new KeyView(mServer);
        
        // Preparing the table
        _table = new JCustomTable(_tableModel);
        _table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _table.addMouseListener(_mouseListener);
        JScrollPane scroll = new JScrollPane();
        scroll.setViewportView(_table);
        
        setLayout(new BorderLayout());
        add(scroll, BorderLayout.CENTER);

        // Preparing the key properties panel and the button bar
        JPanel keyTitle = new JPanel(new BorderLayout());
        JLabel title = new JLabel("Key Properties");
        title.setFont(title.getFont().deriveFont(Font.BOLD, 18.0f));
        keyTitle.setBackground(new Color(202, 209, 186));
        keyTitle.setBorder(new BevelBorder(BevelBorder.LOWERED, Color.white, Color.lightGray, Color.darkGray, Color.gray));
        keyTitle.add(title, BorderLayout.NORTH);
        keyTitle.add(_keyView, BorderLayout.CENTER);
        
        JForm keyProperties = new JForm();
        keyProperties.setInsets(0,0,0,0);
        keyProperties.setRowGap(0);

        JButton buttonKeyGen = new JButton(_parent._actionKeyGen);
        buttonKeyGen.setText("New Key...");
        JButton buttonSubkeyGen = new JButton(_parent._actionSubkeyGen);
        buttonSubkeyGen.setText("New Subkey");
        JButton buttonAddUserID = new JButton(_parent._actionKeyEditAddUserID);
        buttonAddUserID.setText("Add User...");

        keyProperties.add(new JForm.LabelledField[]{
            JForm.VerticalSpace(3), 
            new JForm.LabelledField(null, 
                                JForm.ControlArray(new Component[]{
                                    JForm.Glue(),
                                    buttonKeyGen,
                                    JForm.HorizontalSpace(5),
                                    new JButton(_parent._actionKeySign),
                                    JForm.HorizontalSpace(5),
                                    new JButton(_parent._actionKeyRemove),
                                    JForm.HorizontalSpace(5),
                                    new JButton(_parent._actionKeyExport),
                                    JForm.HorizontalSpace(5),
                                    new JButton(_parent._actionKeyImport),
                                    JForm.HorizontalSpace(5),
                                    buttonSubkeyGen,
                                    JForm.HorizontalSpace(5),
                                    new JButton(_parent._actionKeyEditRevoke),
                                    JForm.HorizontalSpace(5),
                                    buttonAddUserID,
                                    JForm.Glue(),
                                })
            ),
            JForm.VerticalSpace(5), 
            JForm.FormField(null, keyTitle)
        });

        add(keyProperties, BorderLayout.SOUTH);

        
        // The ColumnHeader objects become the column identifiers, and the header shows their
        // toString, which is the title.
        _tableModel.setColumnIdentifiers(COLUMN_HEADERS);
        
        try { _keys = _mServer.getKeys(); }
        catch (GUIException e) { throw new GUIViewException(e); }
        
        // Finds the column whose comparator has the same class as the container's current
        // comparator, so the header starts with that column's arrow. When no class matches, the
        // first column, Primary UID, is marked.
        int comparatorIndex = 0;
        _comparator = _keys.getComparator();
        for (int i = 0; i < COLUMN_HEADERS.length; i++) {
            if (COLUMN_HEADERS[i].comparator.getClass().equals(_comparator.getClass())) {
                comparatorIndex = i;
                break;
            }
        }

        _table.setTableHeader(new SortableTableHeader(this, _table.getColumnModel(), comparatorIndex));
        
        // Shows the expiry status in red when the key expires within the next month
        _table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            Border border = new EmptyBorder(1, 3, 1, 1);
            Pattern pattern = Pattern.compile("Expires on (\\d{1,2}/\\d{1,2}/\\d{2})");
            public Component getTableCellRendererComponent(
                JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column) {
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                setBorder(border);
                // The renderer is reused for every cell, so the colour is reset to black before
                // each cell can set red.
                setForeground(Color.black);
                Matcher matcher = pattern.matcher(value.toString());
                if (matcher.matches()) {
                    String expires = matcher.group(1);
                    DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
                    Date expiresDate = null;
                    try { expiresDate = df.parse(expires); }
                    catch (ParseException e) { return this; }

                    if (expiresDate.after(new Date())) {
                        Calendar oneMonthCutoff = GregorianCalendar.getInstance();
                        oneMonthCutoff.add(Calendar.MONTH, 1);
                        if (oneMonthCutoff.getTime().after(expiresDate)) setForeground(Color.red);
                    }
                }
                return this;
            }
        });

        refreshView(_keys);
        
        scroll.addMouseListener(_mouseListener);
        _table.getSelectionModel().addListSelectionListener(this);
        _mServer.addListener(this);
    }

    /**
     * Called by SortableTableHeader when a header click is released. nColumn is the view column
     * index, which matches COLUMN_HEADERS because the header disables column reordering; calls for
     * any other table are ignored.
     */
    public void SortTable(JTable tableToSort, int nColumn, boolean bAscending) {
        if (tableToSort == _table) {
            _comparator = COLUMN_HEADERS[nColumn].comparator;
            _comparator.setReverse(!bAscending);
            refreshView(_keys);
        }
    }

    /**
     * Rebuilds every row from keys in the order of _comparator. The selected key is read first
     * because removing the rows clears the selection; it is found again by its long ID and
     * reselected. Each key goes into _entries before its row can be selected, because selecting
     * fires valueChanged, which reads _entries at that index. The container's own comparator is
     * put back at the end.
     */
    private void refreshView(EBSKeyContainer keys) {
        _keys = keys;
        KeyComparator oldComparator = keys.getComparator();
        keys.setComparator(_comparator);
        EBSKey selectedKey = getSelectedKey();
        while (_tableModel.getRowCount() > 0) {
            _tableModel.removeRow(0);
        }
        EBSKey[] allKeys = keys.toArray();
        
        _entries = new Vector();
        
        int size = allKeys.length;
        for (int i = 0; i < size; i++) {
            EBSKey k = allKeys[i];
            StringBuffer status = new StringBuffer(PanelKey.getStatusString(k));
            // The expiry date is shown only when none of disabled, revoked and expired applies.
            if ((status.length() == 0) && (k.getExpiryDate() != null)) {
                DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
                // This wording must stay in step with the pattern in the cell renderer, or the red
                // expiry highlight stops matching.
                status.append("Expires on " + df.format(k.getExpiryDate()));
            }
            String sizeStr = PanelKey.getSizeString(k);
            Object[] row = { 
                k.getPrimaryUserID().getName(),
                k.getIDShort(),
                k.getAlgorithmString(),
                k.getTypeString(),
                sizeStr,
                k.getTrust(),
                k.getValidity(),
                status.toString()
            };
            _tableModel.addRow(row);
            _entries.add(k);
            if ((selectedKey != null) && (k.getIDLong().equals(selectedKey.getIDLong()))) {
                _table.setRowSelectionInterval(i, i);
            }
        }
        keys.setComparator(oldComparator);
    }

    public void disconnected() {}
    public void connected() {}

    /**
     * Returns null when no row is selected, otherwise the key stored at the same index in
     * _entries.
     */
    public EBSKey getSelectedKey() {
        int i = _table.getSelectedRow();
        if (i == -1) return null;
        else return (EBSKey)_entries.get(i);
    }

    public void keysChanged(EBSKeyContainer newKeys) {
        refreshView(newKeys);
    }
    
    public ManagedServer getManagedServer() { return _mServer; }

    /**
     * A cleared selection, for example when refreshView removes the selected row, shows the "none"
     * card and passes a null key to the parent.
     */
    public void valueChanged(ListSelectionEvent e) {
        int i = _table.getSelectedRow();
        EBSKey selectedKey = null;
        if (i != -1) { selectedKey = (EBSKey)_entries.get(i); }
        _keyView.ShowKeyDetails(selectedKey);
        _parent.setSelection(_mServer, selectedKey, null);
    }

    /**
     * Mouse handling for the table and its scroll pane, supplying the key context menu.
     */
    private static class KeysPanelMouseListener extends ContextMenuMouseAdapter {
        private final PanelKeys panel;

        private KeysPanelMouseListener(PanelKeys panel) {
            super();
            this.panel = panel;
        }

        protected void showContextMenu(MouseEvent e) {
            JPopupMenu menu = new JPopupMenu();
            // No menu is shown unless the pointer is over a row.
            if (panel._table.rowAtPoint(e.getPoint()) == -1) return;
            // Key actions are added only when a row is selected, which mousePressed has just done
            // for the row under the pointer.
            if (panel._table.getSelectedRow() != -1) panel._parent.fillMenuItems(menu, panel._parent.getKeyActions());
            Point p = TranslateEvent(e, panel);
            menu.show(panel, p.x, p.y);
        }
        /**
         * Selects the row under the pointer before the base class handles the press, so a context
         * menu opened from this press acts on the pressed row.
         */
        public void mousePressed(MouseEvent e) {
            int index = panel._table.rowAtPoint(e.getPoint());
            if (index != -1) panel._table.setRowSelectionInterval(index, index);
            super.mousePressed(e);
        }
    }

    /**
     * Card stack for the details area: a "none" card holding a PanelKey with no key, plus one
     * PanelKey card for each key shown, named by the key's long ID.
     */
    private static class KeyView extends JPanel {
        private CardLayout m_layout = new CardLayout();
        /**
         * Records which key IDs already have a card; only the keys matter, and every stored value
         * is null.
         */
        private HashMap m_keyTable = new HashMap();
        /**
         * Same colour as the title panel background in PanelKeys, written in hex.
         */
        private static Color bgColour = new Color(0xca, 0xd1, 0xba);

        private ManagedServer m_server;

        public KeyView(ManagedServer server) {
            super();

            m_server = server;
            setLayout(m_layout);
            setBackground(bgColour);
            
            PanelKey panel = new PanelKey(
                GUIMain.getMainWindow(),
                m_server,
                null, 
                true
            );
            panel.setBackground(bgColour);
            add(panel, "none");
        }

        /**
         * Creates a key's card the first time that key is shown and reuses the card on later
         * selections; a null key switches to the "none" card.
         */
        public void ShowKeyDetails(EBSKey key) {
            if (key != null) {
                String strKeyID = key.getIDLong().toString();
                if (!m_keyTable.containsKey(strKeyID)) {
                    PanelKey panel = new PanelKey(
                        GUIMain.getMainWindow(),
                        m_server,
                        key, 
                        true
                    );
                    m_keyTable.put(strKeyID, null);
                    panel.setBackground(bgColour);
                    add(panel, strKeyID);
                }
                m_layout.show(this, strKeyID);
            }
            else {
                m_layout.show(this, "none");
            }
        }
    }

    /**
     * Pairs a column title with its comparator; toString supplies the header text.
     */
    private static class ColumnHeader {
        public ColumnHeader(String text, KeyComparator comp) {
            title = text;
            comparator = comp;
        }
        public String toString() { return title; }
        public String title;
        public KeyComparator comparator;
    }
}
