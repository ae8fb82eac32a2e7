/*
 * JTable that applies one shared look from every constructor through Init: a white grid, a light
 * grey background, rows two pixels taller than the default, bold left-aligned headers, and cells
 * padded by an empty border.
 */
package com.zenrivio.ebs.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class JCustomTable extends JTable
{
    /**
     * Always 0x0, so the table asks for no viewport size of its own and the scroll pane's layout
     * decides it.
     */
    private Dimension				m_PreferredSize;

    public JCustomTable ()
    {
        super();
        Init();
    }

    public JCustomTable (int numRows, int numColumns)
    {
        super(numRows, numColumns);
        Init();
    }

    public JCustomTable (final TableModel dm)
    {
        super(dm);
        Init();
    }

    public JCustomTable (final Object[][] rowData, final Object[] columnNames)
    {
        super(rowData, columnNames);
        Init();
    }

    public JCustomTable (final Vector rowData, final Vector columnNames)
    {
        super(rowData, columnNames);
        Init();
    }

    public JCustomTable (TableModel dm, TableColumnModel cm)
    {
        super(dm, cm);
        Init();
    }

    public JCustomTable (TableModel dm, TableColumnModel cm,
    					  ListSelectionModel sm)
    {
        super(dm, cm, sm);
        Init();
    }

    private void Init ()
    {
        m_PreferredSize = new Dimension(0,0);
        setGridColor(Color.WHITE);
        setRowHeight(getRowHeight() + 2);
        setBackground(new Color ( 204,204,204 ));

        ((DefaultTableCellRenderer)getTableHeader().getDefaultRenderer()).setHorizontalAlignment (SwingConstants.LEFT);
		getTableHeader().setFont(getTableHeader().getFont().deriveFont(Font.BOLD));
        // A renderer for Object covers every column that has no more specific renderer.
        setDefaultRenderer(Object.class, new DefaultTableCellRenderer(){
            // One border instance, created once, is shared by every cell this renderer paints.
            Border border;

            {
            	// Adds three pixels of padding on the left and one pixel on each other side.
            	border = new EmptyBorder(1, 3, 1, 1);
            }

            public Component getTableCellRendererComponent (JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
            {
                // The base class sets the text, colours and its own border first; the border set
                // next replaces it, including the focus border.
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                setBorder(border);
                return this;
            }
        });
    }

    public Dimension getPreferredScrollableViewportSize ()
    {
        return m_PreferredSize;
    }
}
