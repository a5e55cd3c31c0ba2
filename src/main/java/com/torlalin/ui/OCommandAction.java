// OCommandAction: what a soft key, push button or list selection does.
package com.torlalin.ui;

public interface OCommandAction {

	public void performAction();

}
