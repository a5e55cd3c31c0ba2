// OGrid: rows of text cells, each drawn in its column's width and alignment.
package com.torlalin.ui;

import javax.microedition.lcdui.Graphics;

public class OGrid extends OComponent {

	private final OGridInfo info;

	private OGridObjectRow[] rows = new OGridObjectRow[0];

	/**
	 * The width comes from maxWidth, not from the sum of the column widths; populating with no
	 * rows leaves the height equal to the padding.
	 */
	public OGrid(OGridInfo info) {
		this.info = info;
		width = info.maxWidth;
		populate(rows);
	}

	public void populate(OGridObjectRow[] rows) {
		this.rows = rows;
		// Padding above the first row plus one font height and one padding per row: for 3 rows, a
		// 12-pixel font and padding 2, 3 * 14 + 2 = 44.
		height = rows.length * rowHeight() + info.padding;
	}

	private int rowHeight() {
		return info.cellFont.getHeight() + info.padding;
	}

	void paint(Graphics g, boolean focused) {
		g.setColor(OUILook.TEXT_COLOR);
		g.setFont(info.cellFont);
		int padding = info.padding;
		int rowY = y + padding;
		for (int r = 0; r < rows.length; r++) {
			String[] cells = rows[r].cells;
			int cellX = x;
			// Cells beyond the configured columns are not drawn.
			for (int c = 0; c < cells.length && c < info.columnWidths.length; c++) {
				int cellWidth = info.columnWidths[c];
				int align = info.alignments[c];
				// LEFT text starts padding pixels inside the cell, HCENTER sits at its middle and
				// RIGHT ends padding pixels before its right edge.
				int textX = cellX + padding;
				if (align == Graphics.HCENTER)
					textX = cellX + cellWidth / 2;
				else if (align == Graphics.RIGHT)
					textX = cellX + cellWidth - padding;
				// A cell never set with addCell stays blank but still takes its column's width.
				if (cells[c] != null)
					g.drawString(cells[c], textX, rowY, align | Graphics.TOP);
				cellX += cellWidth;
			}
			rowY += rowHeight();
		}
	}

}
