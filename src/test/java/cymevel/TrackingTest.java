package cymevel;

import static cymevel.RunningApp.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import com.torlalin.ui.OAbstractScreen;

import cymevel.lbs.EventNotify;
import cymevel.recipe.InputControl;
import stubs.StandInWorld;

/**
 * Tracking: the status screen with the paired external GPS and the car, and
 * Tracking AutoStart.
 */
public class TrackingTest {

	/**
	 * Text of the status form's first item; the waits below look for substrings of it.
	 */
	static String report() {
		return ((StringItem) ((Form) MainScreen.lbsScreen).get(0)).getText();
	}

	@Test
	public void statusShowsTheGpsAndTheCarAndAutoStartOpensIt()
			throws Exception {
		start();
		// A short repeat interval lets the status text refresh well inside the 20 second waits.
		UserPrefs.lbsRepeatInterval = 200;
		choose("TRACKING");
		waitFor("the status screen", () -> current() == MainScreen.lbsScreen);
		command("PAIR GPS");
		pickDevice(searchDevices(), "GPS RECEIVER");
		waitFor("the GPS paired", () -> "GPS RECEIVER"
				.equals(UserPrefs.extGPSdevice1.btFriendlyName));
		waitFor("the status screen", () -> current() == MainScreen.lbsScreen);
		waitFor("GPS data", () -> report().indexOf("SATELLITES: 7") >= 0
				&& report().indexOf("LAT: +48.1") >= 0);

		command("MAIN MENU");
		UserPrefs.mainCar = MFC_CAR;
		StandInWorld.mfc.setRpm(3069);
		ControlScreen control = connect();
		waitFor("the engine", () -> report().indexOf("ENGINE: ON | RPM: 3069") >= 0);
		// The star key opens the MFC Configuration menu, whose SYSTEM STATUS entry leads back to
		// the status screen.
		press(control, Canvas.KEY_STAR);
		waitFor("the settings menu", () -> "MFC Configuration".equals(current()
				.getTitle()));
		select("SYSTEM STATUS");
		waitFor("the status screen", () -> current() == MainScreen.lbsScreen);
		command("MAIN MENU");
		// While the car is still connected, connecting again must bring back the same control
		// screen object; the pound key then leaves it for the main screen.
		choose("CONNECT TO LAST CAR");
		waitFor("the open control screen", () -> current() == control);
		press(control, Canvas.KEY_POUND);
		waitFor("the main screen", () -> current() == Connect2Car.mainScreen);

		openSettings();
		select("Connection Settings");
		waitFor("the settings", () -> "Connection Settings".equals(current()
				.getTitle()));
		Form settings = (Form) current();
		// Finds the choice group whose first entry is Tracking AutoStart and ticks that entry
		// before saving.
		for (int i = 0; i < settings.size(); i++)
			if (settings.get(i) instanceof ChoiceGroup
					&& "Tracking AutoStart".equals(((ChoiceGroup) settings
							.get(i)).getString(0)))
				((ChoiceGroup) settings.get(i)).setSelectedIndex(0, true);
		command("Save");

		// With AutoStart saved, new prefs must open the status screen by themselves and set the
		// ready flag again.
		UserPrefs.is_Lbs_Ready = false;
		Connect2Car.userPrefs = new UserPrefs(); // what the next start does
		waitFor("the status screen at start", () -> current() == MainScreen.lbsScreen);
		assertTrue(UserPrefs.is_Lbs_Ready);
	}

	@Test
	public void theCarSearchListsEachDeviceOnceAfterTheGpsSearch()
			throws Exception {
		start();
		choose("SEARCH FOR CARS");
		// The left soft key leaves the search screen once the inquiry has finished.
		keyPressed(searchDevices(), OAbstractScreen.LEFT_SOFT_KEY);
		choose("TRACKING");
		waitFor("the status screen", () -> current() == MainScreen.lbsScreen);
		command("PAIR GPS");
		keyPressed(searchDevices(), OAbstractScreen.LEFT_SOFT_KEY);
		waitFor("the status screen", () -> current() == MainScreen.lbsScreen);
		command("MAIN MENU");
		choose("SEARCH FOR CARS");
		waitForScreen(SearchUi2.class);
		// Equal sizes mean the search screen holds no entry twice after the two searches.
		Field options = SearchUi2.class.getDeclaredField("options");
		options.setAccessible(true);
		assertEquals(MFCConnection.devices.size(),
				((Vector) options.get(current())).size());
		keyPressed((SearchUi2) current(), OAbstractScreen.LEFT_SOFT_KEY);
	}

	/**
	 * Counts stack frames, across all threads, whose class name ends in $ConnectionAnimate.
	 */
	static int statusAnimations() {
		int count = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getClassName().endsWith("$ConnectionAnimate"))
					count++;
		return count;
	}

	@Test
	public void connectingAgainWhileConnectedKeepsOneStatusAnimation()
			throws Exception {
		start();
		UserPrefs.lbsRepeatInterval = 200;
		// The simulation car needs no Bluetooth link.
		UserPrefs.mainCar = new CarConnection("SIMULATION", "SIMULATION MFC",
				"SIMULATION MODE");
		choose("TRACKING");
		waitFor("the status screen", () -> current() == MainScreen.lbsScreen);
		command("MAIN MENU");
		ControlScreen first = connect();
		press(first, OAbstractScreen.RIGHT_SOFT_KEY);
		waitFor("the status screen", () -> current() == MainScreen.lbsScreen);
		command("MAIN MENU");
		choose("SEARCH FOR CARS");
		waitForScreen(SearchUi2.class);
		SearchUi2 search = (SearchUi2) current();
		// Connects again from the search screen while the first control screen is still connected.
		keyPressed(search, OAbstractScreen.DOWN_KEY);
		keyPressed(search, OAbstractScreen.SELECT_KEY);
		waitFor("a new control screen", () -> current() instanceof ControlScreen
				&& current() != first);
		// The second connection must not leave two animations running.
		waitFor("one status animation", () -> statusAnimations() == 1);
		press((ControlScreen) current(), Canvas.KEY_POUND);
		waitFor("the main screen", () -> current() == Connect2Car.mainScreen);
	}

	@Test
	public void alarmStaysActiveWhenTheInputIsActiveAgain() throws Exception {
		start();
		// The input goes active, active, inactive, active, active; after the repeated active
		// inputs the report must still say ACTIVE.
		EventNotify report = new EventNotify();
		InputControl on = new InputControl(true, 0);
		report.inputChange(on);
		report.inputChange(on);
		report.inputChange(new InputControl(false, 0));
		report.inputChange(on);
		report.inputChange(on);
		EventNotify.toXml();
		assertTrue(EventNotify.toXml().indexOf(
				"<NAME>ALARM</NAME><VALUE>ACTIVE</VALUE>") > 0);
	}
}
