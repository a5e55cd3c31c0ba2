/*
 * Builds the start screen: a one-column composite screen whose only component is a scroll list of
 * the six OPTIONS, with a SELECT soft key on the right and EXIT on the left. Both the list's
 * select key and the SELECT soft key call runOption with the list's selected index, and runOption
 * opens the matching screen or starts the work. The screen takes over the shared MFC connection's
 * events, and connectionEstablished moves the display to a new ControlScreen. The tracking fields
 * are static, so every main screen that a skin load builds shares them.
 */
package cymevel;

import com.torlalin.ui.OCommandAction;
import com.torlalin.ui.OCompositeScreen;
import com.torlalin.ui.OScrollList;
import com.torlalin.ui.OSoftKey;
import com.torlalin.ui.OUILook;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import cymevel.configuration.ConfigureMenu;
import cymevel.lbs.EventNotify;
import cymevel.lbs.ServerController;

/**
 * The main screen: lists what SoftDash offers and hands an established MFC
 * connection on to the control screen.
 */
public class MainScreen extends OCompositeScreen implements
		MFCConnectionListener, CommandListener {

	/**
	 * The step of the constructor that was reached, printed when it fails.
	 */
	public static int failurePoint = 0;

	/**
	 * The tracking status screen.
	 */
	public static Displayable lbsScreen;

	public ControlScreen controlScreen;

	/**
	 * The tracking session; it outlives a main screen rebuilt by a skin load.
	 */
	public static ServerController serverControl;

	private static EventNotify eventNotify;

	private OScrollList optionList;

	private ConnectingScreen connectingScreen;

	private SearchUi2 carSearch;

	private SearchUi2 gpsSearch;

	/**
	 * These are indices into OPTIONS. runOption receives the list's selected index, so these
	 * values and the order of OPTIONS must stay in step.
	 */
	private static final int CONNECT = 0;
	private static final int SEARCH = 1;
	private static final int SETTINGS = 2;
	private static final int TRACKING = 3;
	private static final int VIEW_LOG = 4;
	private static final int EXIT = 5;

	private static final String[] OPTIONS = { "CONNECT TO LAST CAR",
			"SEARCH FOR CARS", "SETTINGS", "TRACKING", "VIEW LOG", "EXIT" };

	private final Command CMD_MAIN = new Command("MAIN MENU", Command.BACK, 0);

	private final Command CMD_PAIR_GPS = new Command("PAIR GPS",
			Command.SCREEN, 1);

	public MainScreen() {
		super("SOFTDASH", OUILook.BOLD_MEDIUM, 1);
		failurePoint = 1;
		optionList = new OScrollList(getWidth(), getBodyHeight(),
				OUILook.BOLD_LARGE, OUILook.PLAIN_LARGE);
		optionList.populate(OPTIONS);
		// Row 0 holds nothing, so the layout starts the list at the top gap of the body.
		add(optionList, 0, 1, 1);
		failurePoint = 2;

		// One action serves the list's select key and the SELECT soft key, so both run whichever
		// entry is selected when the key is pressed.
		OCommandAction selectAction = new OCommandAction() {
			public void performAction() {
				runOption(optionList.getSelectedIndex());
			}
		};
		optionList.selectKey.setAction(selectAction);
		OSoftKey selectKey = new OSoftKey("SELECT");
		selectKey.setAction(selectAction);
		addSoftKey(selectKey, RIGHT_SOFT_KEY);
		OSoftKey exitKey = new OSoftKey("EXIT");
		exitKey.setAction(new OCommandAction() {
			public void performAction() {
				runOption(EXIT);
			}
		});
		addSoftKey(exitKey, LEFT_SOFT_KEY);
		failurePoint = 3;

		// a skin load builds a new main screen, which takes over the events
		Connect2Car.mfcConnection.removeListener(Connect2Car.mainScreen);
		// This is added after the old main screen is removed, so connection events reach only this
		// screen.
		Connect2Car.mfcConnection.addListener(this);
		failurePoint = 4;
	}

	void runOption(int option) {
		switch (option) {
		case CONNECT:
			// The type is set before connecting because connectionEstablished ignores a connection
			// of any other device type.
			MFCConnection.remoteDeviceType = MFCConnection.REMOTE_MFC_TYPE;
			// When a connection is live and its control screen exists, the code goes straight back
			// to that screen instead of reconnecting.
			if (MFCConnection.isConnected && controlScreen != null) {
				Connect2Car.setDisplay(controlScreen);
				return;
			}
			final CarConnection car = Connect2Car.userPrefs.mainCar;
			// The connecting screen is built once and then shown again with the name of the
			// current main car.
			if (connectingScreen == null)
				connectingScreen = new ConnectingScreen(this, car.btFriendlyName);
			connectingScreen.showScreen(this, car.btFriendlyName);
			Connect2Car.setDisplay(connectingScreen);
			// openConnection runs on its own thread, so this call returns and the connecting
			// screen can be shown. The outcome comes back through the listener methods below.
			new Thread() {
				public void run() {
					Connect2Car.mfcConnection.openConnection(car);
				}
			}.start();
			break;
		case SEARCH:
			MFCConnection.remoteDeviceType = MFCConnection.REMOTE_MFC_TYPE;
			if (carSearch == null)
				carSearch = new SearchUi2(this);
			Connect2Car.setDisplay(carSearch);
			break;
		case SETTINGS:
			new ConfigureMenu(Connect2Car.mDisplay, this).showMenu();
			break;
		case TRACKING:
			// initializeLBSController must run first, because it creates lbsScreen, the screen
			// that showGPSScreen displays.
			initializeLBSController();
			showGPSScreen();
			break;
		case VIEW_LOG:
			LogScreen.viewLog(this);
			break;
		case EXIT:
			Connect2Car.instance.quitApp();
			break;
		}
	}

	public ControlScreen getControlScreen() {
		return controlScreen;
	}

	/**
	 * Starts tracking: the report of the car's and the external GPS's state,
	 * refreshed on the status screen while the session is active.
	 */
	public void initializeLBSController() {
		// serverControl is static, so the session and its status form are built once per run.
		// Later calls only show the form that already exists.
		if (serverControl != null)
			return;
		Connect2Car.isLbs = true;
		eventNotify = new EventNotify();
		if (Connect2Car.buttonController != null)
			Connect2Car.buttonController.addListener(eventNotify);
		Form statusForm = new Form("TRACKING STATUS");
		// The ServerController rewrites this item's text on every pass, and that is how the status
		// form refreshes.
		StringItem report = new StringItem(null, "");
		statusForm.append(report);
		statusForm.addCommand(CMD_MAIN);
		statusForm.addCommand(CMD_PAIR_GPS);
		statusForm.setCommandListener(this);
		lbsScreen = statusForm;
		serverControl = new ServerController(eventNotify, report);
		serverControl.start();
	}

	public void showGPSScreen() {
		Connect2Car.setDisplay(lbsScreen);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == CMD_MAIN) {
			// The target is Connect2Car.mainScreen rather than this, because after a skin load
			// that is the newer screen.
			Connect2Car.setDisplay(Connect2Car.mainScreen);
		} else if (c == CMD_PAIR_GPS) {
			// The GPS device type makes connectionEstablished ignore the connection that results.
			// The search screen is given the status form.
			MFCConnection.remoteDeviceType = MFCConnection.REMOTE_GPS1_TYPE;
			if (gpsSearch == null)
				gpsSearch = new SearchUi2(lbsScreen);
			Connect2Car.setDisplay(gpsSearch);
		}
	}

	/*
	 * Implementation of the MFCConnectionListener interface.
	 */

	public void connectionEstablished() {
		if (MFCConnection.remoteDeviceType != MFCConnection.REMOTE_MFC_TYPE)
			return;
		// Each established connection gets a new control screen. The tracking listener joins the
		// button controller only once tracking has started.
		controlScreen = new ControlScreen(this);
		if (eventNotify != null)
			Connect2Car.buttonController.addListener(eventNotify);
		changeLogo(0);
		Connect2Car.setDisplay(controlScreen);
	}

	public void connectionFailed(Exception ex) {
		changeLogo(0);
	}

	public void closedConnection() {
		changeLogo(0);
	}

	public void notifyException(Exception ex) {
	}

	public void statusUpdate(String update) {
	}

	public void deviceDiscovered(String name) {
	}

	public void searchTerminated(String reason) {
	}

	public void searchError() {
	}
}
