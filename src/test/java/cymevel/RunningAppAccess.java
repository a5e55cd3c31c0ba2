package cymevel;

/**
 * Lets the tests of other packages start the app.
 */
public class RunningAppAccess {

	/**
	 * RunningApp and its start() are package-private, so this public class opens start() to other
	 * packages.
	 */
	public static void start() throws Exception {
		RunningApp.start();
	}
}
