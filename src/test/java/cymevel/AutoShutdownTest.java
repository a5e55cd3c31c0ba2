package cymevel;

import static cymevel.RunningApp.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

/**
 * The daily auto shutdown ends the app of this test JVM.
 */
public class AutoShutdownTest {

	@Test
	public void dailyShutdownQuitsAtItsTimeToday() throws Exception {
		start();
		Calendar now = Calendar.getInstance();
		if (now.get(Calendar.SECOND) > 55)
			Thread.sleep(5000); // stay in this minute
		// Set two seconds ahead, so the shutdown time is still today and later than the schedule
		// call.
		UserPrefs.shutDownCalendar.setTime(new Date(System
				.currentTimeMillis() + 2000));
		// scheduleShutDown is reached by reflection and run on the running instance.
		Method schedule = Connect2Car.class
				.getDeclaredMethod("scheduleShutDown");
		schedule.setAccessible(true);
		schedule.invoke(Connect2Car.instance); // as the start does
		assertNotNull(Connect2Car.instance);
		// The instance becomes null once the app has quit.
		waitFor("the shutdown", () -> Connect2Car.instance == null);
	}
}
