package cymevel.lbs;

import javax.microedition.lcdui.StringItem;

import cymevel.UserPrefs;

/**
 * The tracking session: while active it refreshes the tracking status
 * screen with the EventNotify report every UserPrefs.lbsRepeatInterval.
 */
public class ServerController extends Thread {

	/**
	 * Volatile, so setting it false from another thread ends the loop after the current sleep.
	 */
	public volatile boolean active = false;

	private EventNotify eventNotify;

	private StringItem report;

	public ServerController(EventNotify eventNotify, StringItem report) {
		this.eventNotify = eventNotify;
		this.report = report;
	}

	public void run() {
		active = true;
		while (active) {
			report.setText(eventNotify.toString() + EventNotify.gpsToString());
			try {
				// The report is rebuilt once per interval, which is in milliseconds since it goes
				// straight to Thread.sleep.
				Thread.sleep(UserPrefs.lbsRepeatInterval);
			} catch (InterruptedException ex) {
			}
		}
	}
}
