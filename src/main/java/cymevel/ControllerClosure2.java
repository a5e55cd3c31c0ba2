package cymevel;

class ControllerClosure2 extends Thread {
	private final Controller.MFCPoller poller;

	ControllerClosure2(Controller.MFCPoller poller) {
		this.poller = poller;
	}

	public void run() {
	}
}
