/*
 * Renders a MenuElement as an implicit list and moves between menu levels. showMenu fills the list
 * from the element's children in order and makes that element the listener, so a selection index
 * maps straight to a child. goBack shows the parent level or, at the top, the screen given at
 * construction.
 */
package cymevel.pattern.menu;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import cymevel.Connect2Car;

public class MenuList extends List {
    
    public Display display = null;
	public final Command BACK_COMMAND =
		new Command("Back", Command.BACK, 0);
    
    public final Command helpCmd =
            new Command("HELP", Command.SCREEN, 2);

    public final Command viewLogCmd = 
	    new Command("VIEW LOG", Command.SCREEN, 3);

    /**
     * The associating previousItem that will be displayed when the back is pressed.
     */
    public Displayable previousDisplay;

    /**
     * Name of the help file shown for this menu.
     */
     public String helpFile = null;

	public MenuList(Display d,Displayable previousDisplay) {
		// IMPLICIT means that choosing an entry fires List.SELECT_COMMAND.
		super("Untitled", List.IMPLICIT);
		
		this.display = d;
        this.previousDisplay = previousDisplay;
		addCommand(BACK_COMMAND);
        addCommand(helpCmd);
        addCommand(viewLogCmd);
	}
	
	public void showMenu(MenuElement menu) {
		this.deleteAll();
        Connect2Car.setDisplay(this);

		for(int i = 0; i < menu.children.size();i++) {
			MenuElement item = (MenuElement)menu.children.elementAt(i);
			this.append(item.text,null);
		}
		
		this.setTitle(menu.text);
		this.setCommandListener(menu);
	}

    public void goBack(MenuElement theMenu){
        MenuElement theParent = theMenu.getParent();

        if(theParent==null){
            Connect2Car.setDisplay(previousDisplay);
        }else{
            showMenu(theParent);
        }
    }
	
	public Display getDisplay() {
		return display;
	}

    /**
     * Each delete shifts later entries down, so removing index 0 size() times empties the list;
     * with size 3 it deletes entry 0 three times.
     */
    public void deleteAll() {
        int end = size();

        for(int j=0; j < end; j++) {
            delete(0);
        }
    }

}
