// OPushButton: a framed, focusable label whose action FIRE runs.
package com.torlalin.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class OPushButton extends OComponent {

	private final String label;

	private final Font font;

	private OCommandAction action;

	/**
	 * commandName names the command for the caller; the button does not need it.
	 */
	public OPushButton(String label, Font font, String commandName) {
		this.label = label;
		this.font = font;
		width = font.stringWidth(label) + 8;
		height = font.getHeight() + 4;
	}

	public void setAction(OCommandAction action) {
		this.action = action;
	}

	boolean isFocusable() {
		return true;
	}

	void fire() {
		if (action != null)
			action.performAction();
	}

	void paint(Graphics g, boolean focused) {
		if (focused) {
			g.setColor(OUILook.SELECTED_COLOR);
			g.fillRect(x, y, width, height);
		}
		g.setColor(OUILook.TEXT_COLOR);
		g.drawRect(x, y, width - 1, height - 1);
		g.setColor(focused ? OUILook.SELECTED_TEXT_COLOR : OUILook.TEXT_COLOR);
		g.setFont(font);
		g.drawString(label, x + width / 2, y + 2, Graphics.HCENTER
				| Graphics.TOP);
	}

}
