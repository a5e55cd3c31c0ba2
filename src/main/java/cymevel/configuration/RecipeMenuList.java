/*
 * Lists recipe names from one of three sources fixed at construction: a bundled list file, the
 * recipes saved in user prefs, or a list file fetched from a folder URL. The bundled and remote
 * lists are filled by ListParser, which calls back URLParsed once per entry and reports connection
 * progress through connectionUpdate. Selecting a row starts a RecipeParser on that entry, whose
 * recipeParsed callback either hands the recipe to a ButtonMenuList that opened this list or opens
 * it in editRecipeUi. Both parsers share waitingThread for the wait screen, and the nested
 * EditDescriptionUi changes the remote folder and reloads.
 */
package cymevel.configuration;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import cymevel.Connect2Car;
import cymevel.LogScreen;
import cymevel.UserPrefs;
import cymevel.WaitingThread;
import cymevel.pattern.menu.MDisplayable;
import cymevel.pattern.menu.MenuElement;
import cymevel.pattern.menu.MenuList;
import cymevel.recipe.ListParser;
import cymevel.recipe.ListParserListener;
import cymevel.recipe.Recipe;
import cymevel.recipe.RecipeParser;
import cymevel.recipe.RecipeParserListener;

public class RecipeMenuList extends MenuList implements
		MDisplayable, ListParserListener, CommandListener,
		RecipeParserListener {
	// Command used to refresh xml list
	private final Command REFRESH_COMMAND = new Command("REFRESH",
			Command.SCREEN, 0);

	// Command used to view http recipe list
	private final Command URL_COMMAND = new Command("Change URL",
			Command.SCREEN, 2);

	/**
	 * Only added for the bundled and saved views, and only acts when isDeletable is true, which
	 * holds just for the saved view.
	 */
	private final Command DELETE_COMMAND = new Command(
			"Delete Recipe",
			Command.SCREEN, 3);

	// settings used to view default recipe list
	public static final int VIEW_DEFAULTS = 0;

	// settings used to view user recipe list
	public static final int VIEW_USER = 1;

	// settings used ot view http recipe list
	public static final int VIEW_HTTP = 2;


	private String screenTitle = "Recipe List";

	// variables used to show if listitems are able to be deleted;
	private boolean isDeletable = false;

	/**
	 * Kept so Back can stop a list parse that is still running.
	 */
	private ListParser listParser;

	/**
	 * Created on the first connection update and reused by every later wait message.
	 */
	private WaitingThread waitingThread;
	/**
	 * The bundled and remote lists load only on first display; the saved list is reloaded on every
	 * display.
	 */
	private boolean firstTime = true;
	private int viewType = VIEW_DEFAULTS;

	private Vector defaultRecipes;;
	private Vector httpRecipes;
	private Vector userRecipes;
	/**
	 * Rebuilt on each display with only the title text; Back, help and log are forwarded to it.
	 */
	private MenuElement thisElement;

	/**
	 * Same screen as nextDisplay; recipeParsed checks whether it is a ButtonMenuList.
	 */
	private Displayable previous;
	/**
	 * Holds the selected row text, then the path or URL the parser used, which is passed on with
	 * the recipe.
	 */
	public String currentUrl = "";
	public String recipeListURL = "http://www.recipes.example/downloads/";
	/**
	 * constructor
	 * 
	 * @param display
	 * @param nextDisplay
	 */
	public RecipeMenuList(Display display, Displayable nextDisplay) {
		// Defaults to the saved-recipe view.
		this(display, nextDisplay, VIEW_USER);
	}

	/**
	 * constructor
	 */
	public RecipeMenuList(Display display, Displayable nextDisplay, int viewType) {
		super(display, nextDisplay);
		previous = nextDisplay;
		helpFile = "map_button_recipe.txt";
		this.addCommand(BACK_COMMAND);
		this.addCommand(helpCmd);
		this.setCommandListener(this);
		
		// The remote view gets Change URL instead of Delete.
		if(viewType == VIEW_HTTP){
			this.addCommand(URL_COMMAND);
		}else{
			this.addCommand(DELETE_COMMAND);
		}
		this.viewType = viewType;

	}

	/**
	 * Clears the rows and shows this screen titled with the element's text without loading
	 * anything.
	 */
	public void clearMenu(MenuElement menu) {
		this.deleteAll();
		super.display.setCurrent(this);
		this.setTitle(menu.text);
	}

	public void showMenu(MenuElement menu) {
		onDisplay(menu);
	}

	public void onDisplay(MenuElement e) {
		
		thisElement = new MenuElement(e.text);

		screenTitle = e.text;
		this.setTitle(screenTitle);

		if (firstTime) {
			switch (viewType) {
			case VIEW_USER:
				userRecipes = new Vector();
				isDeletable = true;
				loadUserList();
				break;
			case VIEW_DEFAULTS:
				defaultRecipes = new Vector();
				isDeletable = false;
				loadDefaults();
				break;
			case VIEW_HTTP:
				httpRecipes = new Vector();
				isDeletable = false;
				loadHTTPList();
				break;
			}
			firstTime = false;
		} else {
			// Later displays refresh only the saved view, since deletions change that list;
			// bundled and remote rows stay as first loaded.
			switch (viewType) {
			case VIEW_USER:
				userRecipes = new Vector();
				isDeletable = true;
				loadUserList();
				break;
			}
		}

	}

	private void loadDefaults() {
		/** Loading Recipe List from local folder */

		String recipeListFile = UserPrefs.RECIPE_FOLDER + "recipeList.xml";

		// A new parser per load; rows arrive through URLParsed, not from this method.
		listParser = new ListParser();
		listParser.addListener(this);
		listParser.parseFromFile(recipeListFile);

	}

	private void loadUserList() {
		
		// Rows are cleared first so each reload, such as after a delete, does not duplicate names.
		this.deleteAll();

		UserPrefs.initializeUserPrefs();

		// Row order follows Hashtable key enumeration, which has no defined order.
		Enumeration keys = UserPrefs.savedRecipePrefs.mHashtable
				.keys();

		while (keys.hasMoreElements()) {

			String key = ((String) keys.nextElement());
			if (key != null)
				this.append(key, null);
		}

	}

	private void getHTTPURL() {
		
	}

	private void loadHTTPList() {
		
		// Clears old rows before a new remote parse, since the folder URL may have changed.
		this.deleteAll();

		listParser = new ListParser();
		listParser.addListener(this);
		// The folder is kept ending in "/", so the file name is appended directly.
		listParser.parseURL(recipeListURL + "recipeList.xml");
	}

	
	public void commandAction(Command command, Displayable displayable) {
		if (command.equals(BACK_COMMAND)) {
			// reset the thread
			System.out.println("Back command pressed");
			// Stops any running list parse before leaving so it does not keep adding rows.
			if (listParser != null) {
				listParser.stopParsing(true);
			}
			
			thisElement.commandAction(command,displayable);
		}
		if (command.equals(helpCmd) || command.equals(viewLogCmd)) {
			thisElement.commandAction(command,displayable);
		}
		if (command.equals(List.SELECT_COMMAND)
				&& displayable instanceof MenuList) {
			if (this.getSelectedIndex() == -1)
				return;
			System.out.println("selected index is "+this.getSelectedIndex());
			currentUrl = this.getString(this.getSelectedIndex());
			System.out.println("string is "+currentUrl);
			
			RecipeParser parser = new RecipeParser();
			parser.setParserListener(this);
			switch (viewType) {
			case VIEW_DEFAULTS:
				// The parser reads RECIPE_FOLDER plus the name, while currentUrl records
				// "/recipes/" plus the name; row "soup.xml" becomes currentUrl
				// "/recipes/soup.xml".
				String fullUrl = UserPrefs.RECIPE_FOLDER + currentUrl;
				currentUrl = "/recipes/" + currentUrl;
				parser.parseFromFile(fullUrl);
				break;
			case VIEW_USER:
				// The saved view keeps each recipe as an XML string keyed by its name; a missing
				// key skips parsing without a message.
				String xmlString = UserPrefs.savedRecipePrefs.get(currentUrl);
				if (xmlString != null) {
					ByteArrayInputStream xmlStream = new ByteArrayInputStream(
							xmlString.getBytes());
					try {
						parser.parse(xmlStream);
					} catch (Exception ex) {
						LogScreen.log(LogScreen.TYPE_ERROR, ex.getMessage());
						LogScreen
								.log(LogScreen.TYPE_ERROR,
										"parser error while parsing saved harddrive recipes.");
					}
				}
				break;
			case VIEW_HTTP:
				// The folder URL plus the row text, such as the folder followed by "soup.xml", is
				// both parsed and passed on with the recipe.
				currentUrl = this.recipeListURL+currentUrl;
				parser.parseURL(currentUrl);
				break;
			}
		} else {
			if (command.equals(REFRESH_COMMAND)) {
				// refresh is not handled
			} else if (command.equals(URL_COMMAND)) {
				// Built once and reused, so reopening it shows whatever text was last left in it.
				if (editUrl == null) {
					editUrl = new EditDescriptionUi(this, displayable);
				}
				Connect2Car.setDisplay(editUrl);

			}else if (command.equals(DELETE_COMMAND)) {
					int i = this.getSelectedIndex();
					if (i == -1)
						return;
					if (isDeletable) {
						// Removes the entry, persists the prefs, then reloads the rows; if saving
						// fails an alert appears, yet the list is still reloaded from memory.
						UserPrefs.savedRecipePrefs.remove(this.getString(i));
						try {
							UserPrefs.savedRecipePrefs.save();
						} catch (Exception ex) {
							LogScreen.log(LogScreen.TYPE_ERROR, ex.getMessage());
							Connect2Car.showExceptionAlert(ex.getMessage(), this);
						}
						loadUserList();
					}
			}
		}
	}
	public EditDescriptionUi editUrl;
	
	
	/**
	 * Text box of up to 200 characters, prefilled with the owner's folder URL; LOAD updates it and
	 * reloads the remote list.
	 */
	public static class EditDescriptionUi extends TextBox implements CommandListener {

		/** Displayable Command. */
		public final Command	BACK_COMMAND;
		public final Command	CANCEL_COMMAND;
		Displayable goBack;
		private final RecipeMenuList owner;

		/** The EditDescriptionUi constructor. */
		public EditDescriptionUi(RecipeMenuList lPanel,Displayable previous){
			super("Enter Folder URL to Recipe List", "", 200, TextField.ANY);
			owner = lPanel;
			BACK_COMMAND = new Command("LOAD", Command.SCREEN, 0);
			CANCEL_COMMAND = new Command("CANCEL", Command.CANCEL, 1);
			goBack = previous;

			try
			{
				setString(owner.recipeListURL);
			}
			catch(Exception ex)
			{
				setString(owner.recipeListURL);
			}


			// Add this UI's commands.
			addCommand(BACK_COMMAND);
			addCommand(CANCEL_COMMAND);
			setCommandListener(this);

		}

		/** Returns to the previous screen and reloads the list from the entered URL. */
		public void commandAction(Command command, Displayable displayable){
			if(command.equals(BACK_COMMAND)){
				// Normalizes the entry to a folder ending in "/": "host/dl/recipeList.xml" becomes
				// "host/dl/", and "host/dl" becomes "host/dl/".
				String url = getString().trim();
				if(url == null)
					url = owner.recipeListURL;
				owner.recipeListURL = url;
				if(owner.recipeListURL.endsWith("recipeList.xml"))
					owner.recipeListURL = owner.recipeListURL.substring(0,owner.recipeListURL.indexOf("recipeList.xml"));
				
				
				if(!owner.recipeListURL.endsWith("/"))
					owner.recipeListURL = owner.recipeListURL+"/";

				System.out.println("new recipe list is :"+owner.recipeListURL);
				
				// Returns to the previous screen first, then starts the reload, which clears the
				// owner's rows.
				Connect2Car.setDisplay(goBack);
				owner.loadHTTPList();
			}
			//On Cancel
			if(command.equals(CANCEL_COMMAND)){
				Connect2Car.setDisplay(goBack);
			}
		}   // end of Comand Action
	}

	/**
	 * Each view type takes the default branch, so every parsed entry name becomes a row.
	 */
	public void URLParsed(String fileName) {
		switch (viewType) {
		default:
			this.append(fileName, null);
			return;
		}
	}

	/**
	 * Opening and connected states show or update the shared wait screen; a failure closes it and
	 * shows an error alert instead.
	 */
	public void connectionUpdate(int status, String reason) {
		// opening connection
		if (status == ListParserListener.OPENING_CONNECTION) {
			if (waitingThread == null)
				waitingThread = new WaitingThread(this);
			waitingThread.showWait("OPENING CONNECTION");
			LogScreen.log(LogScreen.TYPE_DEBUG,
					"Opening URL Connection: " + reason);
		}
		// connection opened
		if (status == ListParserListener.CONNECTION_SUCCESS) {
			if (waitingThread == null)
				waitingThread = new WaitingThread(this);
			waitingThread.showWait("AQUIRING DATA");
			LogScreen
					.log(LogScreen.TYPE_DEBUG, "Connection Opened: " + reason);
		}
		// could not connect
		if (status == ListParserListener.CONNECTION_FALIURE) {
			//pop dialog to notify connection not working
			if (waitingThread != null)
				waitingThread.doneWaiting();
	
			Alert connectionAlert = new Alert("No Connection",
					"Could not open connection to URL: " + reason, null,
					AlertType.ERROR);
			getDisplay().setCurrent(connectionAlert);
		}
	}

	/**
	 * Closes the wait screen and shows the error with the alert's default timeout.
	 */
	public void listParserException(Exception ioe) {
		if (waitingThread != null)
			waitingThread.doneWaiting();
		
		Alert connectionAlert = new Alert("RECIPE LIST ERROR",
				ioe.getMessage(), null, AlertType.ERROR);
		getDisplay().setCurrent(connectionAlert);
		LogScreen.log(LogScreen.TYPE_ERROR, "RECIPE LIST ERROR: " + ioe.getMessage());
	}

	public void listParserDone() {
		if (waitingThread != null)
			waitingThread.doneWaiting();
	}

	/**
	 * A null recipe is ignored.
	 */
	public void recipeParsed(Recipe recipe) {
	
		if(recipe == null)
			return;
		
		// When opened from a ButtonMenuList, the recipe and its source path go back to that
		// screen, which is refreshed; no new screen is shown.
		if (previous != null&&previous instanceof ButtonMenuList) {
			((ButtonMenuList) previous).recipeSelected(recipe, currentUrl);
			((ButtonMenuList) previous).refresh();
			
		} else {
			MenuElement mElement = new MenuElement(recipe.name);
			LogScreen.log(LogScreen.TYPE_DEBUG, "Recipe seleced: "
					+ recipe.name);
			
			// Otherwise the recipe opens in an editor built for a new element named after it.
			editRecipeUi editScreen = new editRecipeUi(this,mElement,recipe);
			editScreen.onDisplay(mElement);
			
			Connect2Car.setDisplay(editScreen);
		}
	}

	public void parserDone() {
		if (waitingThread != null)
			waitingThread.doneWaiting();
	}

	public void exception(Exception ioe) {
		if (waitingThread != null)
			waitingThread.doneWaiting();
		// add exception Alert
		Alert connectionAlert = new Alert("RECIPE LOADING ERROR", ioe
				.getMessage(), null, AlertType.ERROR);
		// Unlike list errors, this alert stays until the user dismisses it.
		connectionAlert.setTimeout(Alert.FOREVER);
		getDisplay().setCurrent(connectionAlert);
		LogScreen.log(LogScreen.TYPE_ERROR, "RECIPE LOADING ERROR: "
				+ ioe.getMessage());
	}
}
