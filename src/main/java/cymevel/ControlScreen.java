/*
 * Turns touch presses and keypad keys into presses and releases of numbered button controls, and
 * redraws a control canvas from controller events. The constructor builds a Controller on the
 * MFCConnection streams, registers this canvas as its listener and hands that controller to every
 * entry of UserPrefs.buttonControls. Each input handler maps an event to an index from 0 to 16:
 * indices 0 to 14 are highlighted through graphicsController and forwarded to the matching button
 * control, 15 opens the settings or lbs screen, and 16 exits. exitKeyDepressed links a press to
 * its release, so the soft-key and touch exits act only on the release of a key that was seen
 * pressed. stopAll ends the session at most once per instance.
 */
package cymevel;

import com.torlalin.ui.OAbstractScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import cymevel.access.PasswordScreen;
import cymevel.lbs.ServerController;
import cymevel.mfcconfig.SettingsMenu;
import cymevel.recipe.AccessoryControl;
import cymevel.recipe.InputControl;
import cymevel.recipe.Recipe;
import cymevel.recipe.RecipeButton;
import cymevel.skin.GraphicsController;

public class ControlScreen extends Canvas implements ControllerListener {

	/**
	 * Set by the first stopAll call; later calls return at once.
	 */
	private boolean closeScreen = false;

	/**
	 * Set when the exit key or exit area is pressed and cleared when it is released, so the right
	 * soft key and the touch exit area act only on a full press and release.
	 */
	private boolean exitKeyDepressed = false;
	
	public static ControlScreen instance;

	public GraphicsController graphicsController;

	SettingsMenu mfcSettings;

	//other screens
	static final int MAINSCREEN = 1;
	static final int MENUSCREEN = 2;
	public static final int USER_LANDSCAPE = 3;
	public static final int SYSTEM_LANDSCAPE = 4;
	static final int TACH_CAL_SCREEN = 5;
	static final int BLUETOOTH_SCREEN = 6;
	static final int SECURITY_SCREEN = 7;
	static final int HIDDEN_SCREEN = 8;

	int currentScreen = MAINSCREEN;

	/**
	 * Compared with the result of getKeyName, which differs between devices, so each handler also
	 * checks raw key codes and a few alternate names.
	 */
	static final String LKEY = "LEFT";
	static final String RKEY = "RIGHT";
	static final String UKEY = "UP";
	static final String DKEY = "DOWN";
	static final String FKEY = "SELECT";
	static final String MENUKEY = "SOFT3";
	static final String SOFTLKEY = "SOFT1";
	static final String SOFTRKEY = "SOFT2";

	Displayable previousDisplay;

	public ControlScreen(Displayable previousDisplay) {

		setFullScreenMode(true);

		this.previousDisplay = previousDisplay;

		graphicsController = Connect2Car.graphicsController;
		graphicsController.setPaintCanvas(this);

		// A new Controller is created on every construction and replaces the one in
		// Connect2Car.buttonController.
		Connect2Car.buttonController = new Controller(MFCConnection.out,
			MFCConnection.in);

		Connect2Car.buttonController.addListener(this);

		// Every button control must point at the new controller before any press can reach it.
		for (int i = 0; i < UserPrefs.buttonControls.length; i++) {

			UserPrefs.buttonControls[i]
				.setController(Connect2Car.buttonController);

		}

		//autoConnect
		if (UserPrefs.autoConnect) {

			//security is active
			if (Connect2Car.userPrefs.isPasswordProtected) {

				//only turn on once logged in
				if (Connect2Car.isPasswordLoggedin)
					UserPrefs.buttonControls[15].onPress();

			}

			//no security is needed
			else
				UserPrefs.buttonControls[15].onPress();

		}

	}

	protected void showNotify() {

		repaint();

	}

	protected void sizeChanged(int w, int h) {

		System.out.print("size changed: width " + w + " height: " + h);

	}

