package cymevel;

import com.torlalin.ui.OAnimation;
import com.torlalin.ui.OCommandAction;
import com.torlalin.ui.OCompositeScreen;
import com.torlalin.ui.OGrid;
import com.torlalin.ui.OGridInfo;
import com.torlalin.ui.OGridObjectRow;
import com.torlalin.ui.OSoftKey;
import com.torlalin.ui.OUILook;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import cymevel.configuration.UserPrefsUi;
import cymevel.pattern.menu.MenuElement;

public class ConnectingScreen extends OCompositeScreen implements MFCConnectionListener {

	private Displayable previousDisplay;

	private OSoftKey stopKey;

	private OSoftKey nextKey;

	private String deviceName;

	private int noOfAttempts = 1;

	private OAnimation animation;

	private Timer timerService;

	private TimerTask timerClient;

	/**
	 * Sets only the title and full-screen mode. Soft keys, the animation and the grid come from
	 * init(), which only the two-argument constructor calls.
	 */
	public ConnectingScreen() {

		super("AUTO CONNECT", OUILook.BOLD_MEDIUM, 1);
		this.setFullScreenMode(true);

	}

	/**
	 * Resets the count and restarts the animation so the same screen can be shown again.
	 */
	public void showScreen(final Displayable previousDisplay,
			final String deviceName) {

		this.noOfAttempts = 1;

		this.previousDisplay = previousDisplay;
		this.deviceName = deviceName;

		animation.start();

	}

	public ConnectingScreen(final Displayable previousDisplay,
			final String deviceName) {

		this();

		this.previousDisplay = previousDisplay;
		this.deviceName = deviceName;

		this.init();

	}

	/**
	 * Initialize the UI components of the screen
	 */
	private void init() {

		this.addSoftKey(this.nextKey = new OSoftKey("SETTINGS"), RIGHT_SOFT_KEY);

		this.addSoftKey(this.stopKey = new OSoftKey("STOP"), LEFT_SOFT_KEY);


		try {

			final String connecting[] = { "/images/connecting.png",
					"/images/connecting2.png", "/images/connecting3.png",
					"/images/connecting4.png" };
			// connecting animation
			animation = new OAnimation(connecting, 800L);

			this.add(animation, 0, 1, 1);

		}

		catch (final Exception e) {

			LogScreen.log(LogScreen.TYPE_DEBUG, e.getMessage());

		}

		final Font labelFont = OUILook.BOLD_SMALL;
		final Font fontSelected = OUILook.BOLD_SMALL;
		final Font fontUnselected = OUILook.BOLD_SMALL;

		// the number of lines on the grid.
		final int numberOfRows = 2;

		// the number of columns on the grid
		final int numberOfColumns = 2;

		// the size of the columns on the grid
		final int[] columnSize = new int[] { (getWidth() / 3) + 7,
				getWidth() - (getWidth() / 3) - 7 };

		// column alignments
		final int[] columnAlignments = new int[] { Graphics.LEFT, Graphics.HCENTER };

		// The two column widths always add up to this. For example, 240 px gives 240/3+7 = 87 and
		// 240-80-7 = 153.
		final int maxWidth = this.getWidth();


		// info for the grid
		final OGridInfo gridInfo = new OGridInfo(4, numberOfRows,
			numberOfColumns, null, columnAlignments, columnSize, maxWidth,
			labelFont, fontSelected, fontUnselected);

		final OGrid attemptsGrid = new OGrid(gridInfo);

		final OGridObjectRow[] rows = new OGridObjectRow[2];

		final OGridObjectRow connectAttemptCellRow = new OGridObjectRow(
				numberOfColumns);

		connectAttemptCellRow.addCell(0, "Attempt: ");
		connectAttemptCellRow.addCell(1, noOfAttempts);

		rows[0] = connectAttemptCellRow;

		final OGridObjectRow maximumCellRow = new OGridObjectRow(
				numberOfColumns);

		maximumCellRow.addCell(0, "MAXIMUM: ");
		maximumCellRow.addCell(1, UserPrefs.connectionTries);

		rows[1] = maximumCellRow;

		attemptsGrid.populate(rows);

		this.add(attemptsGrid, 0, 3, 1);

		// setup the action for the stop button
		final OCommandAction stopAction = new OCommandAction() {

			public void performAction() {

				// Cancelling before leaving keeps a pending retry from reopening the connection or
				// switching the display afterwards.
				noOfAttempts = 1;
				animation.stop();
				// stop the retry task
				cancelTask();

				if (previousDisplay != null)
					Connect2Car.setDisplay(previousDisplay);

			}

		};

		final OCommandAction settingsAction = new OCommandAction() {

			public void performAction() {

				ConnectingScreen.this.noOfAttempts = 1;
				ConnectingScreen.this.animation.stop();
				// stop the task
				ConnectingScreen.this.cancelTask();

				UserPrefsUi settingsUi = new UserPrefsUi(
						ConnectingScreen.this);
				settingsUi.onDisplay(new MenuElement(
						"CONNECTION SETTINGS"));
				Connect2Car.setDisplay(settingsUi);

			}

		};

		this.stopKey.setAction(stopAction);
		this.nextKey.setAction(settingsAction);

		// Registers for connection events; connectionFailed is what drives the retries.
		Connect2Car.mfcConnection.addListener(this);

	}

