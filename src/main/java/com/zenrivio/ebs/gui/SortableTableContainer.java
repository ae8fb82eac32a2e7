/*
 * Callback a SortableTableHeader invokes to sort the given table by a column and direction.
 */
package com.zenrivio.ebs.gui;

import javax.swing.JTable;

interface SortableTableContainer {
    public void SortTable(JTable tableToSort, int nColumn, boolean bAscending);
}
