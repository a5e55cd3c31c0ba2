// OGridInfo: how an OGrid draws its cells: column widths and alignments,
// padding, total width and cell font.
package com.torlalin.ui;

import javax.microedition.lcdui.Font;

public class OGridInfo {

	final int padding;

	final int[] alignments;

	final int[] columnWidths;

	final int maxWidth;

	final Font cellFont;

	/**
	 * alignments are Graphics anchors (LEFT, HCENTER, RIGHT). The grid draws
	 * its cells in unselectedFont; rows, columns, headers, labelFont and
	 * selectedFont are not used (a grid has no header line and no selection).
	 */
	public OGridInfo(int padding, int rows, int columns, String[] headers,
			int[] alignments, int[] columnWidths, int maxWidth, Font labelFont,
			Font selectedFont, Font unselectedFont) {
		this.padding = padding;
		this.alignments = alignments;
		this.columnWidths = columnWidths;
		this.maxWidth = maxWidth;
		this.cellFont = unselectedFont;
	}

}
