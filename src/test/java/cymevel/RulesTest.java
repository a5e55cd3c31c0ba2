/*
 * Checks the rules under the app's jobs by calling the stores and parsers directly, without going
 * through screens. Settings are written, saved and read back from a reopened store, and the
 * configuration, wiring, button map, recipe and user list formats are fed built XML. Refusals are
 * checked by the start of the exception message that rejected returns, and rejected fails the test
 * when nothing is thrown. The recipe list is fetched over HTTP from a local stub server that each
 * test run starts and stops.
 */
package cymevel;

import static cymevel.RunningApp.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import cymevel.access.User;
import cymevel.installpackage.ButtonConfig;
import cymevel.installpackage.WiringConfig;
import cymevel.recipe.ListParser;
import cymevel.recipe.ListParserListener;
import cymevel.recipe.Recipe;
import cymevel.recipe.RecipeParser;
import cymevel.recipe.RecipeParserListener;
import cymevel.recipe.RecipeStep;
import stubs.RecipeSite;

/**
 * The rules the jobs rest on: the settings store and the checks of the
 * configuration, wiring, button map, recipe and user list files.
 */
public class RulesTest {

	@Before
	public void running() throws Exception {
		start();
	}

	/**
	 * Encodes with the platform's default charset, as getBytes() does without an argument.
	 */
	static ByteArrayInputStream xml(String text) {
		return new ByteArrayInputStream(text.getBytes());
	}

	/**
	 * Like Runnable but allowed to throw checked exceptions, so lambdas can wrap parse calls.
	 */
	interface Parse {
		void run() throws Exception;
	}

	/**
	 * Returns the thrown exception's message; if parse succeeds, the AssertionError fails the
	 * test.
	 */
	static String rejected(Parse parse) {
		try {
			parse.run();
		} catch (Exception ex) {
			return ex.getMessage();
		}
		throw new AssertionError("accepted");
	}

	@Test
	public void preferencesSurviveReopeningTheirStore() throws Exception {
		// 500 elements of 13 tag characters plus 1390 digits make a 7890-character value.
		StringBuffer big = new StringBuffer();
		for (int i = 0; i < 500; i++)
			big.append("<step>").append(i).append("</step>");
		Preferences prefs = new Preferences("rules");
		prefs.put("recipe", big.toString());
		prefs.put("empty", null);
		prefs.put("gone", "x");
		prefs.save();
		prefs.remove("gone");
		prefs.save();

		Preferences reopened = new Preferences("rules");
		assertEquals(big.toString(), reopened.get("recipe"));
		// A null value reads back as "", and the removed key, once saved, is gone, leaving 2
		// entries.
		assertEquals("", reopened.get("empty"));
		assertNull(reopened.get("gone"));
		assertEquals(2, reopened.mHashtable.size());
	}

	/**
	 * Builds a wiring file with one switch named OUT per given id.
	 */
	static String wiring(int[] ids) {
		StringBuffer s = new StringBuffer("<INSTALL_SETUP>");
		for (int i = 0; i < ids.length; i++)
			s.append("<sw id=\"" + ids[i] + "\"><name>OUT</name></sw>");
		return s.append("</INSTALL_SETUP>").toString();
	}

	@Test
	public void wiringNeedsEightSwitchesWithIdsOneToEight() throws Exception {
		// Eight ids 1 to 8 are accepted; seven ids fail the count check, and an id of 9 fails the
		// range check.
		assertEquals(8, WiringConfig.parse(
				xml(wiring(new int[] { 1, 2, 3, 4, 5, 6, 7, 8 }))).mfcSwitches
				.size());
		assertTrue(rejected(() -> WiringConfig.parse(xml(wiring(new int[] {
				1, 2, 3, 4, 5, 6, 7 })))).startsWith(
				"WIRING PROFILE THAT WAS LOADED DOES NOT MATCH"));
		assertTrue(rejected(() -> WiringConfig.parse(xml(wiring(new int[] {
				1, 2, 3, 4, 5, 6, 7, 9 })))).startsWith(
				"The id OF THE OUTPUT WIRING has to be a value FROM 1 TO 8"));
	}

	@Test
	public void configNeedsItsRootAndAWiringThatLoads() throws Exception {
		// The root element must be SOFTDASH_CONFIG, and a wiring URL that cannot be loaded is
		// reported as a loading exception.
		assertTrue(rejected(() -> Connect2Car.userPrefs
				.initializeConfig(new StringReader("<CONFIG></CONFIG>")))
				.indexOf("SOFTDASH_CONFIG") >= 0);
		assertTrue(rejected(() -> Connect2Car.userPrefs
				.initializeConfig(new StringReader("<SOFTDASH_CONFIG>"
						+ "<CONFIG_FOLDER_URL>/config/default</CONFIG_FOLDER_URL>"
						+ "<WIRING_URL>/nowhere.xml</WIRING_URL>"
						+ "</SOFTDASH_CONFIG>"))).startsWith(
				"EXCEPTION WHILE LOADING WIRING CONFIGURATION"));
		// Sets isBluetooth back to true so later tests see it on.
		UserPrefs.defaultConfig.isBluetooth = true;
	}

	@Test
	public void aSavedConfigKeepsItsDeviceType() throws Exception {
		// Saved as CAR under "RULES", changed in memory, then reloaded from that record, which
		// must bring CAR back.
		UserPrefs.defaultConfig.deviceType = "CAR";
		UserPrefs.saveConfigRms("RULES");
		UserPrefs.defaultConfig.deviceType = "PHONE";
		Connect2Car.userPrefs.initializeConfig(Connect2Car.userPrefs
				.loadFromFile("RULES"));
		assertEquals("CAR", UserPrefs.defaultConfig.deviceType);
	}

