// OTextScreen: a screen showing a text wrapped to its width; UP/DOWN scroll it.
package com.torlalin.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.torlalin.util.WordParser;

public class OTextScreen extends OAbstractScreen {

	private static final int MARGIN = 2;

	private final Font textFont;

	private final Vector lines = new Vector();

	// index of the first line shown
	private int top;

	public OTextScreen(String title, Font titleFont, String text, Font textFont) {
		super(title, titleFont);
		this.textFont = textFont;
		wrap(text, getWidth() - 2 * MARGIN);
	}

	/**
	 * The text is always read-only, which is all its callers ask for.
	 */
	public void setEditable(boolean editable) {
	}

	/**
	 * Splits the text at its "\n" breaks and wraps each part word by word.
	 */
	private void wrap(String text, int width) {
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0)
				end = text.length();
			WordParser words = new WordParser(text.substring(start, end));
			String line = "";
			for (String word = words.nextWord(); word != null; word = words
					.nextWord()) {
				if (word.length() == 0)
					continue;
				String longer = line.length() == 0 ? word : line + " " + word;
				if (line.length() > 0 && textFont.stringWidth(longer) > width) {
					lines.addElement(line);
					line = word;
				} else
					line = longer;
			}
			lines.addElement(line);
			start = end + 1;
		}
	}

	protected void paintBody(Graphics g) {
		g.setColor(OUILook.TEXT_COLOR);
		g.setFont(textFont);
		int y = MARGIN;
		for (int i = top; i < lines.size() && y < getBodyHeight(); i++) {
			g.drawString((String) lines.elementAt(i), MARGIN, y, Graphics.LEFT
					| Graphics.TOP);
			y += textFont.getHeight();
		}
	}

	protected boolean bodyKeyPressed(int keyCode, int gameAction) {
		int step = verticalStep(keyCode, gameAction);
		if (step == 0)
			return false;
		int shown = (getBodyHeight() - MARGIN) / textFont.getHeight();
		int lastTop = Math.max(0, lines.size() - shown);
		top = Math.max(0, Math.min(top + step, lastTop));
		return true;
	}

}
