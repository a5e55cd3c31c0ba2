/*
 * Shows a question in large bold centered text and forwards the chosen answer to an ExitListener.
 * The constructor adds no commands, so a caller must call one of the buildCommands methods; they
 * replace the command fields before adding them, which lets commandAction match the commands
 * actually shown. With the two-answer form CANCEL is never added, so onCancelAnswer is not called.
 */
package cymevel.configuration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 * Question dialog that passes the chosen answer on to an ExitListener.
 */
public class SaveDialog extends Form implements CommandListener {

	/**
	 * Displayable Commands.
	 */
	public Command YES_COMMAND = new Command("YES", Command.CANCEL, 0);

	/**
	 * Compared by commandAction against the incoming command, so it must refer to the command
	 * actually added.
	 */
	public Command NO_COMMAND = new Command("NO", Command.SCREEN, 1);

	public Command CANCEL_COMMAND = new Command("CANCEL", Command.SCREEN, 1);

	public ExitListener mExitlistener;

	/**
	 * Adds only YES and NO; call once, since each call adds a new pair of commands.
	 */
	public void buildCommands(String yesString, String noString) {
		YES_COMMAND = new Command(yesString, Command.CANCEL, 0);
		NO_COMMAND = new Command(noString, Command.OK, 1);
		addCommand(YES_COMMAND);
		addCommand(NO_COMMAND);
	}

	public void buildCommands(String yesString, String noString,
			String cancelString) {
		YES_COMMAND = new Command(yesString, Command.CANCEL, 0);
		NO_COMMAND = new Command(noString, Command.OK, 1);
		CANCEL_COMMAND = new Command(cancelString, Command.OK, 1);
		addCommand(YES_COMMAND);
		addCommand(NO_COMMAND);
		addCommand(CANCEL_COMMAND);
	}

	/**
	 * The SaveDialog constructor.
	 */
	public SaveDialog(String s, ExitListener theListener) {
		super("Question?");
		StringItem mStringItem = new StringItem("", s, Item.PLAIN);
		mStringItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_LARGE));
		mStringItem.setLayout(Item.LAYOUT_CENTER);
		append(mStringItem);
		mExitlistener = theListener;
		setCommandListener(this);
	}

	/** Passes the selected answer on to the listener. */
	public void commandAction(Command command, Displayable displayable) {
		/** Forward the YES answer. */
		if (command.equals(YES_COMMAND)) {
			// Each answer is passed on to the listener, which decides what screen to show next.
			mExitlistener.onYesAnswer();
		}
		/** Forward the NO answer. */
		if (command.equals(NO_COMMAND)) {
			mExitlistener.onNoAnswer();
		}
		/** Forward the CANCEL answer. */
		if (command.equals(CANCEL_COMMAND)) {
			mExitlistener.onCancelAnswer();
		}
	}

}
