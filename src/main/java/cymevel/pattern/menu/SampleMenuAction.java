package cymevel.pattern.menu;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Placeholder text box for options with nothing behind them. Back returns to the given menu.
 */
public class SampleMenuAction extends TextBox implements MDisplayable, CommandListener {

	protected MenuElement parent = null;
	protected MenuList previous = null;

	public final Command BACK_COMMAND =
			new Command("Back", Command.BACK, 0);

	public SampleMenuAction() {
		// The 60-character capacity must cover the message, or TextBox throws.
		super("Not Available", "This Option is unavailable at the Moment", 60, TextField.ANY);
		this.setCommandListener(this);
	}
	
    public SampleMenuAction(MenuList previous, MenuElement parent) {
    	// this() has already set the listener; onDisplay sets it again each time the box is shown.
    	this();
    	this.previous = previous;
    	this.parent = parent;
    }
    
    /**
     * Called anytime this Element is about to be shown on the screen, this
     * MenuListener will have set the commands upaded and set the ability for the CommandAction.
     */
    public void onDisplay(MenuElement element) {
		addCommand(BACK_COMMAND);
		setCommandListener(this);
    }

	/**
	 * Called when action should be handled.
	 */
	public void commandAction(Command command, Displayable displayable) {
		// Back does nothing when the box was built with the no-argument constructor.
		if(command.equals(BACK_COMMAND) && previous != null && parent != null) {
			if(previous instanceof MenuList)
				previous.showMenu(parent);
		}
	}
}
