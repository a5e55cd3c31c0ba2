package cymevel;

import static cymevel.RunningApp.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {

	@Test
	public void exitEndsTheMidlet() throws Exception {
		start();
		choose("EXIT");
		assertNull(Connect2Car.instance);
	}
}
