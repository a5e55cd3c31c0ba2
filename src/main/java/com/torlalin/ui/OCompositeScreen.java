// OCompositeScreen: a screen whose body holds components laid out in rows and
// columns; UP/DOWN move the focus (and inside a list its selection), FIRE runs
// the focused component's action.
package com.torlalin.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class OCompositeScreen extends OAbstractScreen {

	private static final int GAP = 4;

	private final int columns;

	private final Vector components = new Vector();

	// the focusable components, top row first (rebuilt by layout)
	private final Vector focusables = new Vector();

	private int focus;

	public OCompositeScreen(String title, Font titleFont, int columns) {
		super(title, titleFont);
		this.columns = columns;
	}

	public void add(OComponent component, int column, int row, int span) {
		component.screen = this;
		component.column = column;
		component.row = row;
		component.span = span;
		components.addElement(component);
		layout();
	}

	public void reLayoutContainer() {
		layout();
		repaint();
	}

	/**
	 * Stacks the rows that have components under each other, centres each
	 * component in its columns and cuts what reaches below the body.
	 */
	private void layout() {
		int columnWidth = getWidth() / columns;
		int bodyHeight = getBodyHeight();
		int maxRow = 0;
		for (int i = 0; i < components.size(); i++)
			maxRow = Math.max(maxRow, component(i).row);

		focusables.removeAllElements();
		int y = GAP;
		for (int row = 0; row <= maxRow; row++) {
			int rowHeight = 0;
			for (int i = 0; i < components.size(); i++) {
				OComponent c = component(i);
				if (c.row != row)
					continue;
				c.x = c.column * columnWidth
						+ (c.span * columnWidth - c.width) / 2;
				c.y = y;
				c.height = Math.min(c.height, Math.max(0, bodyHeight - y));
				rowHeight = Math.max(rowHeight, c.height);
				if (c.isFocusable())
					focusables.addElement(c);
			}
			if (rowHeight > 0)
				y += rowHeight + GAP;
		}
		focus = Math.max(0, Math.min(focus, focusables.size() - 1));
	}

	protected void paintBody(Graphics g) {
		OComponent focused = focused();
		for (int i = 0; i < components.size(); i++) {
			OComponent c = component(i);
			c.paint(g, c == focused);
		}
	}

	protected boolean bodyKeyPressed(int keyCode, int gameAction) {
		OComponent focused = focused();
		if (focused == null)
			return false;
		if (isFire(keyCode, gameAction)) {
			focused.fire();
			return true;
		}
		int step = verticalStep(keyCode, gameAction);
		if (step == 0)
			return false;
		if (!focused.moveSelection(step))
			focus = Math.max(0, Math.min(focus + step, focusables.size() - 1));
		return true;
	}

	private OComponent focused() {
		return focusables.isEmpty() ? null : (OComponent) focusables
				.elementAt(focus);
	}

	private OComponent component(int i) {
		return (OComponent) components.elementAt(i);
	}

}
