// ORadioButton: a labelled radio button; the app only constructs it.
package com.torlalin.ui;

import javax.microedition.lcdui.Font;

public class ORadioButton {

	public ORadioButton(String label, Font font) {
	}

}
