/*
 * Runs the application's MIDlet lifecycle and keeps its shared state in static fields that other
 * screens read and write. On first start it shows a splash screen, fills the eight switch slots
 * with on/off command bytes, creates the connection object and loads preferences. If creating the
 * connection fails, it retries once without Bluetooth. loadingDone builds the main screen, arms
 * the password lock if one is set, and replaces the splash with the next screen. setDisplay sends
 * screen changes to the password screen while it is locked, and currentDisplay is the screen a
 * resume restores. Vibration and sound run on their own threads, and an optional Timer quits the
 * application at the preferred shutdown time.
 */
package cymevel;

import com.torlalin.ui.OHandset;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Ticker;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

import cymevel.access.PasswordScreen;
import cymevel.configuration.SkinPrefsUi;
import cymevel.pattern.menu.MenuElement;
import cymevel.recipe.InputControl;
import cymevel.skin.GraphicsController;
import cymevel.skin.SplashScreenCanvas;

public class Connect2Car extends MIDlet {

	/**
	 * Set by pauseApp and cleared by startApp, so the next startApp knows whether to resume or do
	 * a full start.
	 */
	boolean pausedState = false;

	/**
	 * Last screen shown through setDisplay or chosen by loadingDone; startApp shows it again on
	 * resume.
	 */
	public static Displayable currentDisplay;
	public static Display mDisplay;

	public static Ticker mTicker = new Ticker(
			"www.dashlnk.example | More info on www.dashlink.example ");
	public static Connect2Car instance;
	public static UserPrefs userPrefs;
	/**
	 * One slot per physical switch, always eight; initializeSwitches fills every slot according to
	 * the preferred version.
	 */
	public static Switch[] realSwitches = new Switch[8];
	LogScreen logscreen = new LogScreen();
	public static boolean simulated = false;
	public static Controller buttonController;
	public static GraphicsController graphicsController = new GraphicsController();
	public static SplashScreenCanvas splashScreen;
	public static MFCConnection mfcConnection;
	public static InputControl switchInput = new InputControl();
	public static PasswordScreen passwordScreen;

	/**
	 * While true and a password is set, setDisplay shows the password screen in place of any other
	 * screen.
	 */
	public static boolean isPasswordLocked = false;

	public static boolean isPasswordLoggedin = false;

	public static boolean powerSaveMode = false;

	public static boolean isLbs = false;
	public static MainScreen mainScreen;

	public Connect2Car() {
	}

	public void startApp() {
		// On resume the whole start sequence is skipped, so the splash, switches, connection,
		// preferences and shutdown timer from the first start are kept.
		if (pausedState) {
			// Resuming after pauseApp: restore the last shown screen.
			System.out.println("SOFTDASH PAUSED");
			pausedState = false;
			// If nothing has been shown yet, it falls back to the main screen; if that is also
			// null, the display is left as it is.
			if (currentDisplay == null) {
				if (mainScreen != null)
					mDisplay.setCurrent(mainScreen);
			} else
				mDisplay.setCurrent(currentDisplay);
			return;
		}

		// The static instance must be set before anything that uses it: skinLoadingFaliure,
		// playAudio and the shutdown task all reach the MIDlet through it.
		OHandset.setMIDlet(this);
		instance = this;
		mDisplay = mDisplay.getDisplay(this);
		LogScreen.startLog();
		splashScreen = new SplashScreenCanvas(mDisplay, mainScreen);
		try {
			Image splashImage = Image.createImage("/images/splash.png");
			splashScreen.backGroundImage = splashImage;
		} catch (Exception ex) {
			LogScreen.log(LogScreen.TYPE_ERROR, "Unable to load splash Image "
					+ ex.getMessage());

		}
		// The splash stays up until loadingDone calls killSplash and moves to the screen chosen
		// there.
		splashScreen.showSplash();
		splashScreen.setMessage("Splashing Screen");
		initializeSwitches();

		try {
			mfcConnection = new MFCConnection();
		} catch (Exception ex) {
			// Logging is switched on only around these messages and then forced off, whatever its
			// state was before.
			LogScreen.enableLog = true;
			LogScreen.log(LogScreen.TYPE_ERROR,
					"Unable to Load Bluetooth Profile JSR-82" + ex.getMessage());
			LogScreen.enableLog = false;
			try {
				LogScreen.enableLog = true;
				LogScreen.log(LogScreen.TYPE_ERROR,
						"Attempting to initialize Software without Bluetooth");
				LogScreen.enableLog = false;
				// The flag is set on the object left from the failed attempt before a second
				// MFCConnection is built.
				mfcConnection.ignoreBluetooth = true;
				mfcConnection = new MFCConnection();
			} catch (Exception failed) {
				LogScreen.enableLog = true;
				LogScreen
						.log(LogScreen.TYPE_ERROR,
								"Non-Bluetooth Initialization still fails: Contact support@dashlink.example .They always have a fix "
										+ failed.getMessage());
				LogScreen.enableLog = false;
			}
		}

		try {
			userPrefs = new UserPrefs();
		} catch (Exception rse) {
			LogScreen.enableLog = true;
			LogScreen.log(LogScreen.TYPE_ERROR, "Could not load user Preferences");
			LogScreen.log(LogScreen.TYPE_ERROR, rse.toString());
			LogScreen.enableLog = false;
		}
		// Auto shutdown is scheduled only on a full start, because the resume path returns
		// earlier.
		if (userPrefs.enableAutoShutDown) {
			scheduleShutDown();
		}
	}

