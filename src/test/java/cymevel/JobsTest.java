package cymevel;

import static cymevel.RunningApp.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;

import com.torlalin.ui.OAbstractScreen;
import com.torlalin.ui.OTextScreen;

import cymevel.access.PasswordScreen;
import cymevel.access.User;
import cymevel.skin.GraphicsController;
import cymevel.skin.Rectangle;
import stubs.StandInWorld;

/**
 * One short test a job of the running app: start, connecting, the control
 * screen, its settings menu, help and the log.
 */
public class JobsTest {

	@Before
	public void onMainScreen() throws Exception {
		start();
		waitFor("the main screen", () -> current() == Connect2Car.mainScreen);
	}

	@Test
	public void startLoadsFactoryConfigAndSkinToMainScreen() {
		// Defaults that start() leaves loaded: the factory config folder, HORN on button 1, LIGHTS
		// as switch 1, the skin's logo and SIMULATION as the main car.
		assertEquals("/config/default", UserPrefs.configFolderURL);
		assertEquals("HORN", UserPrefs.buttonControls[1].recipe.name);
		assertEquals("LIGHTS", Connect2Car.realSwitches[1].name);
		assertNotNull(GraphicsController.logoSprite);
		assertEquals("SIMULATION", UserPrefs.mainCar.connectionURL);
	}

	@Test
	public void connectToLastCarInSimulationAndBack() throws Exception {
		// The simulation car needs no Bluetooth; a positive tach shows the simulated feed is
		// running, and # disconnects and returns.
		UserPrefs.mainCar = new CarConnection("SIMULATION", "SIMULATION MFC",
				"SIMULATION MODE");
		ControlScreen control = connect();
		assertTrue(Connect2Car.simulated);
		waitFor("the simulated tach", () -> Connect2Car.buttonController
				.getTachValue() > 0);
		press(control, Canvas.KEY_POUND);
		waitFor("the main screen", () -> current() == Connect2Car.mainScreen);
		assertFalse(MFCConnection.isConnected);
	}

	@Test
	public void connectRetriesAnUnreachableCarThenGoesBack() throws Exception {
		// A device address whose service is absent makes every attempt fail; with connectionTries
		// of 2 there are 3 failed attempts in all, as asserted below.
		UserPrefs.mainCar = new CarConnection(
				"btspp://0B1000000001:5;authenticate=false;encrypt=false;master=false",
				"0B1000000001", "NO SUCH SERVICE");
		UserPrefs.connectionTries = 2;
		UserPrefs.connectionInterval = 100;
		// A one-element array lets the anonymous listener count failures, since a captured local
		// must stay effectively final.
		final int[] failures = { 0 };
		Connect2Car.mfcConnection.addListener(new MFCConnectionListener() {
			public void connectionFailed(Exception ex) {
				failures[0]++;
			}

			public void notifyException(Exception ex) {
			}

			public void connectionEstablished() {
			}

			public void statusUpdate(String update) {
			}

			public void deviceDiscovered(String name) {
			}

			public void closedConnection() {
			}

			public void searchTerminated(String reason) {
			}

			public void searchError() {
			}
		});
		choose("CONNECT TO LAST CAR");
		waitForScreen(ConnectingScreen.class);
		waitFor("the main screen again", () -> current() == Connect2Car.mainScreen);
		assertEquals(3, failures[0]);

		// With a 2000 ms interval a retry is still pending when STOP is pressed; waiting 2500 ms,
		// longer than the interval, and finding the count still at 4 shows the pending retry was
		// dropped.
		UserPrefs.connectionInterval = 2000;
		choose("CONNECT TO LAST CAR");
		waitFor("the first attempt to fail", () -> failures[0] == 4);
		Thread.sleep(300);
		keyPressed((ConnectingScreen) current(), OAbstractScreen.LEFT_SOFT_KEY); // STOP while a retry waits
		waitFor("the main screen again", () -> current() == Connect2Car.mainScreen);
		Thread.sleep(2500);
		assertEquals(4, failures[0]);
	}