	/**
	 * Refresh screen methods
	 */
	public void refreshScreen() {

	}

	/**
	 * if there is some exception then override this
	 */
	public void notifyException(final Exception e) {

	}

	/**
	 * Connection Established
	 */
	public void connectionEstablished() {

		// Success resets the count for the next outage and drops any pending retry.
		noOfAttempts = 1;

		// remove our task
		cancelTask();

	}

	/**
	 * From MFCConnection Interface, if a connection failed, or temporarily
	 * stopped for any reason.
	 */
	public void connectionFailed(final Exception e) {

		// Failures are ignored unless this screen is the one on display, so retries run only while
		// it is visible.
		if (Connect2Car.currentDisplay != this)
			return;

		// remove any scheduled tasks
		cancelTask();

		// The previous timer is cancelled first, so only one retry is ever pending. A cancelled
		// Timer cannot schedule again, so each retry gets a new one.
		try {

			// setup the new task and set up the timer

			timerClient = new TimerClient(this);
			timerService = new Timer();

			// One-shot delay in milliseconds. The next retry comes only from the next
			// connectionFailed.
			timerService.schedule(timerClient,
				Connect2Car.userPrefs.connectionInterval);

		}

		catch (final IllegalStateException se) {

			// Thrown when the timer or task is already cancelled or scheduled; both are cleared so
			// the next failure starts fresh.
			LogScreen.log(LogScreen.TYPE_DEBUG, se.getMessage());
			cancelTask();

		}

	}

	/**
	 * Status update for connection to mfc, not implemented here
	 */
	public void statusUpdate(final String s) {

	}

	/**
	 * A bluetooth device was discovered by the mfc.
	 */
	public void deviceDiscovered(final String name) {

	}

	/**
	 * @see MFCConnectionListener
	 */
	public void closedConnection() {

	}

	/**
	 * @see MFCConnectionListener
	 */
	public void searchTerminated(final String strMsg) {

	}

	/**
	 * @see MFCConnectionListener
	 */
	public void searchError() {

	}

	// Timer task that retries the connection until the maximum is reached
	static class TimerClient extends TimerTask {

		private final ConnectingScreen screen;

		TimerClient(final ConnectingScreen screen) {

			this.screen = screen;

		}

		/**
		 * Runs on the timer thread, once per failure. With connectionTries 3, the count goes 1→2,
		 * 2→3 and 3→4 with a reopen each time; the next failure finds 4 and gives up.
		 */
		public final void run() {

			if (screen.noOfAttempts <= Connect2Car.userPrefs.connectionTries) {

				screen.noOfAttempts++;
				screen.refreshScreen();
				Connect2Car.mfcConnection.openLastConnection();
			}

			else {

				// Giving up: reset the count, stop the animation and cancel this task's own timer,
				// then return to the screen that was shown before.
				screen.noOfAttempts = 1;
				screen.animation.stop();
				screen.cancelTask();

				if (screen.previousDisplay != null)
					Connect2Car.setDisplay(screen.previousDisplay);

			}

		}

	}

	/**
	 * Clears the timer and task, should only be one task going at a time.
	 * Cancel the timer, end it, and set the timer and task to null.
	 */
	private void cancelTask() {

		// Works when nothing is scheduled; both fields always end up null.
		if (timerClient != null)
			timerClient.cancel();

		timerClient = null;

		if (timerService != null)
			timerService.cancel();

		timerService = null;

	}

}