	public void paint(Graphics g) {

		try {

			// The three handled screens draw the same offline image; any other currentScreen value
			// leaves the canvas as it is.
			if (isShown())
				switch (currentScreen) {

					case MAINSCREEN:

						g.drawImage(graphicsController.offlineImage, 0, 0, Graphics.TOP | Graphics.LEFT);

						break;

					case USER_LANDSCAPE:

						g.drawImage(graphicsController.offlineImage, 0, 0, Graphics.TOP | Graphics.LEFT);

						break;

					case SYSTEM_LANDSCAPE:

						g.drawImage(graphicsController.offlineImage, 0, 0, Graphics.TOP | Graphics.LEFT);

						break;

				}

		}

		catch (Exception ex) {

			// A painting failure is logged and does not reach the UI thread.
			LogScreen.log(LogScreen.TYPE_DEBUG,
				"exception painting Screen: " + ex.getMessage());

		}

	}

	protected void pointerPressed(int x, int y) {

		//check for the timer reset
		if (Connect2Car.passwordScreen != null) {

			if (Connect2Car.userPrefs.isPasswordProtected) {

				Connect2Car.passwordScreen.resetTimers();

			}

		}

		// Hit test with inclusive edges, x against x..x+length and y against y..y+width. The loop
		// does not stop at the first match, so overlapping areas all fire.
		for (int i = 0; i < graphicsController.pressRectangles.length; i++) {

			if (x >= graphicsController.pressRectangles[i].x
				&& x <= graphicsController.pressRectangles[i].x
					+ graphicsController.pressRectangles[i].length
				&& y >= graphicsController.pressRectangles[i].y
				&& y <= graphicsController.pressRectangles[i].y
					+ graphicsController.pressRectangles[i].width) {

				graphicsController.onPress(i);

				// Area 16 only arms the exit here; pointerReleased performs it.
				if (i == 16)
					exitKeyDepressed = true;

				//15 is our custom button
				if (i < 15) {
					System.out.println("pointer called onpress");
					UserPrefs.buttonControls[i].onPress();
				}

			}

		}

	}

	protected void pointerReleased(int x, int y) {

		for (int i = 0; i < graphicsController.pressRectangles.length; i++) {

			if (x >= graphicsController.pressRectangles[i].x
				&& x <= graphicsController.pressRectangles[i].x
					+ graphicsController.pressRectangles[i].length
				&& y >= graphicsController.pressRectangles[i].y
				&& y <= graphicsController.pressRectangles[i].y
					+ graphicsController.pressRectangles[i].width) {

				//15 is our custom button
				if (i < 15) {
					graphicsController.onRelease(i);
					UserPrefs.buttonControls[i].onRelease();
				}

				//exit command
				else if (i == 16) {

					// A release over the exit area without an earlier press there does nothing,
					// for example after a drag onto it.
					if (exitKeyDepressed) {

						graphicsController.onRelease(16);
						exitKeyDepressed = false;
						exit();

					}

				}

				//menu command
				else if (i == 15) {

					graphicsController.onRelease(i);

					// The settings menu is created on first use and reused after that.
					if (mfcSettings == null)
						mfcSettings = new SettingsMenu(Connect2Car.mDisplay,
							this);

					//security check for the menu  access
					if (!Connect2Car.userPrefs.isPasswordProtected
						|| PasswordScreen.isAdmin)
						mfcSettings.showMenu();

				}

			}

		}

	}

	protected void pointerDragged(int x, int y) {

	}

