package cymevel;

import java.util.TimerTask;

public class InfoTask extends TimerTask {

	/**
	 * Set true when the timer fires; nothing here resets it.
	 */
	public boolean done = false;

	public void run() {
		// This is the code that will be called when
		// task gets executed.
		// It is important to note that TimerTask
		// itself implements Runnable interface.
		done = true;
	}
}
