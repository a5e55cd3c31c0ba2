// OScrollList: a scrolling list of strings with one selected entry; FIRE on
// it runs the action of selectKey.
package com.torlalin.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class OScrollList extends OComponent {

	/**
	 * FIRE on the focused list runs this key's action, set by the caller through setAction.
	 */
	public OSoftKey selectKey = new OSoftKey("SELECT");

	private final Font selectedFont;

	private final Font unselectedFont;

	/**
	 * Two pixels taller than the larger font, so either font fits; text is drawn one pixel below
	 * the top of its row.
	 */
	private final int rowHeight;

	private String[] items = new String[0];

	private int selected;

	// index of the first entry shown
	private int top;

	/**
	 * The size is given by the caller, not measured from the items.
	 */
	public OScrollList(int width, int height, Font selectedFont,
			Font unselectedFont) {
		this.width = width;
		this.height = height;
		this.selectedFont = selectedFont;
		this.unselectedFont = unselectedFont;
		rowHeight = Math.max(selectedFont.getHeight(), unselectedFont
				.getHeight()) + 2;
	}

	public void populate(String[] items) {
		this.items = items;
		// Keeps the old index when it still fits. An empty list makes the upper bound -1, so the
		// selection becomes 0 even though no entry exists.
		selected = Math.max(0, Math.min(selected, items.length - 1));
	}

	public int getSelectedIndex() {
		return selected;
	}

	public int getListWidth() {
		return width;
	}

	boolean isFocusable() {
		return true;
	}

	/**
	 * Returns false at either end, so OCompositeScreen moves the focus to the next focusable
	 * component instead.
	 */
	boolean moveSelection(int step) {
		int next = selected + step;
		if (next < 0 || next >= items.length)
			return false;
		selected = next;
		return true;
	}

	void fire() {
		selectKey.run();
	}

	void paint(Graphics g, boolean focused) {
		// Scrolling happens here, during paint: with height 50 and rowHeight 16, 3 rows show, and
		// selecting index 5 while top is 0 sets top to 3, so rows 3 to 5 are drawn.
		int shown = Math.max(1, height / rowHeight);
		if (selected < top)
			top = selected;
		else if (selected >= top + shown)
			top = selected - shown + 1;

		for (int i = top; i < items.length && i < top + shown; i++) {
			int rowY = y + (i - top) * rowHeight;
			// Only a focused list highlights its selection; otherwise the selected row differs
			// only by its font.
			if (i == selected && focused) {
				g.setColor(OUILook.SELECTED_COLOR);
				g.fillRect(x, rowY, width, rowHeight);
				g.setColor(OUILook.SELECTED_TEXT_COLOR);
			} else
				g.setColor(OUILook.TEXT_COLOR);
			g.setFont(i == selected ? selectedFont : unselectedFont);
			g.drawString(items[i], x + 2, rowY + 1, Graphics.LEFT
					| Graphics.TOP);
		}
	}

}