	protected void keyPressed(int keyCode) {

		//check for the timer reset
		if (Connect2Car.passwordScreen != null) {

			if (Connect2Car.userPrefs.isPasswordProtected) {

				Connect2Car.passwordScreen.resetTimers();

			}

		}

		// If getKeyName throws, "NONE" matches no name, so only the raw key code checks below can
		// match.
		String keyCodeString = "NONE";

		try {

			keyCodeString = getKeyName(keyCode);

		}

		catch (Exception ex) {

			LogScreen.log(LogScreen.TYPE_DEBUG,
				"INVALID KEYCODE REQUESTED: ");

		}

		System.out.println("KEYCODESTRING IS: " + keyCodeString + " "
			+ "|KEYCODE IS: " + keyCode + " " + "|GAME ACTION IS: "
			+ getGameAction(keyCode));

		// Directional and select keys map to buttons 10 to 14: up 10, down 11, left 12, right 13,
		// select 14.
		if (keyCodeString.equals(FKEY)
			|| keyCodeString.equals("SEMC23") || keyCode == OAbstractScreen.SELECT_KEY) {

			graphicsController.onPress(14);
			UserPrefs.buttonControls[14].onPress();

		}

		else if (keyCodeString.equals(UKEY) || keyCodeString.equals("USER5")
			|| keyCode == OAbstractScreen.UP_KEY) {

			graphicsController.onPress(10);
			UserPrefs.buttonControls[10].onPress();

		}

		else if (keyCodeString.equals(DKEY) || keyCodeString.equals("USER6")
			|| keyCode == OAbstractScreen.DOWN_KEY) {

			graphicsController.onPress(11);
			UserPrefs.buttonControls[11].onPress();

		}

		else if (keyCodeString.equals(LKEY) || keyCode == OAbstractScreen.LEFT_KEY) {

			graphicsController.onPress(12);
			UserPrefs.buttonControls[12].onPress();

		}

		else if (keyCodeString.equals(RKEY) || keyCode == OAbstractScreen.RIGHT_KEY) {

			graphicsController.onPress(13);
			UserPrefs.buttonControls[13].onPress();

		}

		//soft keys for different operator keyboards
		else if (keyCodeString.equals(SOFTLKEY) || keyCode == OAbstractScreen.LEFT_SOFT_KEY) {

			graphicsController.onPress(15);

		}

		else if (keyCodeString.equals(SOFTRKEY) || keyCode == OAbstractScreen.RIGHT_SOFT_KEY
			|| keyCodeString.equals("END")) {

			// Arms the exit so the matching release may end the session.
			exitKeyDepressed = true;

			graphicsController.onPress(16);

		}

		//number pad keys
		switch (keyCode) {

			case KEY_NUM0:

				UserPrefs.buttonControls[0].onPress();
				graphicsController.onPress(0);
				break;

			case KEY_NUM1:

				UserPrefs.buttonControls[1].onPress();
				graphicsController.onPress(1);
				break;

			case KEY_NUM2:

				UserPrefs.buttonControls[2].onPress();
				graphicsController.onPress(2);
				break;

			case KEY_NUM3:

				UserPrefs.buttonControls[3].onPress();
				graphicsController.onPress(3);
				break;

			case KEY_NUM4:

				UserPrefs.buttonControls[4].onPress();
				graphicsController.onPress(4);
				break;

			case KEY_NUM5:

				UserPrefs.buttonControls[5].onPress();
				graphicsController.onPress(5);
				break;

			case KEY_NUM6:

				UserPrefs.buttonControls[6].onPress();
				graphicsController.onPress(6);
				break;

			case KEY_NUM7:

				UserPrefs.buttonControls[7].onPress();
				graphicsController.onPress(7);
				break;

			case KEY_NUM8:

				UserPrefs.buttonControls[8].onPress();
				graphicsController.onPress(8);
				break;

			case KEY_NUM9:

				UserPrefs.buttonControls[9].onPress();
				graphicsController.onPress(9);
				break;

			case KEY_POUND:

				graphicsController.onPress(16);
				break;

			case KEY_STAR:

				graphicsController.onPress(15);
				break;

		}

	}

