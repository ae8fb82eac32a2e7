/*
 * Table model whose cells can never be edited, whatever the row or column.
 */
package com.zenrivio.ebs.gui;

import javax.swing.table.DefaultTableModel;

public class UneditableTableModel extends DefaultTableModel {
    public boolean isCellEditable(int rowIndex, int columnIndex) { return false; }
}