	/**
	 * Holds the message of the exception thrown while building the main screen, so the alert can
	 * show it.
	 */
	public static String mainScreenException = "";

	/**
	 * Builds the main screen and hands control from the splash to it. If construction fails,
	 * mainScreen stays null, an alert is shown and the method returns before the password and
	 * screen steps, so the splash is not killed.
	 */
	public static void loadingDone() {

		try {
			mainScreen = new MainScreen();
		} catch (Exception ex) {
			mainScreenException = ex.getMessage();
			System.out.println("Could not load mainscreen " + ex.getMessage());
			System.out.println("FailurePoint=: " + mainScreen.failurePoint);
		}

		if (mainScreen == null) {
			// The alert stays up until the user dismisses it, then the log form is shown so the
			// logged errors can be read.
			showExceptionAlert(
					"Softdash skin files have failed to initialize:"
							+ mainScreenException
							+ " \nPlease contact your support@dashlink.example. Please mention the phone/device name.",
					LogScreen.getLogForm());
			return;
		}

		// The password screen is built only once and registered with the connection as a listener;
		// later calls reuse it.
		if (userPrefs.isPasswordProtected) {
			if (passwordScreen == null) {
				System.out.println("I am pre initializing here");
				passwordScreen = new PasswordScreen(mainScreen);
				mfcConnection.addListener(passwordScreen);
			}
			isPasswordLocked = true;
		}
		// With LBS ready, the LBS controller is started first, and its screen becomes both the
		// splash's next screen and the screen restored on resume.
		if (userPrefs.is_Lbs_Ready) {
			mainScreen.initializeLBSController();
			splashScreen.nextScreen = mainScreen.lbsScreen;
			currentDisplay = mainScreen.lbsScreen;
		} else {
			splashScreen.nextScreen = mainScreen;
			currentDisplay = mainScreen;
		}

		splashScreen.killSplash();
		String audioFile = "/audio/connect2car.wav";
		playAudio(audioFile);

	}

	/**
	 * Called when the chosen skin cannot load. It opens the skin selection screen and then the log
	 * view, which returns to that selection, and explains in the log that another skin must be
	 * picked.
	 */
	public static void skinLoadingFaliure(Exception ex) {

		try {
			SkinPrefsUi skinSelect = new SkinPrefsUi(splashScreen);
			skinSelect.onDisplay(new MenuElement("RE-SELECT SKIN"));
			LogScreen.viewLog(skinSelect);
			try {
				// Short pause between showing the log view and playing the error sound; an
				// interrupt only shortens the pause.
				Thread.sleep(100);
			} catch (InterruptedException ex2) {

			}
			AlertType.ERROR.playSound(Display.getDisplay(instance));
			LogScreen.enableLog = true;
			LogScreen.log(LogScreen.TYPE_ERROR,
					"Could not load skin " + userPrefs.defaultSkin);
			LogScreen.log(LogScreen.TYPE_DEBUG, ex.getMessage());
			LogScreen
					.log(
							LogScreen.TYPE_INFO,
							"YOU WILL HAVE TO SELECT ANOTHER SKIN. CLICK BACK TO CONTINUE");
			LogScreen.enableLog = false;
			return;

		} finally {

		}
	}

