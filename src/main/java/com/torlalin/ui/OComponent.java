// OComponent: base of the components an OCompositeScreen lays out and paints.
package com.torlalin.ui;

import javax.microedition.lcdui.Graphics;

public abstract class OComponent {

	// the screen it was added to, and where (set by OCompositeScreen.add)
	OAbstractScreen screen;

	int column, row, span;

	// position in the body and size (size set by the subclass)
	int x, y, width, height;

	abstract void paint(Graphics g, boolean focused);

	boolean isFocusable() {
		return false;
	}

	/**
	 * Moves an inner selection by step (-1 up, 1 down); false when it cannot.
	 */
	boolean moveSelection(int step) {
		return false;
	}

	/**
	 * Runs the component's action (FIRE while it has the focus).
	 */
	void fire() {
	}

}
