// OLabel: a line of text, centred in its width.
package com.torlalin.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class OLabel extends OComponent {

	private final String text;

	private final Font font;

	public OLabel(String text, Font font) {
		this.text = text;
		this.font = font;
		// The size is measured from the text; setWidth can widen it, and paint then centres the
		// text in the new width.
		width = font.stringWidth(text);
		height = font.getHeight();
	}

	public void setWidth(int width) {
		this.width = width;
	}

	void paint(Graphics g, boolean focused) {
		g.setColor(OUILook.TEXT_COLOR);
		g.setFont(font);
		g.drawString(text, x + width / 2, y, Graphics.HCENTER | Graphics.TOP);
	}

}
