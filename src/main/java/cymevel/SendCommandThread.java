/*
 * Thread that holds a Controller.MFCPoller; its run method returns immediately.
 */
package cymevel;

class SendCommandThread extends Thread {
	private final Controller.MFCPoller poller;

	SendCommandThread(Controller.MFCPoller poller) {
		this.poller = poller;
	}

	public void run() {
	}
}
