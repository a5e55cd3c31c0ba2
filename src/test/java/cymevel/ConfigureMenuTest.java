/*
 * Drives the running app through its settings menu with the RunningApp helpers start, select,
 * command, waitFor and current. Before each test the app is started, the main screen is shown and
 * the configure menu is opened. Each test walks one job through the screens, then checks the saved
 * data by opening a Preferences store anew, as a restart would. The helpers here find list entries
 * and form items, type into a text box and run an item's command on the event thread.
 */
package cymevel;

import static cymevel.RunningApp.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import cymevel.access.User;
import cymevel.configuration.ConfigPrefsUi;
import cymevel.configuration.RecipeMenuList;
import cymevel.configuration.editRecipeUi;
import cymevel.installpackage.ButtonConfig;
import cymevel.installpackage.WiringConfig;
import cymevel.recipe.RecipeButton;
import stubs.RecipeSite;

/**
 * The jobs of the configure menu (SETTINGS on the main screen), each test
 * ending with what it saved read back from a store opened anew, as after a
 * restart.
 */
public class ConfigureMenuTest {

	@Before
	public void openConfigureMenu() throws Exception {
		start();
		Connect2Car.setDisplay(Connect2Car.mainScreen);
		waitFor("the main screen", () -> current() == Connect2Car.mainScreen);
		openSettings();
	}

	static void waitForEntry(final String entry) throws Exception {
		// This is true only when a List is on show and one of its entries equals the whole string,
		// so a prefix does not match.
		waitFor(entry, () -> {
			if (!(current() instanceof List))
				return false;
			List list = (List) current();
			for (int i = 0; i < list.size(); i++)
				if (list.getString(i).equals(entry))
					return true;
			return false;
		});
	}

	/**
	 * Waits for the main screen that a skin load builds.
	 */
	static void waitForReload(final MainScreen before) throws Exception {
		// Both checks are needed: the main screen must be a different object, and it must also be
		// on show.
		waitFor("a new main screen", () -> Connect2Car.mainScreen != before
				&& current() == Connect2Car.mainScreen);
	}

	/**
	 * Returns the first item whose label equals the given one. An item with a null label never
	 * matches, and no match fails the test.
	 */
	static Item item(Form form, String label) {
		for (int i = 0; i < form.size(); i++)
			if (label.equals(form.get(i).getLabel()))
				return form.get(i);
		throw new AssertionError("no item " + label);
	}

	/**
	 * This fails with a ClassCastException unless a TextBox is on show.
	 */
	static void type(String text) {
		((TextBox) current()).setString(text);
	}

	@Test
	public void wiringEditSaveLoadAndDelete() throws Exception {
		select("Installer wiring");
		waitForEntry("1. HORN");
		Displayable wiring = current();
		// Opens the log from the wiring list and checks that Back returns to the same list object.
		command("VIEW LOG");
		waitForTitle("LOG SCREEN");
		command("Back");
		waitFor("the wiring list", () -> current() == wiring);
		select("1. HORN");
		waitForTitle("Label for ACC 1");
		Form output = (Form) current();
		((TextField) output.get(1)).setString("HOOTER");
		((TextField) output.get(6)).setString("20000");
		command("Back");
		// 20000 is refused with an alert and the name stays HORN, so no part of the edit is kept.
		waitFor("the timeout refused", () -> current() instanceof Alert);
		assertEquals("HORN", Connect2Car.realSwitches[0].name);
		((TextField) output.get(6)).setString("");
		// The form is named because the alert is now the current screen.
		command(output, "Back");
		waitFor("the empty timeout refused", () -> current() instanceof Alert
				&& ((Alert) current()).getString().startsWith("Enter"));
		assertEquals("HORN", Connect2Car.realSwitches[0].name);
		((TextField) output.get(6)).setString("300");
		command(output, "Back");
		waitForEntry("1. HOOTER");
		// 300 is accepted, and the test expects it to be kept as 0xFF, which is 255.
		assertEquals(0xFF, Connect2Car.realSwitches[0].timeOutSecs);

		command("Save Wiring");
		waitFor("the file name", () -> current() instanceof TextBox);
		TextBox name = (TextBox) current();
		// An empty file name raises "Invalid Filename", and nothing is stored under "".
		type("");
		command("OK");
		waitForTitle("Invalid Filename");
		assertFalse(Connect2Car.userPrefs.hasWireProfileName(""));
		name.setString("GARAGE");
		// OK goes straight to the kept TextBox, whatever is on show after the alert.
		command(name, "OK");
		waitFor("the wiring list", () -> current() == wiring);
		assertTrue(new Preferences("wirep").get("GARAGE").indexOf("HOOTER") > 0);

		// The name is changed in memory only, so seeing "1. HOOTER" after the load proves the
		// saved wiring was read back.
		Connect2Car.realSwitches[0].name = "CHANGED";
		command("Load Wiring");
		waitForEntry("GARAGE");
		select("GARAGE");
		waitForEntry("1. HOOTER");

		command("Load Wiring");
		waitForEntry("GARAGE");
		((List) current()).setSelectedIndex(indexOf("GARAGE"), true);
		command("Delete Wiring");
		waitFor("the question", () -> "Question?".equals(current().getTitle()));
		command("YES");
		// This is checked with no wait after YES, so the deletion must be done by the time command
		// returns.
		assertNull(new Preferences("wirep").get("GARAGE"));
	}

