/*
 * Shows the car's switches as a numbered list, each opening an AccOutputUi2 editor, and lets the
 * user save the current switch names as a named wiring profile, load a saved profile or delete
 * one. The screen works in two modes, kept in loadingProfile: normal mode lists switches and
 * offers Load and Save, while profile mode lists saved profile names and offers Delete. Back in
 * profile mode returns to the switch list, and Back in normal mode saves to the default setup
 * behind a wait screen before forwarding to main. Save opens the nested editDescriptionUi text
 * box, which checks the name and asks before overwriting through a SaveDialog.
 */
package cymevel.configuration;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import cymevel.Connect2Car;
import cymevel.LogScreen;
import cymevel.Switch;
import cymevel.UserPrefs;
import cymevel.WaitingThread;
import cymevel.pattern.menu.MDisplayable;
import cymevel.pattern.menu.MenuElement;
import cymevel.pattern.menu.MenuList;

public class LabelMenuElement extends MenuList implements
		MDisplayable, CommandListener {
	/**
	 * Set by showMenu to the element whose children pair each list row with its AccOutputUi2;
	 * help, log, back and normal select are forwarded to it, so it must be set before any of those
	 * commands arrive.
	 */
	MenuElement main;

	/**
	 * Only Load and Save are added here; Delete appears only while profile names are listed.
	 */
	public LabelMenuElement(Display d, Displayable displayable) {
		super(d, displayable);
		helpFile = "label_connections_menu.txt";
		this.addCommand(loadCommand);
		this.addCommand(saveCommand);
		this.setCommandListener(this);
	}

	/**
	 * Rebuilds both the child elements and the visible rows from Connect2Car.realSwitches; the row
	 * text numbers from one, so the switch at index 0 named "Main" shows as "1. Main".
	 */
	public void showMenu(MenuElement menu) {
		this.deleteAll();
		MenuElement mMenu = new MenuElement(menu.text);
		for (int i = 0; i < Connect2Car.realSwitches.length; i++) {
			Switch currentSwitch = null;
			try {
				currentSwitch = Connect2Car.realSwitches[i];
			} catch (Exception ex) {
				LogScreen.log("the switch is null of ID " + i);
				return;
			}
			mMenu
					.addChild(new MenuElement(new StringBuffer().append(i + 1)
							.append(". ").append(currentSwitch.name).toString()),
							new AccOutputUi2(this, main, currentSwitch));
		}

		super.display.setCurrent(this);

		// Rows are appended in the same order as the children were added, so list index i always
		// matches child i of mMenu.
		for (int i = 0; i < Connect2Car.realSwitches.length; i++) {

			MenuElement item = (MenuElement) mMenu.children.elementAt(i);
			append(item.text, null);
		}

		// The title is reset to the active config's name, and currentSetup is overwritten with it.
		currentSetup = UserPrefs.defaultConfig.configName;
		setTitle(currentSetup);
		main = mMenu;
	}

	/**
	 * Eight fixed slots; getSwitchImage indexes straight into the array, so an ID outside 0..7
	 * throws ArrayIndexOutOfBoundsException and an unfilled slot returns null.
	 */
	public static Image outputImages[] = new Image[8];
	Command loadCommand = new Command("Load Wiring", Command.SCREEN, 4);
	Command saveCommand = new Command("Save Wiring", Command.SCREEN, 5);
	Command deleteCommand = new Command("Delete Wiring", Command.SCREEN, 6);

	public static Image getSwitchImage(int switchID) {
		return outputImages[switchID];
	}

	public void onDisplay(MenuElement menu) {
		// Only the text of the given element is kept; its children are replaced by the fresh set
		// showMenu builds.
		main = new MenuElement(menu.text);
		showMenu(main);
	}

	public void commandAction(Command command, Displayable displayable) {
		// On "Load Wiring" command:
		if (command.equals(loadCommand)) {
			// Ignores a second Load while profile names are already listed.
			if (loadingProfile)
				return; // Bail out if exiting profile load screen.

			// Swaps the commands so only Delete and Back act on profile rows.
			this.addCommand(deleteCommand);
			this.removeCommand(saveCommand);
			this.removeCommand(loadCommand);

			Vector profileNames = Connect2Car.userPrefs.getWireProfiles();
			this.deleteAll();
			for (int i = 0; i < profileNames.size(); i++) {
				this.append((String) profileNames.elementAt(i), null);
				// Runs once per profile, so with no saved profiles the title stays as it was.
				this.setTitle(currentSetup);
			}
			loadingProfile = true;
		}
		// On "Save Wiring" command:
		if (command.equals(saveCommand)) {
			// Saving itself happens in the text box once the user confirms a name.
			super.display.setCurrent(new editDescriptionUi(this));
		}
		// On "Delete Wiring" command
		if (command.equals(deleteCommand)) {
			// Captured as final so the dialog's listener can still remove the same row after the
			// user answers.
			final int selected = this.getSelectedIndex();
			if (selected == -1)
				return; // Don't respond if nothing is selected.
			final String profile = this.getString(selected);
			if (profile != null) {
				// Delete? Yes/No
				ExitListener mDeleteListener = new ExitListener() {
					public void onYesAnswer() {
						UserPrefs.deleteSwitchProfile(profile);
						// The row is removed locally at the captured index rather than reloading
						// the profile list.
						LabelMenuElement.this.delete(selected);
						Connect2Car.mDisplay.setCurrent(LabelMenuElement.this);

					}

					public void onNoAnswer() {
						Connect2Car.mDisplay.setCurrent(LabelMenuElement.this);
					}

					public void onCancelAnswer() {
						Connect2Car.mDisplay.setCurrent(LabelMenuElement.this);
					}
				};
				SaveDialog areYouSure = new SaveDialog("Are you sure you want to Delete ["
						+ profile + "]?", mDeleteListener);
				areYouSure.buildCommands("YES", "NO", "CANCEL");
				Connect2Car.mDisplay.setCurrent(areYouSure);

			}
		}

		if (command.equals(helpCmd) || command.equals(viewLogCmd)) {
			main.commandAction(command, displayable);
		}

		// On "back command"
		if (command.equals(BACK_COMMAND)) {

			// In profile mode Back does not leave the screen: it restores the normal commands,
			// rebuilds the switch list and clears the mode flag.
			if (loadingProfile) {
				this.removeCommand(deleteCommand);
				this.addCommand(saveCommand);
				this.addCommand(loadCommand);
				onDisplay(main);
				loadingProfile = false;
				return;
			}

			// Leaving the screen always writes the switch names to DEFAULT_WIRE_SETUP; a failure
			// is only logged, and navigation back still happens.
			WaitingThread savingThread = new WaitingThread(this);
			savingThread.showWait("SAVING SETTINGS");
			try {
				UserPrefs.saveSwitchNames(UserPrefs.DEFAULT_WIRE_SETUP, true);
			} catch (Exception ex) {
				LogScreen.log(LogScreen.TYPE_ERROR, ex.getMessage());
			}
			savingThread.doneWaiting();
			// return back to previous menu
			main.commandAction(command, displayable);
		}
		// select
		if (command.equals(List.SELECT_COMMAND)
				&& displayable instanceof MenuList) {
			int i = this.getSelectedIndex();
			// In Load Wiring Mode...
			if (loadingProfile) {

				// A select in profile mode loads the chosen profile instead of opening a switch
				// editor.
				if (i == -1)
					return; // Bail out if nothing selected
				String profile = this.getString(i);
				// Replace current Wiring Scheme with Selected Scheme.
				if (profile != null) {
					try {
						// Loading comes first so that, if it throws, the screen stays in profile
						// mode with its commands unchanged and an error alert is shown until
						// dismissed.
						UserPrefs.loadSwitchNames(profile, false);
						this.removeCommand(deleteCommand);
						this.addCommand(saveCommand);
						this.addCommand(loadCommand);
						loadingProfile = false;
						onDisplay(main);
						// Set after onDisplay because showMenu resets the title to the config
						// name; this order makes the loaded profile's name the one shown.
						currentSetup = profile;
						setTitle(currentSetup);
					} catch (Exception ex) {
						Alert failure = new Alert("Load Failed",
								"Problem Loading [" + profile + "]"
										+ ex.getMessage(), null,
								AlertType.ERROR);
						failure.setTimeout(Alert.FOREVER);
						Connect2Car.mDisplay.setCurrent(failure);
						LogScreen.log(LogScreen.TYPE_ERROR, ex.getMessage());
					}
					// Returning here keeps the profile-row select from also being forwarded to
					// main.
					return;
				}
			}
			// Normal select operation
			main.commandAction(command, displayable);
		}
	}

	// Variable Flag used to keep track of when to Load Profile or Build Menu
	boolean loadingProfile = false;

	/**
	 * Text box for the profile name, limited to 15 characters and prefilled with the owner's
	 * currentSetup.
	 */
	public static class editDescriptionUi extends TextBox implements
			CommandListener {
		/** Displayable Command. */
		private final Command BACK_COMMAND;
		private final Command CANCEL_COMMAND;
		final LabelMenuElement owner;

		/** The editDescriptionUi constructor. */
		public editDescriptionUi(LabelMenuElement lPanel) {
			super("Enter FileName", "", 15, TextField.ANY);
			owner = lPanel;
			BACK_COMMAND = new Command("OK", Command.BACK, 0);
			CANCEL_COMMAND = new Command("Cancel", Command.CANCEL, 1);
			try {
				this.setString(owner.currentSetup);
			} catch (Exception ex) {
			}

			// Add this UI's commands.
			addCommand(BACK_COMMAND);
			addCommand(CANCEL_COMMAND);
			setCommandListener(this);

		}

		/** Returns to the MenuElement List after user edits string. */
		public void commandAction(Command command, Displayable displayable) {
			if (command.equals(BACK_COMMAND)) {
				// Stored on the owner so the overwrite dialog's listener can read it later.
				owner.saveFileName = getString().trim();
				// Reject an empty string
				if (owner.saveFileName == null)
					owner.saveFileName = "NO NAME";
				// Input of only spaces trims to "" and is rejected here, leaving the text box
				// open.
				if (owner.saveFileName.equals("")) {
					Connect2Car.mDisplay.setCurrent(new Alert("Invalid Filename",
							"Please Enter a valid file name", null,
							AlertType.WARNING));

					return;
				}
				// Reject the reserved DEFAULT name
				if (owner.saveFileName.toUpperCase().equals(UserPrefs.DEFAULT_WIRE_SETUP)) {
					// The entry is upper-cased before comparing, so any letter case the user types
					// of the reserved name is caught when that constant is upper-case.
					Connect2Car.mDisplay.setCurrent(new Alert("Invalid Filename",
							"The [DEFAULT] filename is reserved, use another name",
							null, AlertType.WARNING));
					return;
				}

				// Get filename, if exists already, ask to overwrite.
				try {
					// An existing name goes through a YES/NO overwrite dialog; a new name is saved
					// at once.
					if (Connect2Car.userPrefs
							.hasWireProfileName(owner.saveFileName)) {
						// Overwrite? Yes/No
						final editDescriptionUi dialog = this;
						ExitListener mSameFileNameListener = new ExitListener() {
							public void onYesAnswer() {
								try {
									// Save file with the same name.
									UserPrefs
											.saveSwitchNames(
													owner.saveFileName, false);
									owner.setTitle(owner.saveFileName);
									Connect2Car.mDisplay.setCurrent(owner);
								} catch (Exception ex) {
									LogScreen
											.log(LogScreen.TYPE_ERROR,
													"Problem while saving: "
															+ ex.getMessage());
								}
							}

							public void onNoAnswer() {
								// Answering NO returns to this text box so the user can pick
								// another name.
								Connect2Car.mDisplay.setCurrent(dialog);
							}

							public void onCancelAnswer() {
								// Can't Cancel in this dialog
							}
						};
						SaveDialog fileExist = new SaveDialog("The FileName ["
								+ owner.saveFileName
								+ "] already exists. OVERWRITE?",
								mSameFileNameListener);
						fileExist.buildCommands("YES", "NO");

						Connect2Car.mDisplay.setCurrent(fileExist);
					} else {
						// No ask....Save
						UserPrefs.saveSwitchNames(owner.saveFileName, false);
						owner.setTitle(owner.saveFileName);
						Connect2Car.mDisplay.setCurrent(owner);
					}
				} catch (Exception ex) {
					// Save failures are only logged at debug level, and the text box stays on
					// screen.
					LogScreen.log(LogScreen.TYPE_DEBUG,
							"Problem while saving wireProfile: "
									+ ex.getMessage());
				}
			}
			// On Cancel
			if (command.equals(CANCEL_COMMAND)) {
				Connect2Car.mDisplay.setCurrent(owner);
			}
		} // end of Comand Action
	}

	// Variable used in for Saving Profile Name
	String saveFileName = "";
	// Variable used to display last grabbed profile name
	String currentSetup = UserPrefs.DEFAULT_WIRE_SETUP;
}