	protected void keyReleased(int keyCode) {

		String keyCodeString = "NONE";

		try {

			keyCodeString = getKeyName(keyCode);

		}

		catch (Exception ex) {

			LogScreen.log(LogScreen.TYPE_DEBUG,
				"INVALID KEYCODE REQUESTED: ");

		}

		if (keyCodeString.equals(FKEY) || keyCode == OAbstractScreen.SELECT_KEY
			|| keyCodeString.equals("SEMC23")) {

			graphicsController.onRelease(14);
			UserPrefs.buttonControls[14].onRelease();

		}

		else if (keyCodeString.equals(UKEY) || keyCodeString.equals("USER5")
			|| keyCode == OAbstractScreen.UP_KEY) {

			graphicsController.onRelease(10);
			UserPrefs.buttonControls[10].onRelease();

		}

		else if (keyCodeString.equals(DKEY) || keyCodeString.equals("USER6")
			|| keyCode == OAbstractScreen.DOWN_KEY) {

			graphicsController.onRelease(11);
			UserPrefs.buttonControls[11].onRelease();

			 // In simulated mode, releasing down, left or right sets the simulated ping state to
			 // disconnect, poor or good.
			 if(Connect2Car.simulated)
				 Controller.simulatedPingState = Controller.PING_DISCONNECT;

			 
		}

		else if (keyCodeString.equals(LKEY) || keyCode == OAbstractScreen.LEFT_KEY) {

			graphicsController.onRelease(12);
			UserPrefs.buttonControls[12].onRelease();

			if(Connect2Car.simulated)
				 Controller.simulatedPingState = Controller.PING_POOR;

		}

		else if (keyCodeString.equals(RKEY) || keyCode == OAbstractScreen.RIGHT_KEY) {

			graphicsController.onRelease(13);
			UserPrefs.buttonControls[13].onRelease();

			 if(Connect2Car.simulated)
				 Controller.simulatedPingState = Controller.PING_GOOD;

		}

		//soft keys for different operator keyboards
		else if (keyCodeString.equals(SOFTLKEY) || keyCodeString.equals(MENUKEY)
			|| keyCode == OAbstractScreen.LEFT_SOFT_KEY) {

			graphicsController.onRelease(15);

			if (mfcSettings == null)
				mfcSettings = new SettingsMenu(Connect2Car.mDisplay, this);

			//security check for the menu  access
			if (Connect2Car.userPrefs.isPasswordProtected) {

				//this is the admin logged in, they should be able to access all information
				if (PasswordScreen.isAdmin) {

					//show the lbs screen if we are an lbs device
					if (Connect2Car.isLbs) {

						Connect2Car.setDisplay(MainScreen.lbsScreen);

					}

					//start a setting menu
					else {

						mfcSettings.showMenu();

					}

				}

			}

			else {

				//show the lbs screen if we are an lbs device
				if (Connect2Car.isLbs) {

					Connect2Car.setDisplay(MainScreen.lbsScreen);

				}

				//start a setting menu
				else {

					mfcSettings.showMenu();

				}

			}

		}

		else if (keyCodeString.equals(SOFTRKEY) || keyCode == OAbstractScreen.RIGHT_SOFT_KEY
			|| keyCodeString.equals("END")) {

			//check on the security needed flag, if its true, and the user
			//  is not an admin then disallow this action
			if (Connect2Car.userPrefs.isPasswordProtected
				&& !PasswordScreen.isAdmin) {

				if (exitKeyDepressed) {

					System.out.println("exit key with a non Admin");
					exitKeyDepressed = false;

					Connect2Car
						.showPasswordScreen(Connect2Car.mainScreen.getControlScreen());
				}
				return;

			}

			//ignore if controller is being used
			if (Connect2Car.isLbs
				&& Connect2Car.mainScreen.serverControl.active) {

				graphicsController.onRelease(16);

				Connect2Car.setDisplay(MainScreen.lbsScreen);

			}

			//  this is the  previous exit key condition
			else if (exitKeyDepressed) {

				graphicsController.onRelease(16);
				exitKeyDepressed = false;
				stopAll();

			}

		}

		switch (keyCode) {

			case KEY_NUM0:

				graphicsController.onRelease(0);
				UserPrefs.buttonControls[0].onRelease();
				break;

			case KEY_NUM1:

				graphicsController.onRelease(1);
				UserPrefs.buttonControls[1].onRelease();
				break;

			case KEY_NUM2:

				graphicsController.onRelease(2);
				UserPrefs.buttonControls[2].onRelease();
				break;

			case KEY_NUM3:

				graphicsController.onRelease(3);
				UserPrefs.buttonControls[3].onRelease();
				break;

			case KEY_NUM4:

				graphicsController.onRelease(4);
				UserPrefs.buttonControls[4].onRelease();
				break;

			case KEY_NUM5:

				graphicsController.onRelease(5);
				UserPrefs.buttonControls[5].onRelease();
				break;

			case KEY_NUM6:

				graphicsController.onRelease(6);
				UserPrefs.buttonControls[6].onRelease();
				break;

			case KEY_NUM7:

				graphicsController.onRelease(7);
				UserPrefs.buttonControls[7].onRelease();
				break;

			case KEY_NUM8:

				graphicsController.onRelease(8);
				UserPrefs.buttonControls[8].onRelease();
				break;

			case KEY_NUM9:

				graphicsController.onRelease(9);
				UserPrefs.buttonControls[9].onRelease();
				break;

			// Unlike the soft key, # exits on release without checking exitKeyDepressed.
			case KEY_POUND:

				graphicsController.onRelease(16);
				exitKeyDepressed = false;
				exit();
				break;

			case KEY_STAR:

				//force this off
				graphicsController.onRelease(15);

				if (mfcSettings == null)
					mfcSettings = new SettingsMenu(Connect2Car.mDisplay, this);

				//security check for the menu  access
				if (!Connect2Car.userPrefs.isPasswordProtected
					|| PasswordScreen.isAdmin)
					mfcSettings.showMenu();

				break;

		}

	}

