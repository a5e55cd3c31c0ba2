// OAbstractScreen: full-screen canvas with a title bar (title and skin logo),
// a body painted by the subclass, and a bar with the labels of its soft keys.
package com.torlalin.ui;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import cymevel.skin.GraphicsController;

public abstract class OAbstractScreen extends Canvas {

	public static final int UP_KEY = -1;

	public static final int DOWN_KEY = -2;

	public static final int LEFT_KEY = -3;

	public static final int RIGHT_KEY = -4;

	public static final int SELECT_KEY = -5;

	public static final int LEFT_SOFT_KEY = -6;

	public static final int RIGHT_SOFT_KEY = -7;

	// addSoftKey code of a soft key run by the FIRE game action
	public static final int FIRE_SOFT_KEY = 8;

	private static final Font SOFT_KEY_FONT = OUILook.BOLD_SMALL;

	private final String title;

	private final Font titleFont;

	// Integer key code -> OSoftKey
	private final Hashtable softKeys = new Hashtable();

	/**
	 * Full-screen mode comes first, so getWidth and getHeight cover the whole display when
	 * subclasses size their bodies.
	 */
	protected OAbstractScreen(String title, Font titleFont) {
		setFullScreenMode(true);
		this.title = title;
		this.titleFont = titleFont;
	}

	/**
	 * The key's action runs when code is pressed (-6 left, -7 right soft key),
	 * or, for code 8, on the FIRE game action.
	 */
	public void addSoftKey(OSoftKey key, int code) {
		softKeys.put(new Integer(code), key);
	}

	/**
	 * 0 normal, 1 searching, 2 busy.
	 */
	public void changeLogo(int state) {
		Sprite logo = GraphicsController.logoSprite;
		if (logo != null) {
			if (state == 1)
				logo.setFrameSequence(GraphicsController.logoBluetoothSequence);
			else if (state == 2)
				logo.setFrameSequence(GraphicsController.logoBusySequence);
			else
				logo.setFrameSequence(GraphicsController.logoNormalSequence);
		}
		repaint();
	}

	public int getBodyHeight() {
		// The bottom bar is the soft key font height plus 4, like the title bar. For example, a
		// 320 high screen with a 16 pixel title font and a 14 pixel soft key font gives 320 - 20 -
		// 18 = 282.
		return getHeight() - titleHeight() - SOFT_KEY_FONT.getHeight() - 4;
	}

	/**
	 * A soft key registered for the code runs first; otherwise the body gets
	 * the key, and FIRE it leaves runs the code-8 soft key.
	 */
	public void keyPressed(int keyCode) {
		int action = gameAction(keyCode);
		// Code 8 is only a registration slot, so a raw key code of 8 never runs that soft key
		// directly.
		OSoftKey key = keyCode == FIRE_SOFT_KEY ? null : softKey(keyCode);
		// Short-circuit: the body only sees keys that no soft key took, and FIRE falls back to the
		// code-8 soft key only when the body did not use it.
		if (key == null && !bodyKeyPressed(keyCode, action)
				&& isFire(keyCode, action))
			key = softKey(FIRE_SOFT_KEY);
		if (key != null)
			key.run();
		repaint();
	}

	/**
	 * Paints the body; g is clipped to it and its origin is the body's top left.
	 */
	protected abstract void paintBody(Graphics g);

	/**
	 * Handles a key in the body; true when it was used.
	 */
	protected abstract boolean bodyKeyPressed(int keyCode, int gameAction);

	static boolean isFire(int keyCode, int gameAction) {
		return keyCode == SELECT_KEY || gameAction == FIRE;
	}

	/**
	 * -1 for up, 1 for down, 0 for any other key.
	 */
	static int verticalStep(int keyCode, int gameAction) {
		if (keyCode == UP_KEY || gameAction == UP)
			return -1;
		if (keyCode == DOWN_KEY || gameAction == DOWN)
			return 1;
		return 0;
	}

	protected void paint(Graphics g) {
		int width = getWidth();
		int height = getHeight();
		int top = titleHeight();
		int bodyHeight = getBodyHeight();

		// Clip and translate, so the subclass paints in body coordinates. Both are undone before
		// the bars are drawn over the rest of the canvas.
		g.setClip(0, top, width, bodyHeight);
		g.setColor(OUILook.BODY_COLOR);
		g.fillRect(0, top, width, bodyHeight);
		g.translate(0, top);
		paintBody(g);
		g.translate(0, -top);
		g.setClip(0, 0, width, height);

		g.setColor(OUILook.BAR_COLOR);
		g.fillRect(0, 0, width, top);
		// The bottom bar takes whatever height is left under the body.
		g.fillRect(0, top + bodyHeight, width, height - top - bodyHeight);
		if (GraphicsController.logoSprite != null)
			GraphicsController.logoSprite.paint(g);

		g.setColor(OUILook.BAR_TEXT_COLOR);
		g.setFont(titleFont);
		// A y of 2 matches the 2 pixels of padding above the title inside titleHeight.
		g.drawString(title, width / 2, 2, Graphics.HCENTER | Graphics.TOP);

		g.setFont(SOFT_KEY_FONT);
		int labelY = top + bodyHeight + 2;
		paintLabel(g, LEFT_SOFT_KEY, 2, labelY, Graphics.LEFT);
		paintLabel(g, FIRE_SOFT_KEY, width / 2, labelY, Graphics.HCENTER);
		paintLabel(g, RIGHT_SOFT_KEY, width - 2, labelY, Graphics.RIGHT);
	}

	private void paintLabel(Graphics g, int code, int x, int y, int align) {
		OSoftKey key = softKey(code);
		if (key != null)
			g.drawString(key.label, x, y, align | Graphics.TOP);
	}

	private OSoftKey softKey(int code) {
		return (OSoftKey) softKeys.get(new Integer(code));
	}

	private int titleHeight() {
		return titleFont.getHeight() + 4;
	}

	private int gameAction(int keyCode) {
		// getGameAction throws for a code that is no valid key. 0 is also what it returns for a
		// key with no game action.
		try {
			return getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

}
