// OGridObjectRow: the texts of one row of an OGrid, one per column.
package com.torlalin.ui;

public class OGridObjectRow {

	final String[] cells;

	public OGridObjectRow(int columns) {
		cells = new String[columns];
	}

	public void addCell(int column, String text) {
		cells[column] = text;
	}

	public void addCell(int column, int value) {
		cells[column] = String.valueOf(value);
	}

}
