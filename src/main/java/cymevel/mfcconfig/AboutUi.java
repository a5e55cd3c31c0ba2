/*
 * Shows an About form with a single firmware build entry and returns to its menu on Back. The menu
 * code calls onDisplay just before it puts the form on screen. onDisplay attaches the Back command
 * and this form as listener, then rebuilds the content through NDSInit. Back acts only when both
 * the MenuList and the MenuElement were given through the two-argument constructor, and it redraws
 * that parent menu.
 */
package cymevel.mfcconfig;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import cymevel.LogScreen;
import cymevel.pattern.menu.MDisplayable;
import cymevel.pattern.menu.MenuElement;
import cymevel.pattern.menu.MenuList;

public class AboutUi extends Form implements MDisplayable, CommandListener {

	StringItem firmwareBuildItem =
		new StringItem("StringItem", "N/A", Item.PLAIN);

	public final Command BACK_COMMAND =
		new Command("Back", Command.BACK, 0);

	protected MenuElement parent = null;
	protected MenuList previous = null;

    public AboutUi(MenuList previous, MenuElement parent) {
        super("About MFC Module");
        this.previous = previous;
        this.parent = parent;
    }

	/**
	 * With this constructor previous and parent stay null, so Back leads nowhere, and any
	 * exception from NDSInit is dropped.
	 */
	public AboutUi() {
		super("");
		try {

			NDSInit();
		}
		catch (Exception e) {
		}
	}
	
	public void onDisplay(MenuElement e) {
		/*
		 * Whenever this screen is about to be shown the proper commands are set up.
		 * Remember to tell the setCommandListener() for the object to use the Action commands.
		 */
		
		addCommand(BACK_COMMAND);
		setCommandListener(this);
		try {
			NDSInit();
		} catch (Exception ex) {
			LogScreen.log(LogScreen.TYPE_ERROR, "Exception when making AccOutputUi2");
		}
		
	}
	
	
	public void NDSInit() throws Exception {
		setTitle("About MFC Hardware");

		// Clearing first keeps repeated onDisplay calls from appending the item twice.
		deleteAll();
		append(firmwareBuildItem);
		firmwareBuildItem.setLabel("Firmware Build");
		firmwareBuildItem.setText("2.0");
		firmwareBuildItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_VCENTER | Item.LAYOUT_CENTER);
	}
	
	/**
	 * Called when action should be handled
	 */
	public void commandAction(Command command, Displayable displayable) {
		if(command.equals(BACK_COMMAND) && previous != null && parent != null) {
			if(previous instanceof MenuList)
				previous.showMenu(parent);
		}
	}
}
