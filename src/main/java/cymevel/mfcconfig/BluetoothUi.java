/*
 * Builds a form listing a Bluetooth address, a device class with its range, and an editable device
 * name. The constructor fills it once through NDSInit, and no commands or listener are attached
 * here.
 */
package cymevel.mfcconfig;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import cymevel.pattern.menu.MenuElement;
import cymevel.pattern.menu.MenuList;

public class BluetoothUi extends Form {
	
	StringItem stringItemAddress =
		new StringItem("StringItem", "N/A", Item.PLAIN);

	StringItem stringItemClass =
		new StringItem("StringItem", "N/A", Item.PLAIN);

	/**
	 * Holds up to 50 characters of any input; its label is replaced in NDSInit.
	 */
	TextField textFieldName =
		new TextField("TextField", "", 50, TextField.ANY);

	public final Command BACK_COMMAND =
		new Command("Back", Command.BACK, 0);

	protected MenuElement parent = null;
	protected MenuList previous = null;

	public BluetoothUi() {
		super("");
		try {

			NDSInit();
		}
		catch (Exception e) {
		}
	}
	public void NDSInit() throws Exception {
		setTitle("MFC BLUETOOTH");

		// Items appear in append order: address, then class, then name.
		append(stringItemAddress);
		stringItemAddress.setLayout(Item.LAYOUT_DEFAULT);
		stringItemAddress.setLabel("Device Address");
		stringItemAddress.setText("0E12345678910");
		
		stringItemClass.setLabel("Device Class/Range");
		stringItemClass.setLayout(Item.LAYOUT_DEFAULT);
		// Preferred width and height are in pixels, 218 by 26.
		stringItemClass.setPreferredSize(218,26);
		stringItemClass.setText("Class 1: 300ft");
		append(stringItemClass);

		append(textFieldName);
		textFieldName.setLabel("Device Name");
	}
}
