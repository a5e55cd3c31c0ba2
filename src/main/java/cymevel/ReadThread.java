/*
 * Background loop that polls Controller.inStream while holding the monitor of
 * Controller.readThread for its whole run. It reads any available bytes into a 256-byte buffer and
 * otherwise waits on that monitor. Another thread must notify Controller.readThread to wake it,
 * and stopPoller is rechecked only after each read or wake.
 */
package cymevel;

class ReadThread extends Thread {
	private final Controller controller;

	ReadThread(Controller controller) {
		this.controller = controller;
	}

	public void run() {
		synchronized (Controller.readThread) {
			byte[] temp = new byte[256];
			int bytesRead;
			while (!Controller.stopPoller) {
				LogScreen.log(LogScreen.TYPE_DEBUG, "In readThread, Stoppoller is " + Controller.stopPoller);
				try {
					if ((bytesRead = Controller.inStream.available()) > 0) {
						bytesRead = Controller.inStream.read(temp);
						LogScreen.log(LogScreen.TYPE_DEBUG, "Bytes Read: " + bytesRead);

					} else {
						try {
							// nothing to read, sleep until notified
							Controller.readThread.wait();
						} catch (InterruptedException e) {
						}
						LogScreen.log(LogScreen.TYPE_DEBUG, "ReadThread wait released");
					}
				}

				catch (Exception ex) {
					// A stream failure does not end the loop; the thread waits for a notify and
					// then tries again.
					LogScreen.log(LogScreen.TYPE_ERROR, "Input Engine Failed: LOST CONNECTION " + ex.getMessage());
					try {
						LogScreen.log(LogScreen.TYPE_DEBUG, "READ THREAD IS NOW WAITING");
						Controller.readThread.wait();
					} catch (InterruptedException ex2) {
					}
					LogScreen.log(LogScreen.TYPE_DEBUG, "ReadThread wait released in try catch");
				}
			}
		}
	}
}
