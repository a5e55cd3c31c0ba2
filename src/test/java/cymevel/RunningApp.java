package cymevel;

import java.lang.reflect.Method;
import java.util.Vector;

import static org.junit.Assert.assertTrue;

import javax.bluetooth.RemoteDevice;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

import com.torlalin.ui.OAbstractScreen;

import stubs.StandInWorld;

/**
 * Starts SoftDash once per test JVM in MicroEmulator's Headless runner, in
 * one emulated Bluetooth world with the stand-ins of stubs/, and acts on its
 * screens the way a user does.
 */
public class RunningApp {

	/** The MFC stand-in's Serial Port service as the app's service search finds it. */
	static final CarConnection MFC_CAR = new CarConnection(
			"btspp://0B1000000001:1;authenticate=false;encrypt=false;master=false",
			"0B1000000001", "MFC SPORT");

	interface Condition {
		boolean holds() throws Exception;
	}

	private static boolean started;

	/**
	 * The app starts once per JVM; later calls return at once, so all tests share its static
	 * state.
	 */
	static synchronized void start() throws Exception {
		if (started)
			return;
		started = true;
		StandInWorld.startDevices();
		Headless.main(new String[] { "--usesystemclassloader",
				"cymevel.Connect2Car" });
		// mainScreen != null keeps a null display from passing as null == null.
		waitFor("the main screen", () -> current() == Connect2Car.mainScreen
				&& Connect2Car.mainScreen != null);
	}

	/**
	 * Chooses an entry of the main screen's list with the arrow keys and
	 * the select key.
	 */
	static void choose(String entry) throws Exception {
		MainScreen main = Connect2Car.mainScreen;
		// Must match the main screen's entries in order. Six UP presses reach the first entry from
		// anywhere, then i DOWN presses reach entry i; an unknown entry runs past the array.
		String[] entries = { "CONNECT TO LAST CAR", "SEARCH FOR CARS",
				"SETTINGS", "TRACKING", "VIEW LOG", "EXIT" };
		for (int i = 0; i < entries.length; i++)
			keyPressed(main, OAbstractScreen.UP_KEY);
		for (int i = 0; !entries[i].equals(entry); i++)
			keyPressed(main, OAbstractScreen.DOWN_KEY);
		keyPressed(main, OAbstractScreen.SELECT_KEY);
	}

	/**
	 * Opens the configure menu from the main screen.
	 */
	static void openSettings() throws Exception {
		choose("SETTINGS");
		waitForTitle("SoftDash Configuration");
	}

	static void waitForTitle(final String title) throws Exception {
		waitFor(title, () -> title.equals(current().getTitle()));
	}

	/**
	 * Connects to the last car from the main screen and waits for the
	 * control screen.
	 */
	static ControlScreen connect() throws Exception {
		choose("CONNECT TO LAST CAR");
		waitForScreen(ControlScreen.class);
		return (ControlScreen) current();
	}

	/**
	 * Presses and releases a key on the control screen.
	 */
	static void press(ControlScreen screen, int keyCode) throws Exception {
		keyPressed(screen, keyCode);
		keyReleased(screen, keyCode);
	}

	/**
	 * Delivers a key on MicroEmulator's event thread, where the handset
	 * delivers it (repaints from other threads race in its dispatcher).
	 */
	static void keyPressed(final Canvas screen, final int keyCode)
			throws Exception {
		onEventThread(() -> {
			if (screen instanceof ControlScreen)
				((ControlScreen) screen).keyPressed(keyCode);
			else
				((OAbstractScreen) screen).keyPressed(keyCode);
		});
	}

	static void keyReleased(final ControlScreen screen, final int keyCode)
			throws Exception {
		onEventThread(() -> screen.keyReleased(keyCode));
	}

	/**
	 * callSerially runs the action on the event thread; the flag lets the caller wait until it has
	 * run.
	 */
	static void onEventThread(final Runnable action) throws Exception {
		final boolean[] done = { false };
		Connect2Car.mDisplay.callSerially(() -> {
			action.run();
			done[0] = true;
		});
		waitFor("the event thread", () -> done[0]);
	}

	/**
	 * Picks a found device by name on a search screen, as the user moves down
	 * to it from the REFRESH button and selects it.
	 */
	static void pickDevice(SearchUi2 search, String name) throws Exception {
		int index = -1;
		// First device whose friendly name matches.
		for (int i = 0; i < MFCConnection.devices.size() && index < 0; i++)
			if (((RemoteDevice) MFCConnection.devices.elementAt(i))
					.getFriendlyName(false).equals(name))
				index = i;
		assertTrue(name + " found", index >= 0);
		// The list starts two presses above device 0, so device 1 takes three DOWN presses.
		for (int i = 0; i < index + 2; i++)
			keyPressed(search, OAbstractScreen.DOWN_KEY);
		keyPressed(search, OAbstractScreen.SELECT_KEY);
	}

	/**
	 * Refreshes the search screen on show and waits until the stand-ins are
	 * found.
	 */
	static SearchUi2 searchDevices() throws Exception {
		waitForScreen(SearchUi2.class);
		SearchUi2 search = (SearchUi2) current();
		keyPressed(search, OAbstractScreen.RIGHT_SOFT_KEY);
		waitFor("the inquiry", () -> MFCConnection.devices.size() == 2
				&& !MFCConnection.inquiryStarted);
		return search;
	}

	static Displayable current() {
		return Connect2Car.mDisplay == null ? null : Connect2Car.mDisplay
				.getCurrent();
	}

	/**
	 * Polls every 50 ms for up to 20 s; a timeout names the wait and the screen on show.
	 */
	static void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what
						+ "; on screen: " + describe(current()));
			Thread.sleep(50);
		}
	}

	static void waitForScreen(final Class type) throws Exception {
		waitFor("a " + type.getName(), () -> type.isInstance(current()));
	}

	static String describe(Displayable d) {
		return d == null ? "nothing" : d.getClass().getName() + " \""
				+ d.getTitle() + "\"";
	}

	/**
	 * Runs the command with this label of the screen on show, as its soft
	 * key or menu would.
	 */
	static void command(String label) throws Exception {
		command(current(), label);
	}

	static void command(Displayable d, String label) throws Exception {
		// getCommands and getCommandListener are not public MIDP API, so they are reached by
		// reflection.
		Method getCommands = Displayable.class
				.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		Vector commands = (Vector) getCommands.invoke(d);
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			// Runs the first command with this label.
			if (c.getLabel().equals(label)) {
				run(listener(d), c, d);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on "
				+ describe(d));
	}

	/**
	 * Dismisses the alert on show, as its Done key would.
	 */
	static void dismiss() throws Exception {
		waitFor("an alert", () -> current() instanceof Alert);
		run(listener(current()), Alert.DISMISS_COMMAND, current());
	}

	/**
	 * Selects the entry that starts with text in the list on show.
	 */
	static void select(String text) throws Exception {
		List list = (List) current();
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).startsWith(text)) {
				// Selects the entry first so the listener reads it on SELECT_COMMAND.
				list.setSelectedIndex(i, true);
				run(listener(list), List.SELECT_COMMAND, list);
				return;
			}
		throw new AssertionError("no entry " + text + " in " + describe(list));
	}

	/**
	 * Runs a command on the event thread, as the handset does.
	 */
	static void run(final CommandListener listener, final Command c,
			final Displayable d) throws Exception {
		onEventThread(() -> listener.commandAction(c, d));
	}

	static CommandListener listener(Displayable d) throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommandListener");
		m.setAccessible(true);
		return (CommandListener) m.invoke(d);
	}
}
