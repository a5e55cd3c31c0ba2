/*
 * Edits connection, feedback, tracking and shutdown preferences held in static UserPrefs fields.
 * On first display, showOption builds each control from the current values; the tracking and
 * shutdown controls are appended only when Connect2Car.isLbs is set, but every control that
 * saveChanges reads is still created. Save copies the control values back into UserPrefs with
 * defaults and bounds for the numeric fields, persists them and returns to the previous screen,
 * while Cancel returns without copying. The firmware version choice has its own item listener that
 * changes mfcVersion at once when SELECT is used.
 */
package cymevel.configuration;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

import cymevel.CarConnection;
import cymevel.Connect2Car;
import cymevel.HelpScreen;
import cymevel.LogScreen;
import cymevel.UserPrefs;
import cymevel.pattern.menu.MDisplayable;
import cymevel.pattern.menu.MenuElement;

public class UserPrefsUi extends Form implements MDisplayable,
		CommandListener {
	/**
	 * Ensures the controls and commands are built only once per form instance.
	 */
	private boolean firstTime;
	/**
	 * Shown as the only car entry when none are saved; saveChanges compares against it so it is
	 * never stored as the main car.
	 */
	public static final String NO_SAVED_CAR = "No Saved Cars";
	private static final Command CMD_HELP = new Command("HELP", Command.SCREEN,
			2);
	/**
	 * Used as the default command of the firmware version choice, so selecting an entry triggers
	 * its item listener.
	 */
	private static final Command SELECT_CMD = new Command("SELECT",
			Command.ITEM, 0);

	private static final Command noSave_cmd = new Command("Cancel",
			Command.CANCEL, 1);

	private final Command save_cmd = new Command("Save", Command.SCREEN, 0);
	ChoiceGroup choiceAutoConnect;
	ChoiceGroup lastCarChoice;
	ChoiceGroup choiceAutoDisConnect;
	ChoiceGroup choiceLbsReady;
	ChoiceGroup choiceAudio;
	ChoiceGroup choiceVibration;
	ChoiceGroup choiceIdenPhone;
	ChoiceGroup choicePassWord;
	ChoiceGroup choiceShutDown;

	TextField triesTextField;
	TextField idleTimeField;
	TextField intervalTextField;
	TextField shutDownTimeField;
	private TextField lbsRepeatField;
	private DateField shutDownTime;

	TextField lbs_Imei_Field;

	Displayable previous;

	public UserPrefsUi(Displayable previous) {
		super("Connection Settings");
		this.firstTime = true;
		this.previous = previous;
	}

	public void onDisplay(MenuElement e) {
		this.setTitle(e.text);
		showOption();
	}

	private void showOption() {
		if (this.firstTime) {
			/*
			 * Choice group defn. stage
			 */
			String[] option1 = { "Enable Audio" };
			// A MULTIPLE group with one option works as a checkbox; its index 0 mirrors the
			// boolean preference.
			this.choiceAudio = new ChoiceGroup("",
					ChoiceGroup.MULTIPLE, option1, null);
			this.append(this.choiceAudio);
			choiceAudio.setSelectedIndex(0, UserPrefs.enableAudio);

			String[] option2 = { "Enable Vibration" };
			this.choiceVibration = new ChoiceGroup("",
					ChoiceGroup.MULTIPLE, option2, null);
			this.append(this.choiceVibration);
			choiceVibration.setSelectedIndex(0, UserPrefs.enableVibration);


			String[] optionStrings = { "Bluetooth AutoConnect?" };
			this.choiceAutoConnect = new ChoiceGroup("",
					ChoiceGroup.MULTIPLE, optionStrings, null);
			this.append(this.choiceAutoConnect);
			choiceAutoConnect.setSelectedIndex(0, UserPrefs.autoConnect);

			String tries = String.valueOf(UserPrefs.connectionTries);
			this.triesTextField = new TextField("AutoConnect Retry", tries, 10,
					TextField.NUMERIC);
			this.append(triesTextField);

			String interval = String.valueOf(UserPrefs.connectionInterval);
			this.intervalTextField = new TextField("Reconnect delay(ms)",
					interval, 10, TextField.NUMERIC);

			this.append(intervalTextField);

			// getCarNames also sets mainCarSelectedIndex, so it must run before the selection
			// check below.
			lastCarChoice = new ChoiceGroup("Last Car Connected",
					ChoiceGroup.POPUP, getCarNames(), null);
			this.append(lastCarChoice);
			
			// Guards the index; with only the placeholder, size is 1 and index 0 is selected.
			if(mainCarSelectedIndex < lastCarChoice.size())
			{
				lastCarChoice.setSelectedIndex(mainCarSelectedIndex, true);
			}

			String[] optionStrings2 = { "Disconnect if Idle?" };
			this.choiceAutoDisConnect = new ChoiceGroup("Power Save",
					ChoiceGroup.MULTIPLE, optionStrings2, null);

			choiceAutoDisConnect.setSelectedIndex(0, UserPrefs.disconnectOnIdle);

			// idleDisconnect is kept in milliseconds and shown in seconds, so 30000 displays as
			// "30"; saveChanges multiplies back.
			String delay = String
					.valueOf(UserPrefs.idleDisconnect / 1000L);
			this.idleTimeField = new TextField("Idle time(secs)", delay, 10,
					TextField.NUMERIC);

			final ChoiceGroup versionChoice = new ChoiceGroup("MFC FIRMWIRE VERSION",
					ChoiceGroup.EXCLUSIVE);
			versionChoice.append("Version 1", null);
			versionChoice.append("Version 2", null);

			// Any other mfcVersion value leaves the group's default selection in place.
			if (UserPrefs.mfcVersion == 1) {
				versionChoice.setSelectedIndex(0, true);
			}

			else if (UserPrefs.mfcVersion == 2) {
				versionChoice.setSelectedIndex(1, true);
			}

			String[] passString = { "Password Protected?" };
			this.choicePassWord = new ChoiceGroup("",
					ChoiceGroup.MULTIPLE, passString, null);
			this.append(choicePassWord);
			choicePassWord.setSelectedIndex(0, UserPrefs.isPasswordProtected);
			
			String[] shutString = { "App Auto ShutDown?" };
			this.choiceShutDown = new ChoiceGroup("",
					ChoiceGroup.MULTIPLE, shutString, null);
			
			if(Connect2Car.isLbs)
			{
				this.append(choiceShutDown);
			}
			choiceShutDown.setSelectedIndex(0, UserPrefs.enableAutoShutDown);
			
			this.shutDownTime = new DateField("Daily Shutdown", DateField.TIME);
			
			if(Connect2Car.isLbs)
			{
				this.append(shutDownTime);
				// clearDate pins the date part to 1 January 1970, so the field carries only the
				// time of day.
				shutDownTime.setDate(clearDate(UserPrefs.shutDownCalendar
						.getTime()));
			}

			lbs_Imei_Field = new TextField("Tracking unit ID",	UserPrefs.lbs_Imei_Id, 40, TextField.NON_PREDICTIVE);
			if(Connect2Car.isLbs)
			{
				this.append(lbs_Imei_Field);
			}

			// Milliseconds shown as seconds, so 15000 becomes "15".
			String repeatInterval = String
					.valueOf(UserPrefs.lbsRepeatInterval / 1000L);
			this.lbsRepeatField = new TextField("Tracking Updates(secs)",
					repeatInterval, 40, TextField.NUMERIC);

			if(Connect2Car.isLbs)
			{
				this.append(lbsRepeatField);
			}
			String[] lbsReadyOptions = { "Tracking AutoStart" };
			this.choiceLbsReady = new ChoiceGroup("",
					ChoiceGroup.MULTIPLE, lbsReadyOptions, null);
			if(Connect2Car.isLbs)
			{
				this.append(choiceLbsReady);
			}
			choiceLbsReady.setSelectedIndex(0, UserPrefs.is_Lbs_Ready);

			String[] idenOptions = { "ON IDEN NETWORK?" };
			choiceIdenPhone = new ChoiceGroup("GPS OPTIMIZATION",
					ChoiceGroup.MULTIPLE, idenOptions, null);
			choiceIdenPhone.setSelectedIndex(0, UserPrefs.is_Iden_Phone);

			// Position 0 maps to version 1 and position 1 to version 2, each followed by
			// initializeSwitches; the log line runs even if neither position matched.
			ItemCommandListener versionListener = new ItemCommandListener() {
				public void commandAction(Command command, Item item) {
					if (item == versionChoice) {
						if (command.equals(SELECT_CMD)) {
							int position = versionChoice.getSelectedIndex();
							if (position == 0) {
								UserPrefs.mfcVersion = 1;
								Connect2Car.instance.initializeSwitches();
							} else

							if (position == 1) {
								UserPrefs.mfcVersion = 2;
								Connect2Car.instance.initializeSwitches();
							}
							
							LogScreen.log(LogScreen.TYPE_INFO,
										"Changed MFC Version to: " + UserPrefs.mfcVersion );
						}
					}
				}
			};

			versionChoice.setDefaultCommand(SELECT_CMD);
			versionChoice.setItemCommandListener(versionListener);

			// ////////////// COMMANDS ADDED ///////////////////
			this.addCommand(noSave_cmd);
			this.addCommand(save_cmd);
			this.addCommand(CMD_HELP);
			this.setCommandListener(this);

			firstTime = false;
		}
	}
	
	/**
	 * Set by getCarNames to the index of the saved car whose connectionURL equals the main car's,
	 * or 0 when none matches.
	 */
	int mainCarSelectedIndex = 0;
	String[] getCarNames() {
		// Null entries become "UNKNOWN CAR i" so positions stay aligned with the vector; cars [A,
		// null, B] give ["A", "UNKNOWN CAR 1", "B"].
		String[] carNames = new String[Connect2Car.userPrefs.connectedCars.size()];
		Enumeration elements = Connect2Car.userPrefs.connectedCars.elements();
		mainCarSelectedIndex = 0;
		int i = 0;
		while (elements.hasMoreElements()) {
			CarConnection aSavedCar = (CarConnection) elements.nextElement();
			if (aSavedCar != null) {
				if(Connect2Car.userPrefs.mainCar != null)
				{
					// If several saved cars share the main car's URL, the last one wins.
					if(aSavedCar.connectionURL.equals(Connect2Car.userPrefs.mainCar.connectionURL))
					{
						mainCarSelectedIndex = i;
					}
				}
				carNames[i] = aSavedCar.btFriendlyName;
			} else {
				carNames[i] = "UNKNOWN CAR " + i;
			}
			i++;
		}

		String[] empty = { NO_SAVED_CAR };
		// An empty vector yields the single placeholder entry.
		if (carNames.length < 1) {
			carNames = empty;
		}

		return carNames;
	}

	public void commandAction(Command c, Displayable s) {
		if (c == CMD_HELP) {
			HelpScreen thisHelp = new HelpScreen();
			thisHelp.showHelpScreen(this, "cPrefsHelp1.txt");
		}
		if (c == noSave_cmd) {
			Connect2Car.mDisplay.setCurrent(previous);
		}

		if (c == save_cmd) {
			saveChanges();
			Connect2Car.mDisplay.setCurrent(previous);
		}

	}

	public void saveChanges() {
		UserPrefs.autoConnect = choiceAutoConnect.isSelected(0);
		UserPrefs.enableAudio = choiceAudio.isSelected(0);
		UserPrefs.enableVibration = choiceVibration.isSelected(0);

		int selected = lastCarChoice.getSelectedIndex();
		// The ChoiceGroup position equals the vector index, so it can be passed straight to
		// setMainCar.
		if (selected != -1) {
			if (!lastCarChoice.getString(selected).equals(NO_SAVED_CAR)) {
				Connect2Car.userPrefs.setMainCar(selected);
			}

		}
		// A failure here stops the remaining assignments but keeps earlier ones: a non-numeric
		// repeat value leaves the checkboxes and ID saved but the interval and shutdown time
		// unchanged.
		try {
			String imeiText = lbs_Imei_Field.getString().trim();
			String repeatText = lbsRepeatField.getString().trim();
			UserPrefs.is_Lbs_Ready = choiceLbsReady.isSelected(0);
			UserPrefs.is_Iden_Phone = choiceIdenPhone.isSelected(0);
			UserPrefs.isPasswordProtected = choicePassWord.isSelected(0);
			UserPrefs.enableAutoShutDown = choiceShutDown.isSelected(0);
			UserPrefs.lbs_Imei_Id = imeiText;
			// Empty input gives 10000 ms; "15" gives 15000, and "0" gives 0, which is raised to
			// 2000.
			if (repeatText.equals("")) {
				UserPrefs.lbsRepeatInterval = 10000;
			} else {
				UserPrefs.lbsRepeatInterval = ((Long.parseLong(repeatText)) * (1000));
				if (UserPrefs.lbsRepeatInterval <= 0) {
					UserPrefs.lbsRepeatInterval = 2000;
				}
			}
			
			if(Connect2Car.isLbs)
			{
				// Read only when tracking is enabled, because only then was the field filled from
				// the saved calendar.
				UserPrefs.shutDownCalendar.setTime(shutDownTime.getDate());
			}

		} catch (Exception ex) {
			// Logging is forced on so this error is recorded, then left off whatever its earlier
			// state.
			LogScreen.enableLog = true;
			LogScreen.log(LogScreen.TYPE_DEBUG, "LBS SETTING ERROR: "
					+ ex.getMessage());
			LogScreen.enableLog = false;
		}


		// Tries are stored before the interval is parsed, so a bad interval still keeps the new
		// tries; an interval of "200" is raised to 500 ms.
		try {
			int no_of_tries = Integer
					.valueOf(triesTextField.getString().trim())
					.intValue();
			UserPrefs.connectionTries = no_of_tries;
			int connectInterval = Integer.valueOf(
					intervalTextField.getString().trim()).intValue();
			if(connectInterval < 500)
			{
				connectInterval = 500;
			}
			UserPrefs.connectionInterval = connectInterval;
		} catch (Exception ex) {
			LogScreen.log(LogScreen.TYPE_DEBUG,
					"Invalid Number Format in Number of Tries");
			LogScreen.log(LogScreen.TYPE_DEBUG, ex.getMessage());
		}

		try {
			// Seconds become milliseconds, so "30" gives 30000; bad input leaves the old value.
			UserPrefs.idleDisconnect = Integer.valueOf(
					idleTimeField.getString().trim()).longValue() * 1000L;

		} catch (Exception ex) {
			LogScreen.log(LogScreen.TYPE_DEBUG,
					"Invalid Number Format in Number idleDisconnect");
			LogScreen.log(LogScreen.TYPE_DEBUG, ex.getMessage());
		}
		// Runs even when some fields failed to parse, persisting whichever values were updated.
		UserPrefs.savePrefs();
	}

	/**
	 * Uses the default time zone, so the hour and minute are kept while the calendar date is
	 * forced.
	 */
	public static Date clearDate(Date d) { // CLEAR THE DATE of TIME FIELD
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.set(Calendar.MONTH, Calendar.JANUARY);
		c.set(Calendar.DATE, 1);
		c.set(Calendar.YEAR, 1970);

		return c.getTime();
	}

}