	@Test
	public void buttonMapOutOfOrderLeavesTheButtonBlank() throws Exception {
		StringBuffer map = new StringBuffer("<BTN_CONFIG name=\"swapped\">");
		for (int i = 0; i < 16; i++) {
			// Positions 3 and 4 carry ids 4 and 3; those two buttons fall back to "Button 3" and
			// "Button 4", while their neighbours keep B2 and B5.
			int id = i == 3 ? 4 : i == 4 ? 3 : i;
			map.append("<BTN ID=\"" + id + "\"><NAME>B" + id
					+ "</NAME><RECIPEURL>blank</RECIPEURL></BTN>");
		}
		map.append("</BTN_CONFIG>");
		MainScreen before = Connect2Car.mainScreen;
		UserPrefs.defaultConfig.buttonConfig = ButtonConfig.parse(xml(map
				.toString()));
		Connect2Car.userPrefs.applyConfigSettings();
		assertEquals("B2", UserPrefs.buttonControls[2].name);
		assertEquals("Button 3", UserPrefs.buttonControls[3].name);
		assertEquals("Button 4", UserPrefs.buttonControls[4].name);
		assertEquals("B5", UserPrefs.buttonControls[5].name);
		// Applying the settings replaces the main screen once the skin has been reloaded.
		waitFor("the skin reloaded", () -> Connect2Car.mainScreen != before);
	}

	static RecipeParser parser() {
		// A listener that ignores every callback lets parse run on its own.
		RecipeParser parser = new RecipeParser();
		parser.setParserListener(new RecipeParserListener() {
			public void connectionUpdate(int id, String message) {
			}

			public void recipeParsed(Recipe theRecipe) {
			}

			public void parserDone() {
			}

			public void exception(Exception e) {
			}
		});
		return parser;
	}

	@Test
	public void recipeStepTextsWithXmlCharactersAreReadBack() throws Exception {
		final RecipeParser parser = parser();
		Recipe recipe = new Recipe();
		// A new Recipe already has a start step at index 0; names with & and < must survive toXML
		// and parsing unchanged.
		RecipeStep step = (RecipeStep) recipe.startSteps.elementAt(0);
		step.name = "R&B <2>";
		step.description = "Horn & lights";
		parser.parse(xml(recipe.toXML()));
		step = (RecipeStep) parser.currentRecipe.startSteps.elementAt(0);
		assertEquals("R&B <2>", step.name);
		assertEquals("Horn & lights", step.description);
	}

	@Test
	public void recipeListFromTheSiteIsDoneOnce() throws Exception {
		// Port 0 lets the system choose a free port, read back through getAddress().getPort().
		HttpServer site = RecipeSite.start(0, "stubs/recipesite");
		try {
			final Vector urls = new Vector();
			final int[] done = { 0 };
			ListParser list = new ListParser();
			list.addListener(new ListParserListener() {
				public void connectionUpdate(int status, String message) {
				}

				public void URLParsed(String url) {
					urls.addElement(url);
				}

				public void listParserDone() {
					done[0]++;
				}

				public void listParserException(Exception ex) {
				}
			});
			list.parseURL("http://127.0.0.1:" + site.getAddress().getPort()
					+ "/recipeList.xml");
			waitFor("the list", () -> done[0] > 0);
			// After the pause, 3 URLs and exactly one done notice are expected.
			Thread.sleep(500); // a second notice would follow at once
			assertEquals(3, urls.size());
			assertEquals(1, done[0]);
		} finally {
			site.stop(0);
		}
	}

	@Test
	public void recipeButtonTypeMustBeReleaseOrClick() throws Exception {
		final RecipeParser parser = parser();
		Recipe horn = new Recipe();
		// "Bclicked" is kept as is, "BTOGGLE" is read as END_TYPE_CLICK, and "BHOLD" is refused.
		horn.endType = "Bclicked";
		parser.parse(xml(horn.toXML()));
		assertEquals("Bclicked", parser.currentRecipe.endType);
		horn.endType = "BTOGGLE";
		parser.parse(xml(horn.toXML()));
		assertEquals(Recipe.END_TYPE_CLICK, parser.currentRecipe.endType);
		horn.endType = "BHOLD";
		assertTrue(rejected(() -> parser.parse(xml(horn.toXML()))).startsWith(
				"ILLEGAL data for <BType>"));
	}

	@Test
	public void userListRoundTripsThroughXml() throws Exception {
		User.users = new Vector();
		// Starts from a fresh list, where initializeList supplies the administrator found under
		// "0000"; ANN becomes entry 1 and is disabled.
		User.initializeList();
		User.addUser("ANN", "DRIVER", "4321");
		((User) User.users.elementAt(1)).isEnabled = false;
		String list = User.getUserListXML();

		User.users = new Vector();
		User.loadListFromXML(list);
		// Reloading must give the same 2 users with ANN still disabled, and an unknown id such as
		// "1234" gives null.
		assertEquals(2, User.users.size());
		User ann = (User) User.users.elementAt(1);
		assertEquals("ANN", ann.firstName);
		assertEquals("DRIVER", ann.lastName);
		assertFalse(ann.isEnabled);
		assertEquals("ADMINISTRATOR", User.getUser("0000").lastName);
		assertNull(User.getUser("1234"));
	}
}