	/**
	 * The # key and the exit area: a non admin is sent to the password
	 * screen and the session stays, else the session ends.
	 */
	private void exit() {
		if (Connect2Car.userPrefs.isPasswordProtected && !PasswordScreen.isAdmin)
			Connect2Car
				.showPasswordScreen(Connect2Car.mainScreen.getControlScreen());
		else
			stopAll();
	}

	/**
	 * Synchronized with the closeScreen guard so that lost connection and user exit, even from
	 * different threads, tear down only once. The order is: show disconnect, stop graphics, stop
	 * the controller, close connections, go back to the previous display.
	 */
	public synchronized void stopAll() {

		//called several times?? lost connection etc.
		if (closeScreen)
			return;

		closeScreen = true;

		graphicsController.pingUpdate(Controller.PING_DISCONNECT);

		//stop this anyway
		graphicsController.stopAll();

		Connect2Car.buttonController.stopAll();

		Connect2Car.mfcConnection.closeConnections();

		Connect2Car.setDisplay(previousDisplay);

	}

	/**
	 * The session is not torn down while Controller.endAllRecipes is true.
	 */
	public void lostConnection(String reason) {

		LogScreen.log(LogScreen.TYPE_INFO, reason);

		if (!Controller.endAllRecipes)
			stopAll();

	}

	public void outputChange(AccessoryControl c) {

		graphicsController.outputChange(c);

	}

	public void tachChange(int value) {

		graphicsController.updateTach(value);

	}

	public void recipeStateChange(RecipeButton pushed, int newRecipeState) {

		// On lbs devices, a recipe that ends with the release end type is released here first, so
		// its button goes back to neutral before the new state is shown.
		if (Connect2Car.isLbs) {

			//this is a brelease if its ending, so put the UI into the neutral state
			if (newRecipeState == Controller.STARTSTEPS_ENDED
				&& pushed.recipe.endType.equals(Recipe.END_TYPE_RELEASE)) {

				pushed.onRelease();

			}

			graphicsController.showButtonState(pushed, newRecipeState);

		}

		else {

			graphicsController.showButtonState(pushed, newRecipeState);

		}

	}

	public void pingUpdate(int pingColor) {

		graphicsController.pingUpdate(pingColor);

	}

	/**
	 * Remembers that this instance saw the ignition turn on, so a lockout happens only on an
	 * on-to-off change. For example, inputs on then off give one lockout, and off alone at start
	 * gives none.
	 */
	boolean ignitionEnabled = false;

	public void inputChange(InputControl i) {

		//ignition changed, set it to be locked, grey out the incar button on lbs

		if (i.id == 0) {

			Connect2Car.switchInput.state = i.state;

			if (UserPrefs.isPasswordProtected) {

				if (i.state) {

					ignitionEnabled = true;
					// Logging is switched on only for these access entries and switched off again
					// afterwards.
					LogScreen.enableLog = true;
					LogScreen.log(LogScreen.TYPE_ACCESS, "IGNITION ENABLED");
					LogScreen.enableLog = false;

				}

				if (!i.state && ignitionEnabled) {

					LogScreen.enableLog = true;
					LogScreen.log(LogScreen.TYPE_ACCESS, "IGNITION DISABLED");
					LogScreen.log(LogScreen.TYPE_ACCESS, "ACCESS LOCKED OUT:");
					LogScreen.enableLog = false;
					// On the lockout this presses button 2, clears the login and shows the
					// password screen, so the user must log in again.
					UserPrefs.buttonControls[2].onPress();

					ignitionEnabled = false;

					//make them type password again
					Connect2Car.isPasswordLoggedin = false;

					Connect2Car
						.showPasswordScreen(Connect2Car.mainScreen.controlScreen);

				}

			}

			//only for lbs devices here
			if (Connect2Car.isLbs) {

				// custom button on lbs is incar pressed
				if (i.state)
					graphicsController.onPress(14);

				// custom button on lbs is incar released
				else
					graphicsController.onRelease(14);

			}

		}

	}

}