	@Test
	public void wiringNameWithXmlCharactersIsReadBack() throws Exception {
		select("Installer wiring");
		waitForEntry("8. STARTER");
		select("8. STARTER");
		waitForTitle("Label for ACC 8");
		((TextField) ((Form) current()).get(1)).setString("R&B <2>");
		command("Back");
		waitForEntry("8. R&B <2>");
		command("Back"); // saves the wiring as DEFAULT
		// Element 7 is the eighth output, shown in the list as entry "8.".
		Switch output = (Switch) WiringConfig.fromXML(new Preferences("wirep")
				.get("DEFAULT")).mfcSwitches.elementAt(7);
		assertEquals("R&B <2>", output.name);
	}

	static int indexOf(String entry) {
		List list = (List) current();
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).equals(entry))
				return i;
		return -1;
	}

	@Test
	public void mapButtonToRecipeAndRenameIt() throws Exception {
		select("Map Button->Recipe");
		waitForEntry("5:  [KEY 5] = NO RECIPE");
		select("5:");
		waitForTitle("SOFTDASH RECIPES");
		// Back from the recipe menu leaves the mapping unchanged.
		command("Back");
		waitForEntry("5:  [KEY 5] = NO RECIPE");
		select("5:");
		waitForTitle("SOFTDASH RECIPES");
		select("FACTORY(default) Recipes");
		waitForEntry("lights.xml");
		select("lights.xml");
		waitForEntry("5:  [KEY 5] = LIGHTS");
		// buttonControls is indexed by the button number itself, which is 5 here.
		assertEquals("/recipes/lights.xml", UserPrefs.buttonControls[5].recipeURL);

		command("Rename");
		waitFor("the name", () -> current() instanceof TextBox);
		type("FOG");
		command("OK");
		waitForEntry("5:  [FOG] = LIGHTS");
		command("Back");
		String buttonMap = new Preferences("btr").get("DEFAULT_RMS");
		// The saved map must hold the NAME and the RECIPEURL of button 5, with a newline between
		// them.
		assertTrue(buttonMap, buttonMap.indexOf("<BTN ID=\"5\"><NAME>FOG</NAME>\n"
				+ "<RECIPEURL>/recipes/lights.xml</RECIPEURL>") > 0);
	}

	@Test
	public void buttonNameWithXmlCharactersIsReadBack() throws Exception {
		select("Map Button->Recipe");
		waitForEntry("7:  [KEY 7] = NO RECIPE");
		((List) current()).setSelectedIndex(indexOf("7:  [KEY 7] = NO RECIPE"), true);
		command("Rename");
		waitFor("the name", () -> current() instanceof TextBox);
		type("R&B <2>");
		command("OK");
		waitForEntry("7:  [R&B <2>] = NO RECIPE");
		command("Back"); // saves the button map as DEFAULT_RMS
		ButtonConfig map = ButtonConfig.parse(new ByteArrayInputStream(
				new Preferences("btr").get("DEFAULT_RMS").getBytes()));
		// The parsed map is also indexed by button number, so button 7 is element 7.
		assertEquals("R&B <2>", ((RecipeButton) map.recipeButtons.elementAt(7)).name);
	}

	@Test
	public void editAFactoryRecipeAddAStepAndSaveIt() throws Exception {
		select("View/Edit Recipes");
		waitForTitle("SOFTDASH RECIPES");
		select("Modify FACTORY Recipes");
		waitForEntry("horn.xml");
		select("horn.xml");
		waitFor("the recipe editor", () -> current() instanceof editRecipeUi);
		editRecipeUi editor = (editRecipeUi) current();
		((TextField) editor.get(0)).setString("LOUD HORN");
		((ChoiceGroup) item(editor, "Loop StartSteps?")).setSelectedIndex(0, true);

		ChoiceGroup startSteps = (ChoiceGroup) item(editor, "Activation Sequence");
		startSteps.setSelectedIndex(0, true);
		itemCommand(startSteps, "Add Step After");
		// Adding a step after the first one gives three start steps, counted in duplicateRecipe.
		assertEquals(3, editor.duplicateRecipe.startSteps.size());
		startSteps.setSelectedIndex(1, true);
		itemCommand(startSteps, "Edit Step");
		waitFor("the step editor", () -> "STEP: 2 of 3".equals(current()
				.getTitle()));
		Form step = (Form) current();
		((TextField) item(step, "Max Time in Step(mS)")).setString("100");
		((ChoiceGroup) item(step, "OUTPUTS ACTIVATED")).setSelectedIndex(2, true);
		command("Back");
		waitFor("the recipe editor", () -> current() == editor);

		command("Back");
		waitForTitle("Question?");
		// YES saves the edited recipe under its new name, LOUD HORN, in the user recipe store.
		command("YES");
		String saved = new Preferences(UserPrefs.SAVED_RECIPE_PREFS)
				.get("LOUD HORN");
		assertTrue(saved, saved.indexOf("<maxtime><value>100</value>") > 0);
		assertTrue(saved, saved.indexOf("<LOOP>true</LOOP>") > 0);
		assertTrue(saved, saved.indexOf("<OUTPUT_NUM>3</OUTPUT_NUM>\n<state>true") > 0);

		Connect2Car.setDisplay(Connect2Car.mainScreen);
		openSettings();
		select("View/Edit Recipes");
		waitForTitle("SOFTDASH RECIPES");
		select("Modify USER Recipes");
		waitForEntry("LOUD HORN");
		((List) current()).setSelectedIndex(indexOf("LOUD HORN"), true);
		command("Delete Recipe");
		// This is checked with no wait: the entry must be gone from the same list as soon as the
		// command returns.
		assertEquals(-1, indexOf("LOUD HORN"));
		assertNull(new Preferences(UserPrefs.SAVED_RECIPE_PREFS).get("LOUD HORN"));
	}

	@Test
	public void viewRecipesOnlineFromTheChangedUrl() throws Exception {
		// Port 0 lets the server take any free port, which is read back through getAddress.
		HttpServer site = RecipeSite.start(0, "stubs/recipesite");
		try {
			select("View/Edit Recipes");
			waitForTitle("SOFTDASH RECIPES");
			select("View Recipes Online");
			waitForTitle("No Connection"); // the default site cannot be reached here
			dismiss();
			waitFor("the online list", () -> current() instanceof RecipeMenuList);
			Displayable online = current();
			// After the failed load the online list stays on show, and its Change URL command
			// points it at the local server.
			command("Change URL");
			waitFor("the URL", () -> current() instanceof TextBox);
			type("http://127.0.0.1:" + site.getAddress().getPort()
					+ "/recipeList.xml");
			command("LOAD");
			waitFor("the online list", () -> current() == online);
			waitForEntry("flasher.xml");
			select("flasher.xml");
			waitFor("the recipe editor", () -> current() instanceof editRecipeUi);
			assertEquals("FLASHER", ((editRecipeUi) current()).currentRecipe.name);
		} finally {
			// The server is stopped in finally, so it shuts down even when an assertion fails.
			site.stop(0);
		}
	}

	@Test
	public void connectionSettingsAreSaved() throws Exception {
		// the saved cars and the last car read anew from their stores, as a restart does
		Connect2Car.userPrefs.addConnectedCar(new CarConnection("SIMULATION",
				"SIMULATION MFC", "SIMULATION MODE"));
		// The cars are saved and then read back from the "crp" and "otp" stores, so the form
		// starts only from stored values.
		Connect2Car.userPrefs.addConnectedCar(MFC_CAR);
		UserPrefs.mainCar = MFC_CAR;
		UserPrefs.savePrefs();
		UserPrefs.connectedCars = CarConnection.loadCarConnections(new Preferences("crp"));
		Preferences other = new Preferences("otp");
		UserPrefs.mainCar = new CarConnection(other.get("url"), other.get("cAddy"),
				other.get("cName"));
		UserPrefs.is_Iden_Phone = true;
		Connect2Car.isLbs = true; // tracking mode shows the tracking settings
		select("Connection Settings");
		waitForTitle("Connection Settings");
		((TextField) item((Form) current(), "AutoConnect Retry")).setString("7");
		((TextField) item((Form) current(), "Tracking Updates(secs)")).setString("");
		command("Save");
		Connect2Car.isLbs = false;
		assertEquals(7, UserPrefs.connectionTries);
		assertEquals("7", new Preferences("otp").get("cTries"));
		assertEquals("true", new Preferences("otp").get("idph"));
		assertEquals("10000", new Preferences("otp").get("lbrpt"));
		// The main car must come through the save unchanged.
		assertEquals("MFC SPORT", UserPrefs.mainCar.btFriendlyName);
	}

	@Test
	public void addAUserWhoCanThenLogIn() throws Exception {
		select("Password Settings");
		waitForEntry("1. [x] ADMINISTRATOR SYSTEM");
		command("ADD USER");
		waitFor("the user form", () -> current() instanceof Form);
		Form user = (Form) current();
		((TextField) item(user, "FIRSTNAME")).setString("ANN");
		((TextField) item(user, "LASTNAME")).setString("DRIVER");
		((TextField) item(user, "ACCESS ID")).setString("4321");
		command("SAVE");
		// The new user is listed with the last name first and [x] in front.
		waitForEntry("2. [x] DRIVER ANN");
		assertEquals("ANN", User.getUser("4321").firstName);
		select("2. [x] DRIVER ANN");
		waitFor("the user form", () -> current() instanceof Form);
		((ChoiceGroup) item((Form) current(), "User Access")).setSelectedIndex(0, false);
		command("SAVE");
		waitForEntry("2. [ ] DRIVER ANN");
		assertNull(User.getUser("4321")); // the password screen's lookup: UNKNOWN USERID
		command("Back");
		// Back saves the user list, which the test expects under "ual" in the "otp" store.
		assertTrue(new Preferences("otp").get("ual").indexOf("<UID>4321</UID>") > 0);
	}

	@Test
	public void changeSkinReloadsItToANewMainScreen() throws Exception {
		MainScreen before = Connect2Car.mainScreen;
		select("Change Skins");
		waitForTitle("Change Skins");
		ChoiceGroup skins = (ChoiceGroup) item((Form) current(), "AVAILABLE SKINS");
		assertEquals("default", skins.getString(skins.getSelectedIndex()));
		// Using the default skin that is already selected still builds a new main screen and
		// stores the skin name.
		command("USE SKIN");
		waitForReload(before);
		assertEquals("default", new Preferences("otp").get("skn"));
	}

	@Test
	public void saveLoadAndDeleteAUserConfiguration() throws Exception {
		select("Change Configurations");
		waitForTitle("SELECT FOLDER");
		select("USER CONFIGURATIONS");
		waitFor("the user configurations", () -> current() instanceof ConfigPrefsUi);
		Displayable configs = current();
		command("HELP");
		waitForTitle("SOFTDASH HELP");
		command("Back");
		waitFor("the user configurations", () -> current() == configs);
		command("SAVE CURRENT CONFIG");
		waitFor("the file name", () -> current() instanceof TextBox);
		type("MYCAR");
		command("SAVE");
		// This is checked before the alert is dismissed, so the save must have happened by the
		// time SAVE returns.
		assertTrue(UserPrefs.hasConfigName("MYCAR"));
		dismiss();
		waitForEntry("MYCAR");

		MainScreen before = Connect2Car.mainScreen;
		select("MYCAR");
		waitForReload(before);
		assertEquals("MYCAR", UserPrefs.savedConfigFile);
		assertEquals("HORN", UserPrefs.buttonControls[1].recipe.name);
		assertEquals("MYCAR", new Preferences("otp").get("CONF"));

		Connect2Car.setDisplay(configs);
		waitForEntry("MYCAR");
		((List) current()).setSelectedIndex(indexOf("MYCAR"), true);
		// The configuration just loaded is the saved one, so deleting it is denied and it stays
		// stored.
		command("DELETE CONFIGURATION");
		waitForTitle("Denied ");
		assertTrue(UserPrefs.hasConfigName("MYCAR"));

		// Runs the @Before steps again to reach the menu, then loads the factory default so MYCAR
		// is no longer the saved configuration and can be deleted.
		openConfigureMenu();
		select("Change Configurations");
		waitForTitle("SELECT FOLDER");
		select("FACTORY CONFIGURATIONS");
		waitForEntry("default");
		before = Connect2Car.mainScreen;
		select("default");
		waitForReload(before);
		assertEquals("/default", UserPrefs.savedConfigFile);
		Connect2Car.setDisplay(configs);
		waitForEntry("MYCAR");
		((List) current()).setSelectedIndex(indexOf("MYCAR"), true);
		command("DELETE CONFIGURATION");
		assertFalse(new Preferences("ucp").mHashtable.containsKey("MYCAR"));
	}

	/**
	 * Runs the command with this label of an item, as its menu would.
	 */
	static void itemCommand(final Item item, String label) throws Exception {
		// The item's command list and its listener are read through reflection, and the first
		// command with a matching label is run.
		Field commands = Item.class.getDeclaredField("commands");
		commands.setAccessible(true);
		Vector all = (Vector) commands.get(item);
		Method listener = Item.class.getDeclaredMethod("getItemCommandListener");
		listener.setAccessible(true);
		for (int i = 0; i < all.size(); i++) {
			final Command c = (Command) all.elementAt(i);
			if (c.getLabel().equals(label)) {
				final ItemCommandListener l = (ItemCommandListener) listener.invoke(item);
				// The listener runs on the event thread, where a menu choice would also run it.
				onEventThread(() -> l.commandAction(c, item));
				return;
			}
		}
		throw new AssertionError("no command " + label);
	}
}
