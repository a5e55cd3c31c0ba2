/*
 * Builds the top MFC Configuration menu and handles its commands. The constructor picks the
 * entries from Connect2Car.isLbs: either a SYSTEM STATUS entry with the STATUS and EXIT APP
 * commands, or an About MFC Module entry. showMenu draws the menu and then takes over as listener.
 * Commands it does not handle go on to the main element, which does Back, help and selection.
 */
package cymevel.mfcconfig;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import cymevel.Connect2Car;
import cymevel.LogScreen;
import cymevel.MainScreen;
import cymevel.WaitingThread;
import cymevel.pattern.menu.MenuElement;
import cymevel.pattern.menu.MenuList;

public class SettingsMenu implements CommandListener {

	private static final Command CMD_VIEWLOG =
		new Command("VIEW LOG", Command.SCREEN, 2);
	
	private static final Command CMD_LBS_STATUS =
			new Command("STATUS", Command.SCREEN, 0);
	
	private static final Command CMD_EXIT = 
			new Command("EXIT APP", Command.SCREEN, 4);

	public MenuList menuList = null;
	MenuElement main;

	/**
	 * Set by each constructor call, so it refers to the most recently built menu.
	 */
	static SettingsMenu instance;
	
	public SettingsMenu(Display mDisplay,Displayable previous) {
		instance = this;
		menuList = new MenuList(mDisplay,previous);
		menuList.helpFile = "main_mfcconfig.txt";

		main = new MenuElement("MFC Configuration");
		
		if(Connect2Car.isLbs) {
			main.addChild(new MenuElement("SYSTEM STATUS"), MainScreen.lbsScreen);
			
			menuList.addCommand(CMD_LBS_STATUS);
			
			menuList.addCommand(CMD_EXIT);
		} else {
    		main.addChild(new MenuElement("About MFC Module"), new AboutUi(menuList,main));

	}
    }
	
	public void showMenu() {
		menuList.showMenu(main);
		// Must follow showMenu, which sets the main element as listener; calling it first would be
		// overwritten.
		menuList.setCommandListener(this);
	}
	
	/**
	 * Called when action should be handled
	 */
	public void commandAction(Command command, Displayable displayable) {

		if (command.equals(CMD_VIEWLOG)) {
			WaitingThread waiting = new WaitingThread(menuList);
			waiting.showWait("Retrieving Logs");
			LogScreen.viewLog(menuList);
			waiting.doneWaiting();
	} else if (command.equals(CMD_LBS_STATUS)) {
		Connect2Car.setDisplay(MainScreen.lbsScreen);
	} else if (command.equals(CMD_EXIT)) {
		Connect2Car.instance.quitApp();
	} else {
		main.commandAction(command, displayable);
    }

	}
}