	@Test
	public void searchAndConnectOverBluetoothSavesTheCar() throws Exception {
		choose("SEARCH FOR CARS");
		// Connecting to a found device makes it the main car, and after leaving, its URL is stored
		// under "url" in the "otp" preferences.
		pickDevice(searchDevices(), "MFC SPORT");
		waitForScreen(ControlScreen.class);
		assertFalse(Connect2Car.simulated);
		assertEquals(MFC_CAR.connectionURL, UserPrefs.mainCar.connectionURL);
		assertEquals("MFC SPORT", UserPrefs.mainCar.btFriendlyName);
		press((ControlScreen) current(), Canvas.KEY_POUND);
		waitFor("the main screen", () -> current() == Connect2Car.mainScreen);
		assertEquals(MFC_CAR.connectionURL,
				new Preferences("otp").get("url"));
	}

	@Test
	public void failedConnectionFromTheSearchShowsANoticeWhoseOkReturns()
			throws Exception {
		choose("SEARCH FOR CARS");
		waitForScreen(SearchUi2.class);
		SearchUi2 search = (SearchUi2) current();
		// Reports a failure while the search screen shows; the notice's SELECT must return to that
		// same search screen instance.
		Connect2Car.mfcConnection.fireConnectionFailed(new Exception(
				"MFC NOT REACHABLE"));
		waitForScreen(OTextScreen.class);
		keyPressed((OTextScreen) current(), OAbstractScreen.SELECT_KEY);
		waitFor("the search screen", () -> current() == search);
		keyPressed(search, OAbstractScreen.LEFT_SOFT_KEY);
	}

	@Test
	public void buttonsSwitchTheMfcOutputsAndTheTachFollowsTheEngine()
			throws Exception {
		UserPrefs.mainCar = MFC_CAR;
		ControlScreen control = connect();
		// HORN is on only while its key is held, whereas each full press of 2 toggles LIGHTS.
		keyPressed(control, Canvas.KEY_NUM1);
		waitFor("HORN on at the MFC", () -> StandInWorld.mfc.isOn(1));
		keyReleased(control, Canvas.KEY_NUM1);
		waitFor("HORN off at the MFC", () -> !StandInWorld.mfc.isOn(1));

		press(control, Canvas.KEY_NUM2);
		waitFor("LIGHTS on at the MFC", () -> StandInWorld.mfc.isOn(2));
		press(control, Canvas.KEY_NUM2);
		waitFor("LIGHTS off at the MFC", () -> !StandInWorld.mfc.isOn(2));

		StandInWorld.mfc.setRpm(3069);
		waitFor("the tach", () -> Connect2Car.buttonController
				.getTachValue() == 3069);
		press(control, Canvas.KEY_POUND);
		waitFor("the main screen", () -> current() == Connect2Car.mainScreen);
	}

	@Test
	public void starOpensTheSettingsMenuWithAboutMfc() throws Exception {
		UserPrefs.mainCar = new CarConnection("SIMULATION", "SIMULATION MFC",
				"SIMULATION MODE");
		ControlScreen control = connect();
		// The star key opens "MFC Configuration"; two Backs must return to the same control screen
		// instance.
		press(control, Canvas.KEY_STAR);
		waitFor("the settings menu", () -> "MFC Configuration"
				.equals(current().getTitle()));
		select("About MFC Module");
		waitFor("About", () -> "About MFC Hardware".equals(current()
				.getTitle()));
		command("Back");
		waitFor("the settings menu", () -> current() instanceof List);
		command("Back");
		waitFor("the control screen", () -> current() == control);
		press(control, Canvas.KEY_POUND);
		waitFor("the main screen", () -> current() == Connect2Car.mainScreen);
	}

