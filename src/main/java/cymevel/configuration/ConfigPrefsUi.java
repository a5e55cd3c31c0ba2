/*
 * Presents the stored configurations of one kind as a selectable list and lets the user load, save
 * or delete them. The view type fixed at construction decides where onDisplay fills the list from:
 * a bundled list parsed by ListParser, the keys of the user configuration table, or a list fetched
 * over HTTP. Parsed entries arrive through the ListParserListener callbacks, which append names
 * and raise or dismiss a shared wait screen. commandAction then acts on the selected name through
 * UserPrefs. The nested text box collects a name for saving the current configuration and returns
 * to this list afterwards.
 */
package cymevel.configuration;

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
import cymevel.HelpScreen;
import cymevel.LogScreen;
import cymevel.UserPrefs;
import cymevel.WaitingThread;
import cymevel.pattern.menu.MDisplayable;
import cymevel.pattern.menu.MenuElement;
import cymevel.pattern.menu.MenuList;
import cymevel.recipe.ListParser;
import cymevel.recipe.ListParserListener;

/**
 * Panel to display system configuration files.
 * 
 * <p>Lists factory, user or online configurations and loads, saves
 * or deletes them.</p>
 */
public class ConfigPrefsUi extends MenuList 
				implements		MDisplayable , 
								ListParserListener,
								CommandListener
	{
	//	Menu Commands
	private final Command loadCommand = new Command("LOAD THIS", Command.ITEM, 1);

	private final Command saveCommand = new Command("SAVE CURRENT CONFIG", Command.ITEM, 2);

	/**
	 * Not added by the constructor; loadUserList adds it only once at least one user configuration
	 * is listed.
	 */
	private final Command DELETE_COMMAND = new Command("DELETE CONFIGURATION", Command.ITEM, 3);

	private final Command CANCEL_COMMAND = new Command("CANCEL", Command.CANCEL, 0);

	//	Types of configurations to display
	public final static int VIEW_DEFAULTS = 0;
	public final static int VIEW_USER = 1;
	public final static int VIEW_HTTP = 2;

	private String screenTitle = "Available Configurations";
	private boolean isDeletable = false;
	
	/**
	 * Kept in a field so the back and cancel handlers can stop a parse that is still running.
	 */
	private ListParser listParser;	
	/**
	 * Created lazily by connectionUpdate and dismissed by the failure, exception or done
	 * callbacks, so one wait screen spans a whole parse.
	 */
	private WaitingThread	waitingThread;
	private boolean firstTime = true;
	
	private int viewType = VIEW_DEFAULTS;
	
	private Vector factoryConfigs;
	private Vector httpConfigs;
	private Vector userConfigs;
	
	private MenuElement thisElement;
	private Displayable previous;	
	private static final String helpFile = "changeConfiguration.txt";

	/**
	 * Written by the nested name editor before each save; the empty string means no name has been
	 * entered yet.
	 */
	String saveFileName = "";
	
	/** 
	 * Manage Display of Configuration files.<br>
	 * 
	 * <br>Compact Constructor of GUI
	 * @param display Screen
	 * @param previous Screen to return to
	 */
	public ConfigPrefsUi(Display display, Displayable previous) 
		{
		// Shows factory configurations when no view is given.
		this( display, previous, VIEW_DEFAULTS);
		}
		
	/** 
	 * Manage Display of Configuration files.<br>
	 * 
	 * <br>Compact Constructor of GUI
	 * @param display Screen
	 * @param previous Screen to return to
	 * @param view - Type of Configurations to Display
	 */
	public ConfigPrefsUi(Display display, Displayable previous, int view) 
		{
		super( display,  previous);
		this.previous = previous;
		
		
		// Only help, load and save are attached here; the list stays empty until the menu system
		// calls showMenu.
		addCommand(super.helpCmd);
		
		addCommand(loadCommand);
		addCommand(saveCommand);
		setCommandListener(this);
		
		viewType = view;	
		}	


    /**
     * Empties the list, brings it to the front and titles it with the menu element's text.
     */
    public void clearMenu(MenuElement m) 
    	{
    	deleteAll();
    	display.setCurrent(this);
    	setTitle(m.text);
    	}
	/**
	 * Override implementation of showMenu from MDisplayable Interface to 
	 * have this only display its data when called to by the menusystem.
	 * @see cymevel.pattern.menu.MDisplayable#showMenu(cymevel.pattern.menu.MenuElement)
	 */
	public void showMenu(MenuElement m){ onDisplay(m); }	
	
	/**
	 * Each call rebuilds the list, because every loader starts with deleteAll, so showing the list
	 * again after a save or delete reflects the current store.
	 */
	public void onDisplay(MenuElement e)
		{
		thisElement = new MenuElement(e.text);
		// The title names the currently saved configuration, which the delete handler refuses to
		// remove.
		setTitle("CURRENT = " + UserPrefs.savedConfigFile);
		
		switch (viewType)
			{
			case VIEW_DEFAULTS: isDeletable = false; loadDefaults(); break;
			case VIEW_USER	  : userConfigs = new Vector(); isDeletable = true;  loadUserList(); break;
			case VIEW_HTTP    : httpConfigs = new Vector(); isDeletable = false; loadHTTPList(); break;
			}				
		}
	
	private void loadDefaults()
		{
		this.deleteAll();
		 
		// Entries read from this list are loaded later with a leading slash added, so they are
		// treated as root-relative paths.
		String configListFile = "/config/available_configs.xml";

		listParser = new ListParser();
		listParser.setListHeader("configlist");
		listParser.setUrlHeader("config");
		// The listener must be registered before parsing starts, so that each entry reaches
		// URLParsed and is appended.
		listParser.addListener(this);
		listParser.parseFromFile(configListFile);	
		}
	
	private void loadUserList()
		{
		this.deleteAll();
		
		// If the user store cannot be initialized, the error is logged and the list is left empty.
		try { UserPrefs.initializeConfigPrefs(); }
		catch (Exception ex) 
			{
			LogScreen.log(LogScreen.TYPE_ERROR,"CANNOT INITIALIZE USER CONFIG FILES: " + ex.getMessage());
			return;
			}
		
		int len = 0;
		// Hashtable key order is unspecified, so the listed order may differ between displays.
		for (Enumeration en = UserPrefs.userConfigPreferences.mHashtable.keys(); en.hasMoreElements();)
			{
			len++;	
			String key = (String) en.nextElement();
			if (key != null) append(key, null);
			}
		
		// Delete is offered only when the user table held at least one key.
		if (len > 0) addCommand(DELETE_COMMAND);
		}		
	
	private void getHTTPURL()
		{
		}
	
	/**
	 * Open the Connection and load the HTTP Files.
	 * 
	 */
	private void loadHTTPList()
		{
		this.deleteAll();
		String url = null;
		
		if (url == null)
			url = "http://downloads.example/softdash/downloads/configList.xml";
		
		// Entries fetched from the URL come back through the same URLParsed and connection
		// callbacks as the factory list.
		listParser = new ListParser();	
		listParser.addListener(this);
		listParser.parseURL(url);
		}   
	
	//	Listen to commands for this menuelement
	/**
	 * @see javax.microedition.lcdui.CommandListener#commandAction(Command, Displayable)
	 */
	public void commandAction(Command c, Displayable d) 
		{
		// The checks below are independent ifs, not else-ifs, so a command that matches none of
		// them does nothing.
		if (c.equals(super.BACK_COMMAND))
			{
			if (listParser != null) listParser.stopParsing(true);
			super.getDisplay().setCurrent(previous);
			}
		
		if (c.equals(CANCEL_COMMAND))
			{
			if (listParser != null) listParser.stopParsing(true);
			super.getDisplay().setCurrent(previous);
			}
	
		if (c.equals(super.helpCmd))
			{
			new HelpScreen().showHelpScreen(this, helpFile);
			}
		if (c.equals(super.viewLogCmd))
			{
			LogScreen.viewLog(this);
			}
		if (c.equals(saveCommand))
			{
			// The editor receives this list so it can store the chosen name here and come back
			// after saving.
			display.setCurrent(new editDescriptionUi(this));
			}
		
		if (c.equals(List.SELECT_COMMAND) || c.equals(loadCommand))
			{
			// This list is itself a MenuList, so selections made on it pass; events from other
			// displayables are ignored.
			if (d instanceof MenuList)
				{				
				// getSelectedIndex returns -1 when the list is empty, and nothing is loaded.
				if (this.getSelectedIndex() == -1) return;
				
				String url = this.getString(this.getSelectedIndex());
				
				// The wait screen covers the load and savePrefs calls below and is dismissed once
				// the switch finishes.
				WaitingThread waiting = new WaitingThread(this);
				waiting.showWait("Loading Configuration");

				switch (viewType)
					{
					case VIEW_DEFAULTS: 
						{
						// A factory entry such as "config/a.xml" becomes "/config/a.xml" before it
						// is reloaded.
						url = "/" + url;
						UserPrefs.instance.reloadFactoryConfig(url);
						// Persists the preferences once the configuration has been replaced.
						UserPrefs.instance.savePrefs();
						}
						break;
						
					case VIEW_USER	: 
						{
						// User entries are table keys, so the name is passed on unchanged.
						UserPrefs.instance.loadUserConfig(url);
						UserPrefs.instance.savePrefs();
						}
						break;
						
					case VIEW_HTTP: 
						{			
						url = "http://downloads.example/softdash/downloads/" + url;
						}
						break;
					}
				
				
				waiting.doneWaiting();					
				}
			}

		if (c.equals(DELETE_COMMAND))
			{
			int i = this.getSelectedIndex();
			if (i < 0) return;

			String configSelected = this.getString(i);
			
			// The configuration shown as current in the title cannot be deleted; an error alert is
			// shown instead.
			if (configSelected.equals(UserPrefs.savedConfigFile))
				{
				Alert alert = new Alert( "Denied "
						,"Cannot Delete: Configuration in use. "
						,null
						,AlertType.ERROR );				
				getDisplay().setCurrent( alert );
				return;
				}
			
			try 
				{	
				UserPrefs.deleteConfigName(configSelected);

				Alert alert = new Alert( "DELETED..."
									,configSelected
									,null
									,AlertType.CONFIRMATION );
		
				// When the alert is dismissed, this list comes back and is rebuilt through
				// showMenu, so the deleted name disappears.
				CommandListener exitListener = new CommandListener()
					{
					public void commandAction(Command c, Displayable d)
						{	
						// -- Return Screen Last Shown.
						if (c == Alert.DISMISS_COMMAND)
							{
							Connect2Car.setDisplay(ConfigPrefsUi.this);
							ConfigPrefsUi.this.showMenu(new MenuElement("USER CONFIGURATIONS"));
							}
						}
					};			
				alert.setCommandListener(exitListener);
				Connect2Car.mDisplay.setCurrent(alert);
						
				}

			catch (Exception ex)
				{
				// The exception message is shown to the user so they can see why the delete
				// failed.
				Alert alert = new Alert( "Denied "
						,"Cannot Delete: Configuration: " + configSelected + ". REASON: " + ex.getMessage()
						,null
						,AlertType.ERROR );				
				getDisplay().setCurrent( alert );
				}
			}
		}

	/**
	 *  ListParser Interface: Append FileName to the List.
	 *  
	 * @see cymevel.recipe.ListParserListener#URLParsed(String)
	 */
	public void URLParsed(String fileName) 
		{
		// Every view appends the name exactly as parsed; path prefixes are added only when an
		// entry is loaded.
		switch (viewType)
			{
			case VIEW_DEFAULTS:
			case VIEW_HTTP    :
			default           : append(fileName, null); break;
			}
		}


	/**
	 * ListParser Callback: provides updates through the connect phase.
	 * @param status connection status.
	 * @param reason Exception message or File being read.
	 */
	public void connectionUpdate(int status, String reason)
		{
		if (status == OPENING_CONNECTION)
			{
			// Reuses an existing wait screen, so the opening and success updates change the
			// message of the same screen.
			if (waitingThread == null) waitingThread = new WaitingThread(this);
			waitingThread.showWait("OPENING CONNECTION");				
			LogScreen.log(LogScreen.TYPE_DEBUG, "Opening URL Connection: " + reason );
			}
		if (status == CONNECTION_SUCCESS)
			{
			if (waitingThread == null) waitingThread = new WaitingThread(this);
			waitingThread.showWait("AQUIRING DATA");
			LogScreen.log(LogScreen.TYPE_DEBUG, "Connection Opened: " + reason );
			}
	
		if (status == CONNECTION_FALIURE)
			{
			// On failure the wait screen is dismissed and replaced by an alert that shows the
			// reason.
			if (waitingThread != null) waitingThread.doneWaiting();
			Alert connectionAlert = new Alert("No Connection" ,"Could not open connection to URL: " + reason ,null,AlertType.ERROR );				
			getDisplay().setCurrent(connectionAlert);
			}
		}
	

	 /**
	  * ListParser: Stop the waitingThread and inform user with message.
	  * @param ex
	  */
	public void listParserException(Exception ex) 
		{
		// A parse error ends the wait screen the same way a connection failure does, and is also
		// logged.
		if (waitingThread != null) waitingThread.doneWaiting();
		Alert connectionAlert = new Alert("CONFIG FILE ERROR " ,"Error Information:" + ex.getMessage() ,null,AlertType.ERROR );				
		getDisplay().setCurrent(connectionAlert);

		LogScreen.log(LogScreen.TYPE_ERROR, "CONFIG FILE ERROR: " + ex.getMessage() );
		}
	
	 /**
	  *ListParser: Notification that file was parsed.
	  */
	 public void listParserDone() 
	 	{
	 	// Normal end of parsing; the appended entries stay in the list.
	 	if (waitingThread != null) waitingThread.doneWaiting();
	 	}
	
	/**
	 * Handles saving configuration files.
	 */
	public static class editDescriptionUi extends TextBox implements CommandListener
		{
	 	final private Command SAVE_COMMAND = new Command("SAVE",Command.SCREEN,0);
	 	final private Command CANCEL_COMMAND    = new Command("Cancel", Command.CANCEL, 1);
	 	
	 	//	Outer Object: final because anonymous inner classes need access.
	 	final ConfigPrefsUi configPrefsUi;
	 			
		/**
		 * The editor starts with a default name and its own save and cancel commands.
		 */
		public editDescriptionUi(ConfigPrefsUi c) 
	      {	      	
	      // Input is limited to 15 characters of any kind.
	      super("Enter FileName", "", 15, TextField.ANY); 
	      
	      configPrefsUi = c;
	      
	      // setString throws IllegalArgumentException when text exceeds the maximum size or breaks
	      // the constraints; "CONFIG_01" is 9 characters, so it fits within 15.
	      try { setString("CONFIG_01");
	      	  } catch (Exception ex) {};
	    
	      addCommand(SAVE_COMMAND);
	      this.addCommand(CANCEL_COMMAND);
	      setCommandListener(this);
	      }
	
		/**
		 * Shows a confirmation whose dismissal moves to nextScreen and rebuilds the outer list, so
		 * a newly saved name appears in it.
		 */
		public void confirmSaved(final Displayable nextScreen, String explanation)
			{
			Alert alert = new Alert( "SAVED..." ,explanation,null,AlertType.CONFIRMATION);		
			
			//	Return to the next screen once the alert is dismissed
			CommandListener exitListener = new CommandListener()
				{
				public void commandAction(Command c, Displayable d)
					{	
					// -- Return Screen Last Shown.
					if (c == Alert.DISMISS_COMMAND)
						{
						Connect2Car.setDisplay(nextScreen);
						configPrefsUi.showMenu(new MenuElement("USER CONFIGURATIONS"));						
						}
					}
				};			
			alert.setCommandListener(exitListener);
			Connect2Car.mDisplay.setCurrent(alert);
			}	 	
		
		/**
		 * Handle commands for this MenuElement.
		 * @see javax.microedition.lcdui.CommandListener#commandAction(Command, Displayable)
		 */
		public void commandAction(Command c, Displayable d) 
			{
			if (c.equals(SAVE_COMMAND))
				{
				// Trimming makes a name of only spaces, such as "   ", become "" and be rejected
				// below.
				configPrefsUi.saveFileName = this.getString().trim();
				if (configPrefsUi.saveFileName == null) configPrefsUi.saveFileName ="";
				
				if (configPrefsUi.saveFileName.equals(""))
					{
					Alert alert = new Alert("Invalid Filename","Please Enter a valid file name", null, AlertType.WARNING);
					Connect2Car.mDisplay.setCurrent(alert);
					return;
					}
				
				try 
					{ 									
					// An existing name triggers an overwrite prompt instead of saving directly.
					if (Connect2Car.userPrefs.hasConfigName(configPrefsUi.saveFileName))
						{
						//	Prompt the user with a Dialog Box.
						ExitListener mSameFileNameListener = new ExitListener()
							{
							// Yes overwrites the stored configuration under the same name, then
							// confirms.
							public void onYesAnswer() 
								{ 
								try 
									{
									Connect2Car.userPrefs.saveConfigRms(configPrefsUi.saveFileName); 
									configPrefsUi.setTitle("INSTALL[" + configPrefsUi.saveFileName + "]" );
									Connect2Car.setDisplay(configPrefsUi);
									confirmSaved(configPrefsUi,"FILE SAVED TO USER CONFIGURATION FOLDER");
									}
								catch (Exception ex){  LogScreen.log(LogScreen.TYPE_ERROR,"Problem while saving: " + ex.getMessage()); }
								} 
							// No returns to this editor so a different name can be entered.
							public void onNoAnswer() { Connect2Car.setDisplay(editDescriptionUi.this); }
							public void onCancelAnswer() { }							
							};
					    
						SaveDialog fileExist = new SaveDialog("The FileName [" + configPrefsUi.saveFileName + "] already exists. OVERWRITE?",mSameFileNameListener);
						// The dialog offers only YES and NO labels.
						fileExist.buildCommands("YES", "NO");
						Connect2Car.mDisplay.setCurrent(fileExist);	
						}
					
					else
						{
						// A new name is saved at once, and the outer list is retitled with it
						// before the confirmation.
						Connect2Car.userPrefs.saveConfigRms(configPrefsUi.saveFileName); 
						configPrefsUi.setTitle("CONFIGURATION = " + configPrefsUi.saveFileName);
						Connect2Car.setDisplay(configPrefsUi);
						confirmSaved(configPrefsUi, "FILE SAVED TO USER CONFIGURATION FOLDER");
						}
					}	
				catch (Exception ex)
					{
					// A save failure is only logged; the current screen stays as it is.
					LogScreen.log(LogScreen.TYPE_DEBUG,"Problem while saving Configuration file: " + ex.getMessage());
					}
				}
			
			if (c.equals(CANCEL_COMMAND))
				{
				// Cancel returns to the configuration list without saving.
				Connect2Car.setDisplay(configPrefsUi);
				}
			} 
		} 
	}
