// OUILook: the fonts the screens choose from and the plain colours the toolkit paints with.
package com.torlalin.ui;

import javax.microedition.lcdui.Font;

public class OUILook {

	public static final Font BOLD_SMALL = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_SMALL);

	public static final Font BOLD_MEDIUM = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	public static final Font BOLD_LARGE = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_LARGE);

	public static final Font PLAIN_SMALL = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static final Font PLAIN_LARGE = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_LARGE);

	public static final Font TEXT_FONT = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	// title and soft-key bars
	static final int BAR_COLOR = 0x203040;

	static final int BAR_TEXT_COLOR = 0xFFFFFF;

	// body
	static final int BODY_COLOR = 0xF0F0F0;

	static final int TEXT_COLOR = 0x000000;

	// focused button, selected list entry
	static final int SELECTED_COLOR = 0x3070C0;

	static final int SELECTED_TEXT_COLOR = 0xFFFFFF;

}