	/**
	 * Only records the flag; nothing in this class acts on it.
	 */
	public void powerSave(boolean activate) {
		if (activate) {
			powerSaveMode = true;

		} else {
			powerSaveMode = false;
		}

	}

	/**
	 * notifyPaused tells the platform the MIDlet is paused, and pauseApp sets the flag so the next
	 * startApp takes the resume path.
	 */
	public void suspend() {
		notifyPaused();
		pauseApp();

	}

	public void pauseApp() {
		pausedState = true;
	}

	/**
	 * Null is ignored. When a password is set and the lock is on, any screen other than the
	 * password screen is replaced by it. A password screen created here is not registered as a
	 * connection listener, unlike the one made in loadingDone or showPasswordScreen.
	 */
	public static void setDisplay(Displayable displayable) {
		if (displayable == null)
			return;
		if (userPrefs.isPasswordProtected && isPasswordLocked
				&& !(displayable instanceof PasswordScreen)) {
			System.out.println("password is locked");
			if (passwordScreen == null)
				passwordScreen = new PasswordScreen(displayable);
			currentDisplay = passwordScreen;
			mDisplay.setCurrent(passwordScreen);
			return;
		}
		currentDisplay = displayable;
		mDisplay.setCurrent(currentDisplay);

	}

	/**
	 * Locks the application and shows the password screen. setGoBack records the screen to return
	 * to, so a screen already built for another target is pointed at the new one. The
	 * PasswordScreen passes the instanceof test, so setDisplay shows it directly.
	 */
	public static void showPasswordScreen(Displayable displayable) {

		if (passwordScreen == null) {
			passwordScreen = new PasswordScreen(displayable);
			mfcConnection.addListener(passwordScreen);
		}
		passwordScreen.setGoBack(displayable);
		isPasswordLocked = true;
		setDisplay(passwordScreen);
	}

	public void destroyApp(boolean unconditional) {

	}

	/**
	 * notifyDestroyed comes first; destroyApp here has an empty body, and clearing instance makes
	 * later static uses of it see null.
	 */
	public void quitApp() {
		notifyDestroyed();
		instance.destroyApp(true);
		instance = null;
	}

