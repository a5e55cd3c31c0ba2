// OSoftKey: a labelled soft key of a screen and the action it runs.
package com.torlalin.ui;

public class OSoftKey {

	final String label;

	private OCommandAction action;

	public OSoftKey(String label) {
		this.label = label;
	}

	public void setAction(OCommandAction action) {
		this.action = action;
	}

	void run() {
		if (action != null)
			action.performAction();
	}

}
