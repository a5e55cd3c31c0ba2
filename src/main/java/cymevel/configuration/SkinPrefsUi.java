/*
 * Builds, on first display, a form listing skin names read from an availableskins.xml resource in
 * the parent folder of the configured skin folder, and preselects the entry that matches the
 * current default skin. The "USE SKIN" command stores the chosen name as the default skin and asks
 * the graphics controller to load it, passing this form as the parser listener. The listener
 * callbacks either show an error alert that stays until dismissed, or save preferences and return
 * to the previous screen. The static rootFolder is computed while the list is built and reused
 * when a skin is loaded.
 */
package cymevel.configuration;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import cymevel.Connect2Car;
import cymevel.HelpScreen;
import cymevel.LogScreen;
import cymevel.UserPrefs;
import cymevel.WaitingThread;
import cymevel.pattern.menu.MDisplayable;
import cymevel.pattern.menu.MenuElement;
import cymevel.skin.SkinParserListener;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public class SkinPrefsUi extends Form implements MDisplayable,
		CommandListener, SkinParserListener {
	/**
	 * Ensures the commands and choice group are built only once; later displays reuse them.
	 */
	private boolean firstTime;
	private final Command BACK_COMMAND = new Command("USE SKIN", Command.BACK, 0);
	private final Command CANCEL_COMMAND = new Command("Cancel",
			Command.CANCEL, 0);
	private ChoiceGroup skinChoice;
	private Displayable previous;
	private static final String SKINLIST_HEADER = "slist";
	private static final String SKIN_HEADER = "skin";
	private final Command helpCmd = new Command("HELP", Command.SCREEN, 3);
	private final static String helpFile = "softdash_skin.txt";
	/**
	 * Set in showOption and joined with the selected skin name in commandAction to form the load
	 * path.
	 */
	private static String rootFolder = "";

	public SkinPrefsUi(Displayable previous) {
		super("Skin Selection");
		this.firstTime = true;
		this.previous = previous;
	}

	// ---------------------
	// MDisplayable methods
	// ---------------------
	public void onDisplay(MenuElement e) {
		setTitle(e.text);
		showOption();
	}

	// --------------------
	// End MDisplayable
	// --------------------

	private void showOption() {
		if (firstTime) {
			addCommand(CANCEL_COMMAND);
			addCommand(BACK_COMMAND);
			addCommand(helpCmd);
			this.setCommandListener(this);

			skinChoice = new ChoiceGroup("AVAILABLE SKINS", ChoiceGroup.EXCLUSIVE);

			String theFile = "";
			InputStream in = null;

			// the skin list lives in the parent folder of the skin folder
			rootFolder = UserPrefs.SKIN_FOLDER;
			// SKIN_FOLDER must contain a '/'; for example "/skins/default" gives rootFolder
			// "/skins" and the list file "/skins/availableskins.xml".
			rootFolder = rootFolder.substring(0, rootFolder.lastIndexOf('/'));
			theFile = rootFolder + "/availableskins.xml";
			System.out.println("SKINlist File path is :" + theFile);
			try {
				in = getClass().getResourceAsStream(theFile);
			} catch (Exception ex) {
				skinParserException(new Exception(
						"COULD NOT LOAD SKINlist FILE: " + theFile));
			}
			Reader reader = new InputStreamReader(in);
			KXmlParser parser = new KXmlParser();
			try {
				// On failure the method returns before firstTime is cleared, so the next display
				// runs this block again.
				parser.setInput(reader);
			} catch (Exception ex) {
				loadingError(ex.getMessage());
				LogScreen
						.log(LogScreen.TYPE_ERROR,
								"Inputstream of skinList Parser fails: \n"
										+ ex.getMessage());
				return;
			}

			try {
				// One radio-button image is shared as the icon of every entry.
				Image choiceImage = Image.createImage("/images/rbs.png");
				// Counts only appended entries, so it always equals the ChoiceGroup position that
				// setSelectedIndex needs.
				int index = 0;
				while (parser.next() != XmlPullParser.END_DOCUMENT) {
					String text = "BLANK";
					// Expected layout is a root slist element whose children are skin elements
					// holding text, such as <slist><skin>blue</skin></slist>.
					parser.require(XmlPullParser.START_TAG, null, SKINLIST_HEADER);
					// every child of the list must be a skin entry
					while (parser.nextTag() != XmlPullParser.END_TAG) {
						parser.require(XmlPullParser.START_TAG, null, null);
						String name = parser.getName();
						text = "BLANK";
						if (name.equals(SKIN_HEADER)) {
							try {
								// nextText returns the element's text and leaves the parser on its
								// end tag, which the check at the end of the loop relies on.
								String skinName = parser.nextText();
								// Empty names are skipped and not counted, so they never shift the
								// selected index.
								if (skinName != null && !skinName.equals("")) {
									skinChoice.append(skinName, choiceImage);

									if (skinName.equals(UserPrefs.defaultSkin)) {
										skinChoice.setSelectedIndex(index, true);
									}
									index++;
								}
							} catch (Exception ex) {
								LogScreen
										.log(
												LogScreen.TYPE_ERROR,
												"Problem while Reading skin text: "
														+ ex.getMessage());
								loadingError("Invalid skin entry: [" + text
										+ "] causing " + ex.getMessage());
							}
						} else {
							// Unknown tags are skipped; if one has child elements, foundInvalidTag
							// throws and parsing stops in the outer catch.
							foundInvalidTag(parser);
						}
						parser.require(XmlPullParser.END_TAG, null, name);
					}
					parser.require(XmlPullParser.END_TAG, null, SKINLIST_HEADER);
				}
				LogScreen
						.log(LogScreen.TYPE_DEBUG, "Skin List Loaded successfully");
			} catch (Exception ex) {
				loadingError(ex.getMessage());
				LogScreen.log(LogScreen.TYPE_ERROR, "skinlist problem: \n"
						+ ex.getMessage());
			}
			try {
				reader.close();
			} catch (Exception ex) {
			}
			// Error texts appended earlier appear above the list, because form items show in
			// append order.
			this.append(skinChoice);
			firstTime = false;
		}
	}

	private void loadingError(String reason) {
		this.append(reason);
	}

	/**
	 * nextText both skips the unknown element and moves to its end tag; it fails on elements with
	 * children, and the rethrown message carries the parser position.
	 */
	private void foundInvalidTag(KXmlParser parser) throws Exception {
		try {
			parser.nextText();
			LogScreen.log(LogScreen.TYPE_WARNING, "Warning: unknown <"
					+ parser.getName() + "> TAG at Line:"
					+ parser.getLineNumber() + " Column: "
					+ parser.getColumnNumber() + "\nWRONG TAG OR LOCATION!");
		} catch (Exception ex) {
			throw new Exception("Wrong SkinList Tag or Wrong Tag Location "
					+ parser.getName() + " TAG at Line:"
					+ parser.getLineNumber() + " Column: \n"
					+ parser.getColumnNumber() + " " + ex.getMessage());
		}
	}

	/**
	 * Listener callback for a failed skin load; the FOREVER timeout keeps the alert up until the
	 * user dismisses it.
	 */
	public void skinParserException(Exception ex) {
		LogScreen.log(LogScreen.TYPE_ERROR, "could not load skin files "
				+ ex.getMessage());
		Alert errorAlert = new Alert(
				"Skin Error",
				"The skin file is invalid: " + "Reason = " + ex.getMessage()
						+ "\n Please select another valid skin file", null,
				AlertType.ERROR);
		errorAlert.setTimeout(Alert.FOREVER);

		Connect2Car.setDisplay(errorAlert);
	}

	/**
	 * Success callback: persists the defaultSkin set in commandAction, then returns to the
	 * previous screen.
	 */
	public void skinParserDone() {
		UserPrefs.savePrefs();
		Connect2Car.setDisplay(previous);
	}

	public void commandAction(Command c, Displayable s) {
		if (c.equals(helpCmd)) {
			HelpScreen thisHelp = new HelpScreen();
			thisHelp.showHelpScreen(this, helpFile);
			return;
		} else

		if (c.equals(CANCEL_COMMAND)) {
			Connect2Car.setDisplay(previous);
		}
		if (c == BACK_COMMAND) {

			// Returns -1 when the group is empty, so nothing is loaded.
			int selected = skinChoice.getSelectedIndex();

			if (selected != -1) {
				// The new name is assigned before loading and is persisted only through
				// skinParserDone.
				UserPrefs.defaultSkin = skinChoice.getString(selected);
				try {
					// doneWaiting is reached only when loadSkin returns normally; a thrown
					// exception goes to the alert below instead.
					WaitingThread waiting = new WaitingThread(this);
					waiting.showWait("Verifying Skin");
					System.out.println(" LOAD SKIN PATH IS " + rootFolder
							+ "/" + UserPrefs.defaultSkin);
					// For example rootFolder "/skins" and skin "blue" give the path "/skins/blue".
					Connect2Car.graphicsController.loadSkin(rootFolder + "/"
							+ UserPrefs.defaultSkin, this);
					waiting.doneWaiting();
				} catch (Exception ex) {
					LogScreen.log(LogScreen.TYPE_ERROR,
							"could not load skin files " + ex.getMessage());
					Alert errorAlert = new Alert("Skin Error",
							"The skin file is invalid: " + "Reason = "
									+ ex.getMessage(), null, AlertType.ERROR);
					Connect2Car.mDisplay.setCurrent(errorAlert);
					return;
				}
			}
		}
	}
}