	/**
	 * The timeout is FOREVER, so the alert waits for the user before next_screen is shown.
	 */
	public static void showExceptionAlert(String exception,
			Displayable next_screen) {
		Alert alert = new Alert("Problem", exception, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		mDisplay.setCurrent(alert, next_screen);
	}

	/**
	 * Does nothing when vibration is off in preferences. A delay below 200 ms is raised to 200.
	 */
	public static void doVibrate(int delay, final int repeat) {

		if (!userPrefs.enableVibration)
			return;
		if (delay < 200)
			delay = 200;

		// A copy declared final so the anonymous thread can read it. delay itself is reassigned,
		// so the thread cannot use it.
		final int duration = delay;

		Thread t = new Thread() {
			public void run() {
				int iteration = 0;
				// Each pass vibrates and then sleeps for the same time, so pulses run back to
				// back. For example, delay 100 and repeat 3 give three 200 ms pulses over about
				// 600 ms. A repeat of zero or less plays none.
				while (iteration < repeat) {
					try {
						iteration++;
						mDisplay.vibrate(duration);

						// An interrupted sleep is ignored, so the next pulse may start early.
						try {
							Thread.sleep(duration);

						} catch (InterruptedException ex) {
						}
					} catch (Exception ex) {
						LogScreen.log(LogScreen.TYPE_DEBUG, "VIBRATION ERROR: "
								+ ex.getMessage());
					}
				}
			}
		};
		t.start();
	}

	/**
	 * Plays a bundled WAV resource on its own thread when audio is enabled, so the caller is not
	 * blocked while the player is created and started.
	 */
	public static void playAudio(final String audioFile) {
		if (userPrefs.enableAudio) {
			Thread t = new Thread() {
				public void run() {
					try {
						InputStream in = instance.getClass()
								.getResourceAsStream(audioFile);
						Player p = Manager.createPlayer(in, "audio/X-wav");

						// The listener closes the player when the clip finishes, releasing it
						// without the caller keeping a reference.
						PlayerListener pListener = new PlayerListener() {
							public void playerUpdate(Player player,
									String event, Object eventData) {
								if (event.equals(PlayerListener.END_OF_MEDIA))
									player.close();
								if (event.equals(PlayerListener.CLOSED));
							}
						};
						p.addPlayerListener(pListener);
						// realize is called before start so that a failure to load the media is
						// thrown here and caught by the handlers below.
						p.realize();
						p.start();
					} catch (MediaException pe) {
						LogScreen
								.log(LogScreen.TYPE_DEBUG, "Could not load audio "+ pe.getMessage());
					} catch (Exception ioe) {
						LogScreen.log(LogScreen.TYPE_DEBUG,
								"Could not load audio " + ioe.getMessage());
						System.out.println("Could not load audio "
								+ ioe.getMessage());

					}

				}
			};
			t.start();
		}
	}

	/**
	 * Chooses one of two command sets from the preferred version and stores a Switch with its
	 * number and on/off command arrays in each of the eight slots.
	 */
	public void initializeSwitches() {
		if (userPrefs.mfcVersion == 2) {
			// The switch indexes actual switch number minus one.
			byte[] onCommand = { 0x41, 0x05, 0x53, 0x4f, (byte) 0xff,
					(byte) 0xff, 0x18 };
			byte[] offCommand = { 0x41, 0x05, 0x53, 0x46, (byte) 0xff,
					(byte) 0xff, 0x18 };
			realSwitches[3] = new Switch(4, onCommand, offCommand);

			byte[] onCommand2 = { 0x41, 0x05, 0x53, 0x4f, (byte) 0xff,
					(byte) 0xff, 0x17 };
			byte[] offCommand2 = { 0x41, 0x05, 0x53, 0x46, (byte) 0xff,
					(byte) 0xff, 0x17 };
			realSwitches[2] = new Switch(3, onCommand2, offCommand2);

			byte[] onCommand3 = { 0x41, 0x05, 0x53, 0x4f, (byte) 0xff,
					(byte) 0xff, 0x16 };
			byte[] offCommand3 = { 0x41, 0x05, 0x53, 0x46, (byte) 0xff,
					(byte) 0xff, 0x16 };
			realSwitches[1] = new Switch(2, onCommand3, offCommand3);

			byte[] onCommand4 = { 0x41, 0x05, 0x53, 0x4f, (byte) 0xff,
					(byte) 0xff, 0x15 };
			byte[] offCommand4 = { 0x41, 0x05, 0x53, 0x46, (byte) 0xff,
					(byte) 0xff, 0x15 };
			realSwitches[0] = new Switch(1, onCommand4, offCommand4);

			byte[] onCommand5 = { 0x41, 0x05, 0x53, 0x4f, (byte) 0xff,
					(byte) 0xff, 0x11 };
			byte[] offCommand5 = { 0x41, 0x05, 0x53, 0x46, (byte) 0xff,
					(byte) 0xff, 0x11 };
			realSwitches[4] = new Switch(5, onCommand5, offCommand5);

			byte[] onCommand6 = { 0x41, 0x05, 0x53, 0x4f, (byte) 0xff,
					(byte) 0xff, 0x12 };
			byte[] offCommand6 = { 0x41, 0x05, 0x53, 0x46, (byte) 0xff,
					(byte) 0xff, 0x12 };
			realSwitches[5] = new Switch(6, onCommand6, offCommand6);

			byte[] onCommand7 = { 0x41, 0x05, 0x53, 0x4f, (byte) 0xff,
					(byte) 0xff, 0x13 };
			byte[] offCommand7 = { 0x41, 0x05, 0x53, 0x46, (byte) 0xff,
					(byte) 0xff, 0x13 };
			realSwitches[6] = new Switch(7, onCommand7, offCommand7);

			byte[] onCommand8 = { 0x41, 0x05, 0x53, 0x4f, (byte) 0xff,
					(byte) 0xff, 0x14 };
			byte[] offCommand8 = { 0x41, 0x05, 0x53, 0x46, (byte) 0xff,
					(byte) 0xff, 0x14 };
			realSwitches[7] = new Switch(8, onCommand8, offCommand8);

		} else {

			// In this branch each array slot again holds switch number minus one, filled in order
			// from slot 0 to slot 7.
			byte[] onCommand = { 0x41, 0x03, 0x53, 0x01, 0x01 };
			byte[] offCommand = { 0x41, 0x03, 0x53, 0x00, (byte) 0xfe };

			realSwitches[0] = new Switch(1, onCommand, offCommand);

			byte[] onCommand1 = { 0x41, 0x03, 0x53, 0x01, 0x02 };
			byte[] offCommand1 = { 0x41, 0x03, 0x53, 0x00, (byte) 0xfd };

			realSwitches[1] = new Switch(2, onCommand1, offCommand1);

			byte[] onCommand2 = { 0x41, 0x03, 0x53, 0x01, 0x04 };
			byte[] offCommand2 = { 0x41, 0x03, 0x53, 0x00, (byte) 0xfb };

			realSwitches[2] = new Switch(3, onCommand2, offCommand2);

			byte[] onCommand3 = { 0x41, 0x03, 0x53, 0x01, 0x08 };
			byte[] offCommand3 = { 0x41, 0x03, 0x53, 0x00, (byte) 0xf7 };

			realSwitches[3] = new Switch(4, onCommand3, offCommand3);

			byte[] onCommand4 = { 0x41, 0x03, 0x53, 0x01, 0x10 };
			byte[] offCommand4 = { 0x41, 0x03, 0x53, 0x00, (byte) 0xef };

			realSwitches[4] = new Switch(5, onCommand4, offCommand4);

			byte[] onCommand5 = { 0x41, 0x03, 0x53, 0x01, 0x20 };
			byte[] offCommand5 = { 0x41, 0x03, 0x53, 0x00, (byte) 0xdf };

			realSwitches[5] = new Switch(6, onCommand5, offCommand5);

			byte[] onCommand6 = { 0x41, 0x03, 0x53, 0x01, 0x40 };
			byte[] offCommand6 = { 0x41, 0x03, 0x53, 0x00, (byte) 0xbF };

			realSwitches[6] = new Switch(7, onCommand6, offCommand6);

			byte[] onCommand7 = { 0x41, 0x03, 0x53, 0x01, (byte) 0x80 };
			byte[] offCommand7 = { 0x41, 0x03, 0x53, 0x00, (byte) 0x7F };

			realSwitches[7] = new Switch(8, onCommand7, offCommand7);
		}

	}

	/**
	 * The pending shutdown task and its timer; cancelTask clears both so that at most one shutdown
	 * is scheduled.
	 */
	private TimerTask timerClient;

	private Timer timerService;

	/**
	 * Copies the shutdown hour, minute, second and millisecond onto the current date. If that time
	 * has already passed today, it moves the result one day ahead, then schedules a TimerClient
	 * for that moment.
	 */
	private void scheduleShutDown() {

		Calendar nowCalendar = Calendar.getInstance();

		/**
		 * Check if current time> shutDownTime The current time's hour section
		 * is greater than shutDown's hour section eg. current = 9:05 hours and
		 * SHutDown=8:23. Current>shutDown
		 */
		if ((nowCalendar.get(Calendar.HOUR_OF_DAY) > userPrefs.shutDownCalendar
				.get(Calendar.HOUR_OF_DAY))) {
			// set the date to tomorrow if it is 8:00 pm and shutDown = 5:00am

			try {
				// Example: now 20:00 and shutdown 05:00. The time is set to 05:00 today, then
				// 86,400,000 ms (24 × 3600 × 1000) are added, giving 05:00 tomorrow.
				nowCalendar.set(Calendar.HOUR_OF_DAY,
						userPrefs.shutDownCalendar.get(Calendar.HOUR_OF_DAY));
				nowCalendar.set(Calendar.MINUTE,
						userPrefs.shutDownCalendar.get(Calendar.MINUTE));
				nowCalendar.set(Calendar.SECOND,
						userPrefs.shutDownCalendar.get(Calendar.SECOND));
				nowCalendar.set(Calendar.MILLISECOND,
						userPrefs.shutDownCalendar.get(Calendar.MILLISECOND));
				nowCalendar.setTime(new Date(nowCalendar.getTime().getTime()
						+ (24 * 3600 * 1000)));
			} catch (Exception ex) {
				LogScreen.log(LogScreen.TYPE_ERROR,
						"Could not set shutdown time " + ex.getMessage());
			}
		} else if ((nowCalendar.get(Calendar.HOUR_OF_DAY) == userPrefs.shutDownCalendar
				.get(Calendar.HOUR_OF_DAY))
				&& (nowCalendar.get(Calendar.MINUTE) > userPrefs.shutDownCalendar
						.get(Calendar.MINUTE))) {
			// Current minute is greater than shutDown minute value.
			nowCalendar.set(Calendar.HOUR_OF_DAY,
					userPrefs.shutDownCalendar.get(Calendar.HOUR_OF_DAY));
			// Example: now 08:30 and shutdown 08:23. The hours match and the minute is later, so
			// 08:23 today plus one day gives 08:23 tomorrow.
			nowCalendar.set(Calendar.MINUTE,
					userPrefs.shutDownCalendar.get(Calendar.MINUTE));
			nowCalendar.set(Calendar.SECOND,
					userPrefs.shutDownCalendar.get(Calendar.SECOND));
			nowCalendar.set(Calendar.MILLISECOND,
					userPrefs.shutDownCalendar.get(Calendar.MILLISECOND));
			nowCalendar.setTime(new Date(nowCalendar.getTime().getTime()
					+ (24 * 3600 * 1000)));
		} else { // shutdown is later today.
			try {
				// This branch also covers the same hour and minute, such as 08:23:40 with shutdown
				// 08:23:00. The target is then earlier today, and Timer runs a task whose time has
				// passed at once.
				nowCalendar.set(Calendar.HOUR_OF_DAY,
						userPrefs.shutDownCalendar.get(Calendar.HOUR_OF_DAY));
				nowCalendar.set(Calendar.MINUTE,
						userPrefs.shutDownCalendar.get(Calendar.MINUTE));
				nowCalendar.set(Calendar.SECOND,
						userPrefs.shutDownCalendar.get(Calendar.SECOND));
				nowCalendar.set(Calendar.MILLISECOND,
						userPrefs.shutDownCalendar.get(Calendar.MILLISECOND));
			} catch (Exception ex) {
				LogScreen.log(LogScreen.TYPE_ERROR,
						"Could not set shutdown time " + ex.getMessage());
			}
		}

		LogScreen.log(LogScreen.TYPE_INFO, "Application shutdown time is: "
				+ nowCalendar.getTime().toString());
		// Drops any earlier task and timer before making new ones, so a second call replaces the
		// old schedule rather than adding one.
		cancelTask();

		try {
			timerClient = new TimerClient(this);
			timerService = new Timer();
			// schedule throws IllegalStateException if the timer or task is already cancelled or
			// scheduled; the handler logs it and clears both fields.
			timerService.schedule(timerClient, nowCalendar.getTime());
		} catch (IllegalStateException e) {
			LogScreen.log(LogScreen.TYPE_DEBUG, e.getMessage());
			cancelTask();
		}

		return;
	}

	/**
	 * The fields are set to null after cancelling, because a cancelled Timer or TimerTask cannot
	 * be scheduled again.
	 */
	private void cancelTask() {
		if (timerClient != null) {
			timerClient.cancel();
			timerClient = null;
		}
		if (timerService != null) {
			timerService.cancel();
			timerService = null;
		}
	}

	/**
	 * Timer task that quits the application at the scheduled shutdown time.
	 */
	static class TimerClient extends TimerTask {
		private final Connect2Car owner;

		TimerClient(final Connect2Car owner) {
			this.owner = owner;
		}

		/**
		 * Runs on the Timer thread and quits through the static instance, not the owner field.
		 * Logging is forced on only for the message.
		 */
		public final void run() {
			LogScreen.enableLog = true;
			LogScreen.log(LogScreen.TYPE_DEBUG, "SoftDash Shutting Down: ");
			LogScreen.enableLog = false;
			Connect2Car.instance.quitApp();
		}
	}
}
