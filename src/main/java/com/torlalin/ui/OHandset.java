// OHandset: holds the Display of the running MIDlet for the toolkit.
package com.torlalin.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class OHandset {

	private static Display display;

	public static void setMIDlet(MIDlet midlet) {
		display = Display.getDisplay(midlet);
	}

	/**
	 * Repaints the screen if it is the one on show.
	 */
	static void repaint(Canvas screen) {
		if (screen != null && display != null
				&& display.getCurrent() == screen)
			screen.repaint();
	}

}
