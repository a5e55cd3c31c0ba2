// OButtonGroup: a labelled group of buttons; the app only constructs it.
package com.torlalin.ui;

public class OButtonGroup {

	public OButtonGroup(OLabel label, int style) {
	}

}