	@Test
	public void helpCommandShowsTheMenusHelpFile() throws Exception {
		openSettings();
		command("HELP");
		waitFor("the help screen", () -> "SOFTDASH HELP".equals(current()
				.getTitle()));
		// The help text is the form's second item, index 1.
		String text = ((StringItem) ((Form) current()).get(1)).getText();
		assertTrue(text, text.startsWith("Installer wiring"));
		command("Back");
		waitFor("the configure menu", () -> current() instanceof List);
		command("Back");
	}

	@Test
	public void viewLogListsWhatWasLogged() throws Exception {
		choose("VIEW LOG");
		waitFor("the log", () -> "LOG SCREEN".equals(current().getTitle()));
		// The log form must hold at least one entry.
		assertTrue(((Form) current()).size() > 0);
		command("Back");
	}
	@Test
	public void passwordScreenRefusesAnUnknownIdAndAdmitsAKnownOne()
			throws Exception {
		UserPrefs.mainCar = new CarConnection("SIMULATION", "SIMULATION MFC",
				"SIMULATION MODE");
		// The finally block turns protection off and shows the main screen again, so later tests
		// sharing this static state start unprotected.
		UserPrefs.isPasswordProtected = true;
		try {
			Connect2Car.showPasswordScreen(Connect2Car.mainScreen);
			waitForScreen(PasswordScreen.class);
			PasswordScreen login = (PasswordScreen) current();
			// "9999" is no user, so login is refused; "0000" logs in as administrator.
			login.setString("9999");
			command("GO");
			waitForTitle("UNKNOWN USERID");
			assertFalse(Connect2Car.isPasswordLoggedin);
			login.setString("0000");
			command(login, "GO");
			waitForScreen(ControlScreen.class);
			assertTrue(PasswordScreen.isAdmin);
			press((ControlScreen) current(), Canvas.KEY_POUND);
			waitFor("the main screen", () -> current() == Connect2Car.mainScreen);

			// ANN is an ordinary user, so her # logs her out while the car stays connected.
			User.addUser("ANN", "DRIVER", "4321");
			Connect2Car.showPasswordScreen(Connect2Car.mainScreen);
			waitForScreen(PasswordScreen.class);
			((PasswordScreen) current()).setString("4321");
			command("GO");
			waitForScreen(ControlScreen.class);
			ControlScreen control = (ControlScreen) current();
			assertFalse(PasswordScreen.isAdmin);
			// Running an empty task on the event thread lets the queued release be handled before
			// the screen is checked.
			keyReleased(control, OAbstractScreen.RIGHT_SOFT_KEY); // GO's soft key is let go on the control screen
			onEventThread(() -> {});
			assertSame(control, current());
			press(control, Canvas.KEY_POUND); // logs the user out, the car stays
			waitForScreen(PasswordScreen.class);
			assertTrue(MFCConnection.isConnected);

			((PasswordScreen) current()).setString("4321");
			command("GO");
			waitFor("the control screen", () -> current() == control);
			// Pressing and releasing one pixel inside the exit rectangle keeps the pointer within
			// its bounds.
			Rectangle exit = control.graphicsController.pressRectangles[16];
			onEventThread(() -> { // the screen's exit area does the same
				control.pointerPressed(exit.x + 1, exit.y + 1);
				control.pointerReleased(exit.x + 1, exit.y + 1);
			});
			waitForScreen(PasswordScreen.class);
			assertTrue(MFCConnection.isConnected);

			((PasswordScreen) current()).setString("0000");
			command("GO");
			waitFor("the control screen", () -> current() == control);
			press(control, Canvas.KEY_POUND); // the administrator's # ends it
			waitFor("the main screen", () -> current() == Connect2Car.mainScreen);
			assertFalse(MFCConnection.isConnected);
		} finally {
			UserPrefs.isPasswordProtected = false;
			Connect2Car.setDisplay(Connect2Car.mainScreen);
		}
	}
}
