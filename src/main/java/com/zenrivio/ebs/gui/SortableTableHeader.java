/*
 * Table header that tracks one sort column and draws an arrow on it. Each view column has a Column
 * record holding its sort order and whether a press is pending. A press inside a column arms it. A
 * release in the same column flips that column's order, clears every other column's order and
 * calls the container's SortTable with the column index and direction. The header renderer reads
 * the Column of the cell it is drawing to paint the pressed background and the arrow.
 */
package com.zenrivio.ebs.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

class SortableTableHeader extends JTableHeader {
    private SortableTableContainer m_Container;

    /**
     * comparatorIndex must be a valid column index, and that column starts marked ascending.
     * Reordering is turned off because both m_columns and the container track columns by view
     * index.
     */
    SortableTableHeader(SortableTableContainer container, TableColumnModel model, int comparatorIndex) {
        super(model);

        m_Container = container;
        
        m_columns = new Column[model.getColumnCount()];
        for (int i = 0; i < m_columns.length; i++) m_columns[i] = new Column();

        m_columns[comparatorIndex].m_sortOrder = Column.SO_ASCENDING;

        setFont(getFont().deriveFont(Font.BOLD));
        setReorderingAllowed(false);
        addMouseListener(new HeaderMouseListener(this));
    }

    protected TableCellRenderer createDefaultRenderer() {
        return new DefaultTableCellRenderer() {
            {
                setHorizontalAlignment(LEFT);
                m_currentColumn = null;
            }

            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                if (table != null) {
                    JTableHeader header = table.getTableHeader();
                    if (header != null) {
                        setForeground(header.getForeground());
                        setBackground(header.getBackground());
                        setFont(header.getFont());
                    }
                    if (m_columns != null) {
                        // paint reads this field, the Column of the cell most recently passed to
                        // this renderer.
                        m_currentColumn = m_columns[column];
                    }
                }
                
                setText(value == null ? "" : value.toString());
                // m_cellMargin adds 18 pixels on the right so the arrow does not cover the title.
                setBorder(new CompoundBorder(
                    UIManager.getBorder("TableHeader.cellBorder"),
                    m_cellMargin
                ));
                return this;
            }

            Column m_currentColumn;
            // The arrow sits in the right-hand margin. For a 100 by 18 cell, ascending draws a
            // triangle with corners at (84,7), (94,7) and (89,12), pointing down; descending uses
            // (83,11), (95,11) and (89,5), pointing up.
            public void paint(Graphics g) {
                Dimension size = getSize();
                // A pending press fills the whole cell with the background colour before the
                // normal paint.
                if (m_currentColumn != null && m_currentColumn.m_bIsPressed) {
                    Color origColor = g.getColor();
                    g.setColor(getBackground());
                    g.fillRect(0, 0, size.width, size.height);
                    g.setColor(origColor);
                }

                super.paint(g);

                if (m_currentColumn != null) {
                    if (m_currentColumn.m_sortOrder == Column.SO_ASCENDING) {
                        Polygon triangle = new Polygon();
                        triangle.addPoint(size.width - 2 * (size.height / 3) - 5 + 1, size.height / 3 + 1);
                        triangle.addPoint(size.width - 5 - 1, size.height / 3 + 1);
                        triangle.addPoint(size.width - size.height / 3 - 5, 2 * (size.height / 3));
                        g.fillPolygon(triangle);
                    }
                    else if (m_currentColumn.m_sortOrder == Column.SO_DESCENDING) {
                        Polygon triangle = new Polygon();
                        triangle.addPoint(size.width - 2 * (size.height / 3) - 5, 2 * (size.height / 3) - 1);
                        triangle.addPoint(size.width - 5, 2 * (size.height / 3) - 1);
                        triangle.addPoint(size.width - size.height / 3 - 5, size.height / 3 - 1);
                        g.fillPolygon(triangle);
                    }
                }
            }
        };
    }


    class Column {
        static final int SO_NONE = 0;
        static final int SO_ASCENDING = 1;
        static final int SO_DESCENDING = 2;
        
        int m_sortOrder = SO_NONE;
        boolean m_bIsPressed = false;
    }
    /**
     * One record per view column, sized from the column model at construction.
     */
    Column[] m_columns = null;
    static Border m_cellMargin = new EmptyBorder(0, 1, 0, 18);
    
    private static class HeaderMouseListener extends MouseAdapter {
        private final SortableTableHeader header;
        
        private HeaderMouseListener(SortableTableHeader header) {
            super();
            this.header = header;
        }
        
        public void mousePressed(MouseEvent e) {
            Point p = e.getPoint();
            int columnIndex = header.columnAtPoint(p);
            Rectangle oRect = header.getHeaderRect(columnIndex);
            // Presses within 3 pixels of either column edge are ignored, so pressing on an edge
            // does not arm a sort.
            if (p.x > oRect.x + 3 && p.x < oRect.x + oRect.width - 3) {
                SortableTableHeader.Column column = header.m_columns[columnIndex];
                column.m_bIsPressed = true; 
                header.repaint(header.getHeaderRect(columnIndex));
            }
        }

        /**
         * Sorts only when the release falls on the same column the press armed. For example,
         * pressing on column 2 and releasing over column 4 finds column 4 unarmed, so the else
         * branch disarms and repaints every column and no sort happens.
         */
        public void mouseReleased(MouseEvent e) {
            Point p = e.getPoint();
            int nColumn = header.columnAtPoint(p);
            // A release beside the columns lands on none.
            SortableTableHeader.Column column = (nColumn != -1) ? header.m_columns[nColumn] : null;
            if (column != null && column.m_bIsPressed) {
                column.m_bIsPressed = false;

                // nPreviousColumn ends as the other column that held a sort order, so its arrow
                // can be repainted away; it stays nColumn when the same column is clicked again.
                int nPreviousColumn = nColumn;
                for (int i = 0; i < header.m_columns.length; i++) {
                    int nSortOrder = SortableTableHeader.Column.SO_NONE;
                    if (i == nColumn) {
                        // An unsorted column becomes ascending, and a sorted one toggles between
                        // ascending and descending.
                        if (column.m_sortOrder == SortableTableHeader.Column.SO_NONE) {
                            nSortOrder = SortableTableHeader.Column.SO_ASCENDING;
                        }
                        else {
                            nSortOrder = column.m_sortOrder == SortableTableHeader.Column.SO_ASCENDING ? 
                                         SortableTableHeader.Column.SO_DESCENDING : SortableTableHeader.Column.SO_ASCENDING;
                        }
                    }
                    else if (header.m_columns[i].m_sortOrder != SortableTableHeader.Column.SO_NONE) {
                        nPreviousColumn = i;
                    }
                    header.m_columns[i].m_sortOrder = nSortOrder;
                }

                if (nPreviousColumn != nColumn) {
                    header.repaint(header.getHeaderRect(nPreviousColumn));
                }
                header.repaint(header.getHeaderRect(nColumn));
                // The direction passed on is read after the loop, so it reflects the new order.
                header.m_Container.SortTable(header.getTable(), nColumn, column.m_sortOrder == SortableTableHeader.Column.SO_ASCENDING);
            }
            else {
                for (int i = 0; i < header.m_columns.length; i++) {
                    if (header.m_columns[i].m_bIsPressed) {
                        ;
                    }
                    header.m_columns[i].m_bIsPressed = false;
                    header.repaint(header.getHeaderRect(i));
                }
            }
        }
    }
}
