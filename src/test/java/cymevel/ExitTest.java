package cymevel;

import static cymevel.RunningApp.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * EXIT on the main screen ends the app of this test JVM.
 */
public class ExitTest {

	@Test
	public void exitEndsTheMidlet() throws Exception {
		// started is never cleared, so start() cannot bring the app back in this JVM.
		start();
		choose("EXIT");
		assertNull(Connect2Car.instance);
	}
}
