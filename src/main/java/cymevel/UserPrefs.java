/*
 * Holds the application's persisted settings in static fields and moves them between several named
 * Preferences stores and the running program. The constructor opens the car, other and button-map
 * stores and calls loadPrefs, which restores connection, timing, access and location settings and
 * then loads a configuration: either a bundled config.xml under /config or a config saved in a
 * store. A configuration passes through loadFromFile, then initializeConfig, which parses the XML
 * into defaultConfig and pulls in the wiring and button maps, then applyConfigSettings, which
 * builds the button controls and loads the skin. The save methods write the same static state
 * back, and the wiring, saved-recipe and user-config stores are opened lazily on first use behind
 * loaded flags.
 */
package cymevel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import cymevel.access.User;
import cymevel.configuration.ConfigPrefsUi;
import cymevel.installpackage.ButtonConfig;
import cymevel.installpackage.Config;
import cymevel.installpackage.WiringConfig;
import cymevel.pattern.menu.MenuElement;
import cymevel.recipe.Recipe;
import cymevel.recipe.RecipeButton;
import cymevel.skin.SkinParserListener;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public class UserPrefs{
	public static int mfcVersion = 2;
	////////////////////////////////MODES
	public static boolean autoConnect = true;
	/**
	 * These mode flags are written by savePrefs as the strings "true" or "false" and restored by
	 * loadPrefs, where any stored value other than "true" reads as false and a missing value
	 * leaves the default here.
	 */
	public static boolean disconnectOnIdle = false;
	public static boolean isPasswordProtected = false;
	public static boolean enableAutoShutDown = false;
	
	public static boolean enableAudio = true;
	public static boolean enableVibration = true;
	/**
	 * number of tries 25 by default
	 */
	public static int connectionTries = 25;
	/**
	 * the inter connection time of 2 seconds by default (in milliseconds)
	 */
	public static int connectionInterval = 2000;
	/**
	 * Stored under TAG_PTIMEOUT and read back with Integer.valueOf, so a missing or non-numeric
	 * value keeps 30000.
	 */
	public static int passwordTimeOut = 30000;
	/**
	 * the default time before Connect 2 Car disconnects the user if there's no
	 * network activity on the form of transmitted or received data
	 */
	public static long idleDisconnect = 120000;
	/**
	 * Read back with Long.parseLong; taken as milliseconds, the default 86100000 is 23 h 55 min.
	 */
	public static long shutDownTimeout = 86100000L;
	/**
	 * Starts at the current time; loadPrefs first sets it to 12:55:00 and then replaces it with
	 * the stored epoch milliseconds when TAG_SCALENDAR is present.
	 */
	public static Calendar shutDownCalendar = Calendar.getInstance();
	/**
	 * the vector of all the connected cars, at most 10 are kept when loading
	 */
	public static Vector connectedCars;
	/**
	 * the main car connection, the one that gets used by default
	 */
	public static CarConnection mainCar;
	/**
	 * the external gps unit bluetooth 
	 * device connection url
	 */
	public static CarConnection extGPSdevice1;
	/**
	 * second external gps unit bluetooth
	 * device connection url 
	 */
	public static CarConnection extGPSdevice2;
	
	////////////PREFERENCE VARS
	private static Preferences carPreferences;
	/**
	 * Holds most single settings, the user access list XML and the copy of the default wiring kept
	 * under DEFAULT_WIRE_SETUP.
	 */
	private static Preferences otherPreferences;
	/**
	 * Keyed by "BUTTON" plus the slot index for single recipes and by "DEFAULT_RMS" for a whole
	 * saved button map, which initializeConfig prefers over the config's own button map URL.
	 */
	private static Preferences buttonRecipePrefs;
	/**
	 * Maps each wiring profile name to an INSTALL_SETUP XML document built by saveSwitchNames.
	 */
	private static Preferences wiringPreferences;
	/**
	 * Maps a recipe URL to its recipe XML, which getButtonRecipeRMS serves as a byte stream.
	 */
	public static Preferences savedRecipePrefs;
	/**
	 * Maps a saved configuration name to the XML from defaultConfig.toXML(); loadFromFile reads
	 * from it for any URL not starting with "/".
	 */
	public static Preferences userConfigPreferences;
	/**
	 * preference tags
	 */
	private static final String MAIN_CAR_URL = "url";
	private static final String MAIN_CAR_NAME = "cName";
	private static final String MAIN_CAR_ADDY = "cAddy";
	
	private static final String TAG_EXTGPS1_URL = "GEXT1url";
	private static final String TAG_EXTGPS1_NAME = "GEXT1Name";
	private static final String TAG_EXTGPS1_ADDY = "GEXT1Addy";
	
	private static final String MAX_IDLE_TIME = "tIdle";
	private static final String MAX_CONN_TRIES = "cTries";
	private static final String IS_AUTO_CONNECT = "isAC";
	private static final String ENABLE_AUDIO = "EA";
	private static final String ENABLE_VIBRATION = "EV";
	private static final String IS_DISCONNECT_ONIDLE = "isDOI";
	private static final String SKIN_FILE = "skn";
	
	public static boolean recipesLoaded = false;
	////////BUTTONRECIPES
	private static Recipe buttonRecipe0;
	private static Recipe buttonRecipe1;
	private static Recipe buttonRecipe2; 
	private static Recipe buttonRecipe3; 
	private static Recipe buttonRecipe4; 
	private static Recipe buttonRecipe5; 
	private static Recipe buttonRecipe6;
	private static Recipe buttonRecipe7;
	private static Recipe buttonRecipe8;
	private static Recipe buttonRecipe9;
	/////RECIPES
	private static Recipe gameUpRecipe;
	private static Recipe gameDownRecipe;
	private static Recipe gameLeftRecipe;
	private static Recipe gameRightRecipe;
	private static Recipe gameFireRecipe;
	private static Recipe autoConnectRecipe;
	
	/**
	 * Each name is passed to the Preferences constructor, so changing one points at a different
	 * store and leaves data saved under the old name unread.
	 */
	private static final String BUTTON_RECIPE_PREFS = "btr";
	public static final String SAVED_RECIPE_PREFS = "srp";
	private static final String OTHER_PREFS = "otp";
	private static final String CAR_PREFS = "crp";
	private static final String WIRING_PREFS = "wirep";
	private static final String USER_CONFIG_PREFS = "ucp";
	/**
	 * LBS, phone and access preference tags
	 */
	private static final String TAG_LBS_REPEAT = "lbrpt";
	private static final String TAG_LBS_READY = "lbr";
	private static final String TAG_SIM_ID = "sid";
	private static final String TAG_IMEI = "imid";
	private static final String TAG_IS_IDEN_PHONE = "idph";
	private static final String TAG_IS_PASS_ENABLED = "iPEN";
	private static final String TAG_IS_TOUT_ENABLED = "iTEN";
	private static final String TAG_USER_ACCESS_LIST = "ual";
	private static final String TAG_PTIMEOUT = "pout";
	private static final String TAG_STIMEOUT = "sout";
	private static final String TAG_SCALENDAR = "scal";
	private static final String TAG_PSAVE = "psave";
	
	public static boolean is_Iden_Phone = true;
	public static long lbsRepeatInterval = 25000;
	public static boolean is_Lbs_Ready = false;
	/**
	 * Both ids stay empty until loadPrefs finds a non-null stored value.
	 */
	public static String lbs_Sim_Id = "";
	public static String lbs_Imei_Id = "";
	//////////initialize the singleton
    public static UserPrefs instance;
    ///////button controls
    public static RecipeButton[] buttonControls = new RecipeButton[16];
    /**
     * default skin
     */
    public static String defaultSkin = "default";
    /////
    public static String savedConfigFile = "default";
    ///////SAVED CONFIG FILE TAG
    public static final String CONFIG_FILE = "CONF";
    
    /**
     * Rewritten by initializeConfig to the loaded config folder plus "/skins/", and
     * applyConfigSettings appends defaultSkin to it.
     */
    public static String SKIN_FOLDER = "/skins/";
    /**
     * Rewritten by initializeConfig to the config folder plus "/buttonmaps/recipes/" whenever a
     * button map tag is read.
     */
    public static String RECIPE_FOLDER = "/recipes/";
    /**
     * Used as a key in both wiringPreferences and otherPreferences; reloadFactoryConfig removes it
     * from both.
     */
    public static final String DEFAULT_WIRE_SETUP = "DEFAULT";
    /**
     * Root element name that saveSwitchNames wraps around the switch XML.
     */
    final static String WIRE_TAG = "INSTALL_SETUP";
    /**
     * Each flag guards a lazy initializer and is set even when opening the store fails, so each
     * store is opened at most once per run.
     */
    static boolean loadedwirePrefs = false;
    static boolean loadedConfigPrefs = false;
    static boolean loadedButtonMapPrefs = false;
    static boolean loadedUserPrefs = false;
    public static int rpmRatio = 3069;
    public static int cycleRatio = 17;
    //////////default configuration
    public static Config defaultConfig = new Config();
    //////////
    public static String configFolderURL = "/config";
    public static final String CONFIG_FOLDER_ROOT = "/config";
    /**
     * loads the configuration
     * a configuration consists of
     * the skin to load
     * the alphanumeric switch labels
     * the button map
     * @throws Exception
     */
	public UserPrefs() throws Exception{
        // Published before any loading so other code can reach this object while the configuration
        // and skin are still loading.
        UserPrefs.instance = this;
        buttonRecipePrefs = new Preferences(BUTTON_RECIPE_PREFS);
        // Marks the button-map store as open so initializeButtonRecipePrefs does not reopen it;
        // unlike the lazy initializers, a failure in these constructor opens propagates out of the
        // constructor.
        loadedButtonMapPrefs = true;
        carPreferences = new Preferences(CAR_PREFS);
        otherPreferences = new Preferences(OTHER_PREFS);
        // Must run after carPreferences and otherPreferences exist, since loadPrefs reads both and
        // then loads a configuration.
        loadPrefs();
	}
	/**
	 * saves UserPreferences
	 * that's current connected cars
	 * not available car recipes
	 */
	public static void savePrefs(){
		// Requires loadPrefs to have run, because extGPSdevice1 and mainCar are dereferenced below
		// and are only assigned there.
		CarConnection.saveCarConnections(carPreferences, connectedCars);
		otherPreferences.put(TAG_EXTGPS1_URL, extGPSdevice1.connectionURL);
		otherPreferences.put(TAG_EXTGPS1_NAME, extGPSdevice1.btFriendlyName);
		otherPreferences.put(TAG_EXTGPS1_ADDY, extGPSdevice1.btAddress);
		
		otherPreferences.put(MAIN_CAR_URL, mainCar.connectionURL);
		otherPreferences.put(MAIN_CAR_NAME, mainCar.btFriendlyName);
		otherPreferences.put(MAIN_CAR_ADDY, mainCar.btAddress);
		otherPreferences.put(SKIN_FILE, defaultSkin);
			otherPreferences.put(ENABLE_AUDIO, String.valueOf(enableAudio));
			otherPreferences.put(ENABLE_VIBRATION, String.valueOf(enableVibration));
			otherPreferences.put(MAX_IDLE_TIME, String.valueOf(idleDisconnect));
			otherPreferences.put(MAX_CONN_TRIES,String.valueOf(connectionTries));
			otherPreferences.put(IS_AUTO_CONNECT,String.valueOf(autoConnect));
			otherPreferences.put(IS_DISCONNECT_ONIDLE,String.valueOf(disconnectOnIdle));
			otherPreferences.put(CONFIG_FILE, savedConfigFile);
			otherPreferences.put(TAG_LBS_READY, String.valueOf(is_Lbs_Ready));
			otherPreferences.put(TAG_LBS_REPEAT, String.valueOf(lbsRepeatInterval));
			otherPreferences.put(TAG_SIM_ID, String.valueOf(lbs_Sim_Id));
			otherPreferences.put(TAG_IMEI, String.valueOf(lbs_Imei_Id));
			otherPreferences.put(TAG_IS_IDEN_PHONE, String.valueOf(is_Iden_Phone));
			otherPreferences.put(TAG_PSAVE, String.valueOf(Connect2Car.powerSaveMode));
			otherPreferences.put(TAG_IS_PASS_ENABLED, String.valueOf(isPasswordProtected));
			otherPreferences.put(TAG_PTIMEOUT, String.valueOf(passwordTimeOut));
			otherPreferences.put(TAG_IS_TOUT_ENABLED, String.valueOf(enableAutoShutDown));
			otherPreferences.put(TAG_STIMEOUT, String.valueOf(shutDownTimeout));
			// Stored as epoch milliseconds so loadPrefs can rebuild the calendar with new
			// Date(long).
			otherPreferences.put(TAG_SCALENDAR, String.valueOf(shutDownCalendar.getTime().getTime()));
			otherPreferences.put(TAG_USER_ACCESS_LIST, User.getUserListXML());
		try {
			// Only otherPreferences is saved here; a failure is logged and the in-memory values
			// are kept.
			otherPreferences.save();
		} catch (Exception ex) {
			LogScreen.log(LogScreen.TYPE_ERROR,"Could not save settings to Hard Drive");
			LogScreen.log(LogScreen.TYPE_ERROR,ex.getMessage());
		}
	}
	/**
	 * Opens the saved-recipe store once; on failure savedRecipePrefs is left unassigned but the
	 * flag is still set.
	 */
	public static void initializeUserPrefs(){
		if(!loadedUserPrefs){
			try{
        		savedRecipePrefs = new Preferences(SAVED_RECIPE_PREFS);
        	}catch (Exception ex) {
	   			LogScreen.log(LogScreen.TYPE_ERROR,"Could not load USER RECIPES FROM HARD DRIVE: " + ex.getMessage());
	   		 }
        	loadedUserPrefs = true;
		}
	}
	/**
	 * Same lazy, one-time pattern for the user configuration store.
	 */
	public static void initializeConfigPrefs(){
		if(!loadedConfigPrefs){
        try {
        	userConfigPreferences = new Preferences(USER_CONFIG_PREFS);
           } catch (Exception ex) {
 	   			LogScreen.log(LogScreen.TYPE_ERROR,"Could not load CONFIG PREFS FROM RMS");
 	   		}
           loadedConfigPrefs = true;
		}
	}
	/**
	 * loads a stored config profile
	 * @param key
	 */
	public void loadUserConfig(String key){
		// The key is a name in userConfigPreferences, since loadFromFile sends any URL without a
		// leading "/" there.
		try{
	    	initializeConfig(loadFromFile(key));
	    	applyConfigSettings();
	    	// Recorded only after parsing and applying succeed, so a failed key is not written
	    	// back by a later savePrefs.
	    	savedConfigFile = key;
		}catch(Exception ex){
			LogScreen.log(LogScreen.TYPE_DEBUG,"FAILURE WHILE LOADING STORED USER CONFIG FILE: " + ex.getMessage());
			// On failure the user is sent to the configuration chooser and a warning alert is
			// shown over it; dismissing the alert returns to the same chooser screen.
			final ConfigPrefsUi reConfigScreen = new ConfigPrefsUi(Connect2Car.mDisplay,Connect2Car.currentDisplay);
			Connect2Car.setDisplay(reConfigScreen);
			reConfigScreen.onDisplay(new MenuElement("RE-SELECT INSTALLATION"));
            final Alert alert = new Alert("Invalid Configuration File!","The User Configuration: " + key + " could not be loaded, please select " +
            		"another Configuration",null,AlertType.WARNING);
            CommandListener exitListener = new CommandListener(){
        			  public void commandAction(Command c,Displayable d){
        				  if(c == Alert.DISMISS_COMMAND){
        					  Connect2Car.setDisplay(reConfigScreen);
        				  }
        			  }
        		  };
            alert.setCommandListener(exitListener);
            Connect2Car.mDisplay.setCurrent(alert);
		}
	}
	
	/**
	 * drops the saved default button map and wiring, then loads the config from a given directory
	 * @param folder = typically matches the dName
	 */
	public void reloadFactoryConfig(String folder){
		// Opens the stores first because the removes below would otherwise act on unopened stores.
		initializeButtonRecipePrefs();
		initializeWirePrefs();
		initializeUserPrefs();
		
		// Drops the saved default button map and both copies of the default wiring so the folder's
		// own files are used by initializeConfig.
		buttonRecipePrefs.remove("DEFAULT_RMS");
		wiringPreferences.remove(DEFAULT_WIRE_SETUP);
		otherPreferences.remove(DEFAULT_WIRE_SETUP);
	    	try {
					buttonRecipePrefs.save();
					wiringPreferences.save();
					otherPreferences.save();
				} catch (Exception ex) {
					LogScreen.log(LogScreen.TYPE_ERROR,"Could not save settings to Hard Drive");
					LogScreen.log(LogScreen.TYPE_ERROR,ex.getMessage());
				}
		// Runs even if saving failed, since the removals already took effect in memory.
		loadFactoryConfig(folder);
	}
	public void loadFactoryConfig(String folder){
		// For example, folder "/default" gives configFolderURL "/config/default" and the file
		// "/config/default/config.xml".
		configFolderURL = CONFIG_FOLDER_ROOT + folder;
		String configFileLink = configFolderURL + "/config.xml";
		LogScreen.log(LogScreen.TYPE_DEBUG,"CONFIG FILE LINK IS: " + configFileLink);
		try{
			initializeConfig(loadFromFile(configFileLink));
	    	applyConfigSettings();
	    	// Stores the folder with its leading "/", so a later savePrefs makes loadPrefs take
	    	// the factory branch on the next start.
	    	savedConfigFile = folder;
		}catch(Exception ex){
			// Logging is forced on so the failure is recorded, and is switched off at the end of
			// the method on both paths.
			LogScreen.enableLog = true;
			LogScreen.log(LogScreen.TYPE_DEBUG,"FAILURE WHILE LOADING STORED CONFIG FILE: " + ex.getMessage());
			final ConfigPrefsUi reConfigScreen = new ConfigPrefsUi(Connect2Car.mDisplay,Connect2Car.currentDisplay);
			Connect2Car.setDisplay(reConfigScreen);
			reConfigScreen.onDisplay(new MenuElement("RE-SELECT INSTALLATION"));
            final Alert alert = new Alert("Invalid Config!","The Configuration: " +
            		  configFolderURL + " could not be loaded, please select another Configuration: " + ex.getMessage(),null,AlertType.WARNING);
            CommandListener exitListener = new CommandListener(){
        			  public void commandAction(Command c,Displayable d){
        				  if(c == Alert.DISMISS_COMMAND){
        					  Connect2Car.setDisplay(reConfigScreen);
        				  }
        			  }
        		  };
            alert.setCommandListener(exitListener);
            Connect2Car.mDisplay.setCurrent(alert);
		}
		LogScreen.enableLog = false;
	}
	/**
	 * loads preferences from the preference databases
	 * most value errors are caught at this level
	 * so that a bad value doesn't stop
	 * Connect 2 Car from loading
	 */
	public void loadPrefs() throws Exception{
        ////////////////Now lets load the external GPS device
        String gUrl =otherPreferences.get(TAG_EXTGPS1_URL);
        String gName = otherPreferences.get(TAG_EXTGPS1_NAME);
        String gAddy = otherPreferences.get(TAG_EXTGPS1_ADDY);
        extGPSdevice1 = new CarConnection("NONE","NONE","NO GPS DEVICE");
        // Each stored part replaces the "NONE" placeholder only when it is non-null and non-empty,
        // so a partly saved device keeps placeholders for the missing parts.
        if(!(gUrl == null || gUrl.equals(""))){
        	extGPSdevice1.connectionURL =gUrl;
        }
        if(!(gName == null || gName.equals(""))){
        	extGPSdevice1.btFriendlyName = gName;
        }
        if(!(gAddy == null || gAddy.equals(""))){
        	extGPSdevice1.btAddress = gAddy;
        }
        System.out.println("loaded ext gps device: name: "+ extGPSdevice1.btFriendlyName+" addy "+extGPSdevice1.btAddress+" url "+ extGPSdevice1.connectionURL );
        ////////////////LOAD the main CAR
        String addy = otherPreferences.get(MAIN_CAR_ADDY);
        // Simulation is the fallback main car when nothing usable was saved.
        mainCar = new CarConnection(MFCConnection.STRING_CONN_SIMULATION,"SIMULATION MFC","SIMULATION MODE");
        String url = "";
        String carName = "";
        url = otherPreferences.get(MAIN_CAR_URL);
        carName =  otherPreferences.get(MAIN_CAR_NAME);
        if(!(url == null || carName == null || url.equals(""))){
        	mainCar = new CarConnection(url,addy,carName);
        }
        /////obtain all the connected car connections
        connectedCars = CarConnection.loadCarConnections(carPreferences);
        // setSize(10) keeps the first ten entries and drops the rest.
        if(connectedCars.size()>10){
        	connectedCars.setSize(10);
        }
        //////////////////LOAD the Other USER PREFS STRINGS
    	try{
            // Integer.valueOf throws on a null or non-numeric value, so each of these try blocks
            // leaves the field at its current value when the setting is missing or bad.
            idleDisconnect = Integer.valueOf(otherPreferences.get(MAX_IDLE_TIME)).longValue();
    		}catch (Exception ex) {
    		 LogScreen.log(LogScreen.TYPE_DEBUG,"Invalid or no Max Idle time saved");
    		 LogScreen.log(LogScreen.TYPE_DEBUG,ex.getMessage());
   		 }
    	try{
            connectionTries = Integer.valueOf((otherPreferences.get(MAX_CONN_TRIES)));
            }catch (Exception ex) {
		 LogScreen.log(LogScreen.TYPE_DEBUG,"Invalid or no maximum connection tries saved");
		 LogScreen.log(LogScreen.TYPE_DEBUG,ex.getMessage());
		 }
    	try{
            passwordTimeOut = Integer.valueOf((otherPreferences.get(TAG_PTIMEOUT)));
        	}catch (Exception ex) {
   			 LogScreen.log(LogScreen.TYPE_DEBUG,"Invalid or no maximum password timeout saved");
   			 LogScreen.log(LogScreen.TYPE_DEBUG,ex.getMessage());
   		 }
    	try{
            shutDownTimeout = Long.parseLong(otherPreferences.get(TAG_STIMEOUT));
        	}catch (Exception ex) {
   			 LogScreen.log(LogScreen.TYPE_DEBUG,"Invalid or no shutdown timeout saved");
   		 }
        //SetSkin
        String skinString = otherPreferences.get(SKIN_FILE);
        		 // Any non-null value, even an empty string, replaces the default skin name.
        		 if(skinString != null){
        			 defaultSkin = skinString;
        		 }
        ///AUTO CONNECT
        String isAutoString = otherPreferences.get(IS_AUTO_CONNECT);
		 if(isAutoString != null){
			 if(isAutoString.equals("true")){autoConnect = true;}else{autoConnect = false;}
		 }
		 ///IS AUDIO
		 String isAudioString = otherPreferences.get(ENABLE_AUDIO);
		 if(isAudioString != null){
			 if(isAudioString.equals("true")){enableAudio = true;}else{enableAudio = false;}
		 }
		 ///IS VIBRATION
		 String isVibeString = otherPreferences.get(ENABLE_VIBRATION);
		 if(isVibeString != null){
			 if(isVibeString.equals("true")){enableVibration = true;}else{enableVibration = false;}
		 }
		 String DisconnectOnIdleString= otherPreferences.get(IS_DISCONNECT_ONIDLE);
		 if(DisconnectOnIdleString != null){
			 if(DisconnectOnIdleString.equals("true")){disconnectOnIdle = true;}else{disconnectOnIdle = false;}
		 }
		 String lbsReadyString = otherPreferences.get(TAG_LBS_READY);
		 if(lbsReadyString != null){
			 if(lbsReadyString.equals("true")){is_Lbs_Ready = true;}else{is_Lbs_Ready = false;}
		 }
		 String idenPhoneString = otherPreferences.get(TAG_IS_IDEN_PHONE);
		 if(idenPhoneString != null){
			 if(idenPhoneString.equals("true")){is_Iden_Phone = true;}else{is_Iden_Phone = false;}
		 }
		 String powerSaveString = otherPreferences.get(TAG_PSAVE);
		 if(powerSaveString != null){
			 if(powerSaveString.equals("true")){Connect2Car.powerSaveMode = true;}else{Connect2Car.powerSaveMode = false;}
		 }
		 try{
		 // Parsed as a long; a missing or invalid value keeps the current interval.
		 lbsRepeatInterval = Long.parseLong(otherPreferences.get(TAG_LBS_REPEAT));
		 }catch (Exception ex) {
	   			 LogScreen.log(LogScreen.TYPE_DEBUG,"Invalid or no lbs repeat interval");
	   			 LogScreen.log(LogScreen.TYPE_DEBUG,ex.getMessage());
		 }
		 String isPassWord = otherPreferences.get(TAG_IS_PASS_ENABLED);
	    	 if(isPassWord != null){
	    		 if(isPassWord.equals("true")){
		    		 isPasswordProtected = true;
		    	 }else{
		    		 isPasswordProtected = false;
		    	 }
	    	 }
	    	  try{
	    	 // The default time of 12:55:00 on the current day is set before the stored value is
	    	 // looked at, so it survives when nothing was stored.
	    	 shutDownCalendar.set(Calendar.HOUR_OF_DAY,12);
	    	 shutDownCalendar.set(Calendar.MINUTE,55);
	    	 shutDownCalendar.set(Calendar.SECOND, 0);
	    	 String calendarTime = otherPreferences.get(TAG_SCALENDAR);
	    	 if(calendarTime != null){
	    		 // A non-numeric stored value makes parseLong throw after the default time was
	    		 // already set, and the exception is only logged.
	    		 shutDownCalendar.setTime(new Date(Long.parseLong(calendarTime)));
	    	 }
	    	  }catch(Exception ex){
	    		  LogScreen.log(LogScreen.TYPE_DEBUG,"Invalid or no SHUTDOWN TIMEOUT: " + ex.getMessage());
	    	  }
	    	 String isTimeout = otherPreferences.get(TAG_IS_TOUT_ENABLED);
	    	 if(isTimeout != null){
	    		 if(isTimeout.equals("true")){
		    		 enableAutoShutDown = true;
		    	 }else{
		    		 enableAutoShutDown = false;
		    	 }
	    	 }
		 String simString = otherPreferences.get(TAG_SIM_ID);
	    		 if(simString != null){
	    			 lbs_Sim_Id = simString;
	    		 }
	    		 String imeiString = otherPreferences.get(TAG_IMEI);
	    		 if(imeiString != null){
	    			 lbs_Imei_Id = imeiString;
	    		 }
	    		 String userAccessList = otherPreferences.get(TAG_USER_ACCESS_LIST);
	    		 // A stored list is parsed from XML; with nothing stored, User.initializeList
	    		 // builds the starting list instead.
	    		 if(userAccessList != null){
	    				try {
							User.loadListFromXML(userAccessList);
						} catch (Exception ex) {
							 LogScreen.enableLog = true;
							 LogScreen.log(LogScreen.TYPE_DEBUG,ex.getMessage());
							 LogScreen.enableLog = false;
							 System.out.println("PROBLEM LOADING USERLIST: " + ex.getMessage());
						}
	    		 }else{
	    			 User.initializeList();
	    		 }
	    		////look for a saved config
	    		String storedConfigFile = otherPreferences.get(CONFIG_FILE);
	    		if(storedConfigFile != null){
	    			LogScreen.log(LogScreen.TYPE_DEBUG,"LOADING RMS SAVED CONFIG FILE: " + storedConfigFile);
	    			if(storedConfigFile.startsWith("/")){
	    				loadFactoryConfig(storedConfigFile);
	    			}else{
	    				if(storedConfigFile.equals("")){
	    					loadFactoryConfig("/"+savedConfigFile);
	    				}else{
	    				loadUserConfig(storedConfigFile);
	    				}
	    			}
	    		}else{
	    			LogScreen.log(LogScreen.TYPE_DEBUG,"LOADING FACTORY SAVED CONFIG FILE: " + storedConfigFile);
	    			// With nothing stored, savedConfigFile still holds "default", so this loads
	    			// "/config/default/config.xml".
	    			loadFactoryConfig("/"+savedConfigFile);
	    		}
	    		
	}
	/**
	 * after the config is loaded of the initialize config, we need to 
	 * set things up
	 * e.g. set all button names to an ID and Load up the correct skin
	 */
	public void applyConfigSettings(){
		// Slots 0 to 9 are numbered buttons and slots 10 to 15 are the direction, action and
		// auto-connect controls.
		for(int i = 0; i < 10; i++){
   		 buttonControls[i] = new RecipeButton("Button "+i,i);
   	 }
	  buttonControls[10] = new RecipeButton("UP",10);
	  buttonControls[11] = new RecipeButton("DOWN",11);
	  buttonControls[12] = new RecipeButton("LEFT",12);
	  buttonControls[13] = new RecipeButton("RIGHT",13);
	  buttonControls[14] = new RecipeButton("ACTION",14);
	  buttonControls[15] = new RecipeButton("AUTO CONNECT",15);
	 // Every slot is reset to a numbered placeholder and then replaced by the config's button at
	 // the same index, but only when that button's id equals the index.
	 for(int i = 0; i< UserPrefs.buttonControls.length; i++){
   	  buttonControls[i] = new RecipeButton("Button "+i,i);
   	  RecipeButton temp = null;
		   try{
			   // elementAt throws when the config has fewer than 16 buttons, and the cast throws
			   // on a wrong element type; both end in the catch, so that slot keeps its
			   // placeholder.
			   temp = (RecipeButton) UserPrefs.defaultConfig.buttonConfig.recipeButtons.elementAt(i);
			   if(temp.id != i){
				   throw new Exception("ID OF BUTTON CONTROL IS NOT ORDERED.. EXPECTED: " + i + " Found " + temp.id);
			   }
		   }catch(Exception ex){
	   			LogScreen.log(LogScreen.TYPE_DEBUG," Could not load " + buttonControls[i].name  + " : " + ex.getMessage());
	   			temp = null;
	   		}
	   		// temp is non-null here only when the element existed and its id matched; for example,
	   		// an element with id 3 at index 2 is rejected and slot 2 stays "Button 2".
	   		if(temp != null){
		   		buttonControls[i] = temp;
	   		}
    }
	 ///////////FINALLY load the SKIN
		try{
		// Skin failures can arrive through this listener as well as through the catch below, and
		// both report to Connect2Car.skinLoadingFaliure.
		SkinParserListener skinPListener = new SkinParserListener(){
	    	   public void skinParserException(Exception ex){
	    		   LogScreen.enableLog = true;
	    		   LogScreen.log(LogScreen.TYPE_DEBUG," Could not load skin: " + ex.getMessage());
	    		   Connect2Car.skinLoadingFaliure(ex);
	    		   LogScreen.enableLog = false;
	    	   }
	    	   public void skinParserDone(){
	    	   }
	    };
	        LogScreen.log(LogScreen.TYPE_DEBUG,"attempting to load skin. ");
	    	 System.gc();
	    	 // The skin path combines SKIN_FOLDER, possibly set from the config folder by
	    	 // initializeConfig, with defaultSkin from the stored preferences.
	    	 Connect2Car.graphicsController.loadSkin(SKIN_FOLDER + defaultSkin,skinPListener);
		}catch(Exception ex){
			 LogScreen.enableLog = true;
		 LogScreen.log(LogScreen.TYPE_ERROR,"LOADING SKIN FAILED FOR SKIN: " + defaultSkin);
		 LogScreen.log(LogScreen.TYPE_DEBUG,"ERROR MESSAGE " + ex.getMessage());
		 Connect2Car.skinLoadingFaliure(ex);
			 LogScreen.enableLog = false;
		}

	}
	/**
	 * sets the main car from the connected cars
	 * @param selected
	 */
	public void setMainCar(int selected){
		// An index outside 0 to size-1 is ignored and mainCar keeps its value.
		if(selected >= 0 && selected < connectedCars.size()){
			mainCar = (CarConnection) connectedCars.elementAt(selected);
		}
	}
	/**
	 * sets the main car
	 * @param theCar
	 */
	public void setMainCar(CarConnection theCar){
		// A null car is ignored so mainCar stays set.
		if(theCar != null){
			mainCar = theCar;
		}
	}
	/**
	 * adds a car to the vector of connected cars
	 * @param theCar
	 */
	public void addConnectedCar(CarConnection theCar){
		// Cars are matched by connectionURL only, so a car with a URL already in the vector is not
		// added again; null entries are skipped.
		Enumeration cars = connectedCars.elements();
		while(cars.hasMoreElements()){
			 CarConnection aCar = (CarConnection) cars.nextElement();
			 if(aCar!=null){
			 if(theCar.connectionURL.equals(aCar.connectionURL)){
				 return;
			 }
			}
		}
		connectedCars.addElement(theCar);
	}
	/**
	 * removes a car from the vector of connected cars
	 * @param theCar
	 */
	public void removeConnectedCar(CarConnection theCar){
		// Entries are compared by connectionURL, and null entries are skipped.
		Enumeration cars = connectedCars.elements();
		while(cars.hasMoreElements()){
			 CarConnection aCar = (CarConnection) cars.nextElement();
			 if(aCar!=null){
			 if(theCar.connectionURL.equals(aCar.connectionURL)){
				 connectedCars.removeElement(theCar);
			 }
			}
		}
	}
    
    public static void saveButtonRecipes(boolean isDefault){
    	// Only buttons with a recipe are written, as "BUTTON" plus the slot index; a slot without
    	// one keeps whatever value was stored before.
    	for(int i = 0; i < buttonControls.length;i++){
    		if(buttonControls[i].recipe != null){
    			buttonRecipePrefs.put("BUTTON"+i,buttonControls[i].recipe.toXML());
    		}else{
    			LogScreen.log(LogScreen.TYPE_DEBUG,"Button Recipe of " + buttonControls[i].name +" is blank, nothing to save");
    		}
    	}
    	try {
				if(isDefault){
					// Saving as default stores the whole button map under "DEFAULT_RMS", which
					// initializeConfig then reads in place of the config's button map URL.
					buttonRecipePrefs.put("DEFAULT_RMS",defaultConfig.buttonConfig.toXML());
					defaultConfig.buttonConfigURL = "DEFAULT_RMS";
					buttonRecipePrefs.save();
					
					// Also saves the full configuration as "DEFAULT_CONFIG_FILE", which through
					// savePrefs makes it the configuration loaded at the next start.
					saveConfigRms("DEFAULT_CONFIG_FILE");
				}
				LogScreen.log(LogScreen.TYPE_DEBUG,"Saved Available Button recipes to memory");
		} catch (Exception ex) {
			LogScreen.log(LogScreen.TYPE_ERROR,"Error exception while attempting to save button Recipe's");
			LogScreen.log(LogScreen.TYPE_ERROR,ex.getMessage());
		}
    }
    
    public static InputStream getButtonRecipeRMS(String url) throws Exception{
    	initializeUserPrefs();
    	// Opens the saved-recipe store on first use; the URL is used as the key unchanged.
    	String xmlString = savedRecipePrefs.get(url);
    	if(xmlString != null){
        	// String.getBytes uses the platform default encoding, which has to match the encoding
        	// the consumer of this stream reads with.
        	return new ByteArrayInputStream(xmlString.getBytes());
    	}else{
    		throw new Exception("NO RECIPE DATA FOR RECIPE URL:" + url);
    	}
    }
	public Vector getWireProfiles(){
    	initializeWirePrefs();
    	Vector data = new Vector();
    	// Reads the keys of the store's table directly, so the names come in the table's order;
    	// this includes DEFAULT_WIRE_SETUP when a default profile was kept here.
    	Enumeration wireProfiles = wiringPreferences.mHashtable.keys();
    	while(wireProfiles.hasMoreElements()){
    		String profileName = (String) wireProfiles.nextElement();
    		if(profileName != null){
    			data.addElement(profileName);
    		}
    	}
    	return data;
    }
    
 
    public static void deleteConfigName(String name) throws Exception{
    	try{
    	// hasConfigName opens the config store first, so the remove and save below have a store to
    	// act on.
    	if(hasConfigName(name)){
    		userConfigPreferences.remove(name);
        	userConfigPreferences.save();
    	}else{
    		throw new Exception("THE CONFIGURATION: " + name + ", does not exist.");
    	}
    	}catch(Exception ex){
    		// Both a missing name and a failed save arrive here and are rethrown with the name and
    		// the cause.
    		throw new Exception("COULD NOT DELETE CONFIGURATION: " + name + ", REASON: " + ex.getMessage());
    	}
    }
    public static boolean hasConfigName(String name){
    	initializeConfigPrefs();
    	// Any stored value, even an empty string, counts as existing.
    	if(userConfigPreferences.get(name) != null){
    		return true;
    	}else{
    		return false;
    	}
    }
    /**
     * checks to see if a particular wire profile name exists
     * @param name
     */
    public boolean hasWireProfileName(String name){
    	initializeWirePrefs();
    	// Opens the wiring store on first use before looking up the name.
    	if(wiringPreferences.get(name) != null){
    		return true;
    	}else{
    		return false;
    	}
    }
    
    public static void loadSwitchNames(String profile,boolean isDefault)throws Exception{
    	String wiringData = ""; 
        // A default load reads the copy kept in otherPreferences, and the profile name is then
        // used only in messages.
        if(isDefault){
					wiringData = otherPreferences.get(DEFAULT_WIRE_SETUP);
			}else{
			initializeWirePrefs();
        wiringData = wiringPreferences.get(profile);
        }
        try{
        	// A missing profile and a parse failure both end in the catch, which logs and rethrows
        	// with the profile name.
        	if(wiringData != null){
        		configureSwitchesFromXML(wiringData);
        	}else{
        		throw new Exception("The wiring profile ["+profile+"] does not exist");
        	}
			}catch (Exception ex) {
				LogScreen.log(LogScreen.TYPE_ERROR,"Error exception while attempting to load switch info for: " + profile);
				LogScreen.log(LogScreen.TYPE_ERROR,ex.getMessage());
	            throw new Exception("ERROR while attempting to load wire profile for ["+profile+"]" + 
	            		"\n" + ex.getMessage());
			}
    }
    public static void deleteSwitchProfile(String profile){
    	initializeWirePrefs();
    	try{
    		// Removing a name that is not stored still saves the store; a failure is only logged.
    		wiringPreferences.remove(profile);
    		wiringPreferences.save();
    	}catch(Exception ex){
    		LogScreen.log(LogScreen.TYPE_ERROR,"Could not delete wire profile: ["+profile+"] " + ex.getMessage());
    	}
    }
    
    
    /**
	 * opens a reader on a config file, either a bundled resource
	 * (URL starting with "/") or a config saved in the RMS
	 * @param fileURL
	 * @return
	 * @throws Exception
	 */
	public Reader loadFromFile(String fileURL)throws Exception{
		// A null URL is rejected; an empty URL takes the store branch and fails there.
		if(fileURL == null){
			throw new Exception("null/blank URL in DEVICE FILE LOADER ");
		}
		// A leading "/" marks a resource inside the application package, read through the class
		// loader.
		if(fileURL.startsWith("/")){
			LogScreen.log(LogScreen.TYPE_INFO,"LOADING URL: " + fileURL);
		   	 InputStream in = getClass().getResourceAsStream(fileURL);
			return new InputStreamReader(in);
		}else{
			LogScreen.log(LogScreen.TYPE_INFO,"CONFIG File URL is: " + fileURL);
    		initializeConfigPrefs();
    		// Any other URL is a key into the user config store, and both a missing and an empty
    		// value are refused.
    		String data = userConfigPreferences.get(fileURL);
    		if(data == null){
    			throw new Exception("null/blank URL in RMS FILE LOADER ");
    		}else if(data.equals("")){
    			throw new Exception("null/blank URL in RMS FILE LOADER ");
    		}else{
    			  // The reader uses the platform default encoding, just as getBytes did.
    			  return new InputStreamReader(new ByteArrayInputStream(data.getBytes()));
    		}
		}
	}
	private static void configureSwitchesFromXML(String wiringData) throws Exception{
			  WiringConfig myWiringConfig = new WiringConfig();
		   	 InputStream wireConfigInput = null;
		     try{
		    	  // The input stream is closed on both the success and the failure path before the
		    	  // method returns or rethrows.
		    	  wireConfigInput = new ByteArrayInputStream(wiringData.getBytes());
		       	 myWiringConfig = WiringConfig.parse(wireConfigInput);  
		       	if(wireConfigInput != null){
		    	 wireConfigInput.close();
		       	 wireConfigInput = null;
		       	}
		     }catch(Exception ex){
		    	if(wireConfigInput != null){
		    	 wireConfigInput.close();
		       	 wireConfigInput = null;
		    	}
		    	throw new Exception("EXCEPTION WHILE LOADING WIRING CONFIGURATION: " + ex.getMessage());
		    
		     }
		     // defaultConfig.wiringConfig is replaced only after a successful parse; on failure
		     // the previous wiring is kept.
		     defaultConfig.wiringConfig = myWiringConfig;
		    
	        //now set the label options
	        updateSwitchProfiles(defaultConfig.wiringConfig);
		
	}
	private static void updateSwitchProfiles(WiringConfig theWiringConfig){
		Enumeration elements = theWiringConfig.mfcSwitches.elements();
		int numeration = 0;
		// Switches are copied in order into Connect2Car.realSwitches until the array is full or
		// the wiring runs out; extra switches are ignored. For example, 3 switches and 8 slots
		// replace slots 0 to 2 and leave 3 to 7 unchanged.
		for(;numeration < Connect2Car.realSwitches.length;){
			if (elements.hasMoreElements()){
				Switch mfcSwitch = (Switch)elements.nextElement();
				// A null entry still advances the index, so its slot keeps the switch it already
				// held.
				if (mfcSwitch != null){ 
					Connect2Car.realSwitches[numeration] = mfcSwitch;
					Connect2Car.realSwitches[numeration].applyTimeOut();
			    }
				numeration++;
		      }else{
		    	return;
		      }
		   }
	}
	  private static void initializeWirePrefs(){
		  // Opens the wiring store once; a failure is logged as a warning and wiringPreferences
		  // stays unassigned.
		  if(!loadedwirePrefs){
			try {
					wiringPreferences = new Preferences(WIRING_PREFS);
			} catch (Exception ex) {
					LogScreen.log(LogScreen.TYPE_WARNING,"Could not load Wire connections from Disk");
					
			}
			loadedwirePrefs = true;
		  }
	  }
	  private static void initializeButtonRecipePrefs(){
		  // Same one-time pattern; the constructor normally sets the flag already, so this only
		  // opens the store if that has not happened.
		  if(!loadedButtonMapPrefs){
			try {
					buttonRecipePrefs = new Preferences(BUTTON_RECIPE_PREFS);
			} catch (Exception ex) {
					LogScreen.log(LogScreen.TYPE_WARNING,"Could not load BUTTON_RECIPE_PREFS connections from Disk");
					
			}
			loadedButtonMapPrefs = true;
		  }
	  }
	  public static void saveConfigRms(String configName){
		  initializeConfigPrefs();
		  // The config is written into the store before the save, so on a failed save the entry is
		  // still in memory.
		  userConfigPreferences.put(configName, defaultConfig.toXML());
		  try{
		  userConfigPreferences.save();
		  // Recorded only after a successful save; savePrefs then persists the name, so loadPrefs
		  // loads this configuration at the next start.
		  savedConfigFile = configName;
		  savePrefs();
		  LogScreen.log(LogScreen.TYPE_DEBUG,"Saved configuration: " + configName );
		  }catch(Exception ex){
			  LogScreen.log(LogScreen.TYPE_ERROR,"Error while attempting to save CONFIGURATION: " + configName);
			  LogScreen.log(LogScreen.TYPE_ERROR,ex.getMessage());
		  }
	  }
	public static void saveSwitchNames(String profile,boolean isDefault)throws Exception{
    	//////////Save the new switch info into the database
    	initializeWirePrefs();
		// The capacity is only a starting size; StringBuffer grows as each switch's XML is
		// appended.
		StringBuffer xmlString = new StringBuffer(20);
			xmlString.append("<" + WIRE_TAG+">");
    	// Null switch slots are logged and left out, so the saved profile can hold fewer switches
    	// than the array has slots.
    	for(int i = 0; i < Connect2Car.realSwitches.length;i++){
    		if(Connect2Car.realSwitches[i] != null){
    			xmlString.append(Connect2Car.realSwitches[i].toXML());
    			//Now Apply the timeout and log the switch
    			Connect2Car.realSwitches[i].applyTimeOut();
    		}else{
    			LogScreen.log(LogScreen.TYPE_ERROR,"Could not Save info for Switch "+String.valueOf(i));
    		}
    	}
		xmlString.append("</"+WIRE_TAG+">");
			// The profile is always put into the wiring store; the default case below also copies
			// it into otherPreferences and points the configuration's wiring URL at the profile.
			wiringPreferences.put(profile,xmlString.toString());
			try {
					if(isDefault){
						otherPreferences.put(DEFAULT_WIRE_SETUP, xmlString.toString());
						otherPreferences.save();
						defaultConfig.installWiringURL = profile;
						// Saves the whole configuration as "DEFAULT_CONFIG_FILE", which also calls
						// savePrefs.
						saveConfigRms("DEFAULT_CONFIG_FILE");
					}
					wiringPreferences.save();
					LogScreen.log(LogScreen.TYPE_DEBUG,"Saved Switch Label Info Successfully for PROFILE: " + profile);
			} catch (Exception ex) {
				LogScreen.log(LogScreen.TYPE_ERROR,"Error exception while attempting to save switch info");
				LogScreen.log(LogScreen.TYPE_ERROR,ex.getMessage());
				// After logging, the same exception is rethrown so the caller learns the save
				// failed.
				throw ex;
			}
	}
	public void initializeConfig(Reader configInputReader) throws Exception{
		// Both connection flags are cleared first because the connection-mode tag only ever sets
		// them to true; a config without that tag leaves both false.
		defaultConfig.isSerial = false;
		defaultConfig.isBluetooth = false;
		 KXmlParser parser = new KXmlParser();
		 try{
		 parser.setInput(configInputReader);
		 }catch(Exception ex){
			 throw new IOException("Cannot load folder for " + configFolderURL + " -ERROR: " +  ex.getMessage());
		}
		 // The document must be a single config root; each child is read in turn and must be
		 // closed by a matching end tag.
		 while(parser.next() != XmlPullParser.END_DOCUMENT) {
	   		parser.require(XmlPullParser.START_TAG,null,Config.TAG_CONFIG);
	   		while (parser.nextTag() !=XmlPullParser.END_TAG) {
	   			parser.require(XmlPullParser.START_TAG,null,null);
	   			String name = parser.getName();
	   			// Because later tags resolve paths against configFolderURL, a folder URL tag
	   			// changes only the wiring, button map and skin paths read after it in the file.
	   			if (name.equals(Config.TAG_CONFIG_FOLDER_URL)) {
		    		 String text = parser.nextText();
		    		   defaultConfig.configFolderURL = text;
		    		   configFolderURL = defaultConfig.configFolderURL;
		    		   
		    	   } else if (name.equals(Config.TAG_DEVICE_NAME)) {
		    		 String text = parser.nextText();
		    		   defaultConfig.dName = text;
		    	   } else if (name.equals(Config.TAG_SOFTDASH_VERSION)) {
		    		 String text = parser.nextText();
		    		   defaultConfig.softDashVersion = text;
		    	   } else if (name.equals(Config.TAG_MFC_VERSION)) {
		    		 String text = parser.nextText();
		    		   defaultConfig.mfcVersion = text;
		    	   } else if (name.equals(Config.TAG_DEVICE_TYPE)) {
		    		 String text = parser.nextText();
		    		   defaultConfig.deviceType = text;
		    	   } else if (name.equals(Config.TAG_SKIN_URL)) {
				    	 String text = parser.nextText();
				      	  defaultConfig.skinURL = text;
				      	// The skin folder is fixed at the moment this tag is read, using the
				      	// config folder known at that point.
				      	SKIN_FOLDER = configFolderURL + "/skins/";
				   	   }else if (name.equals(Config.TAG_INSTALL_WIRING)) {
				    		 String text = parser.nextText();
				    		 //////USE THE TEXT AS THE URL in the downloaded version
				    		 WiringConfig myWiringConfig = new WiringConfig();
				    		 InputStream wireConfigInput = null;
				    	     try{
				    	    	 // A leading "/" loads the wiring from the package under the
				    	    	 // config folder; any other value is a profile name in the wiring
				    	    	 // store.
				    	    	 if(text.startsWith("/")){
				    	    	   	wireConfigInput = getClass().getResourceAsStream( configFolderURL + text);
				    	    	 }else{
				    	    		 initializeWirePrefs();
				    	    		 String wiringData = wiringPreferences.get(text);
					    			  wireConfigInput = new ByteArrayInputStream(wiringData.getBytes());
				    	    	 }
				    	         myWiringConfig = WiringConfig.parse(wireConfigInput);  
				    	       	if(wireConfigInput != null){
				    	    	 wireConfigInput.close();
				    	       	 wireConfigInput = null;
				    	       	}
				    	     }catch(Exception ex){
				    	    	if(wireConfigInput != null){
				    	    	 wireConfigInput.close();
				    	       	 wireConfigInput = null;
				    	    	}
				    	    	// Any failure while reading wiring aborts the whole config load,
				    	    	// and the message includes the resolved URL.
				    	    	throw new Exception("EXCEPTION WHILE LOADING WIRING CONFIGURATION: " + ex.getMessage() + " URL IS: " + configFolderURL +  text);
				    	     }
				    	     // The wiring and its URL are replaced only after a successful parse,
				    	     // and then copied into the live switch array.
				    	     defaultConfig.wiringConfig = myWiringConfig;
				    	    defaultConfig.installWiringURL = text;
				        //now set the label options
				        updateSwitchProfiles(defaultConfig.wiringConfig);
				   	   }else if (name.equals(Config.TAG_BUTTON_CONFIG_URL)) {
				    		 String text = parser.nextText();
				    		 //////a button map saved as default in the RMS takes precedence over the URL
				    		 ButtonConfig myBtnConfig = new ButtonConfig();
				    		 InputStream buttonConfigInput = null;
				    		 // The recipe folder is set from the config folder known when this tag
				    		 // is read.
				    		 RECIPE_FOLDER = configFolderURL + "/buttonmaps/recipes/"; 
				    	     try{
				    	    	 initializeButtonRecipePrefs();
				    	    	 // A button map saved under "DEFAULT_RMS" is used before the URL
				    	    	 // in the file; reloadFactoryConfig removes it so the file's map
				    	    	 // is used.
				    	    	 String savedButtonMap = buttonRecipePrefs.get("DEFAULT_RMS");
				    	    	 if(savedButtonMap != null){
				    	    		 LogScreen.log(LogScreen.TYPE_INFO,"LOADING RMS BUTTON RECIPE PREFERENCES");
					    			  buttonConfigInput = new ByteArrayInputStream(savedButtonMap.getBytes());
				    	    	 }else{
				    	    	 // Without a saved default, a leading "/" loads the map from the
				    	    	 // package under the config folder; otherwise the text is a key in
				    	    	 // the button-map store.
				    	    	 if(text.startsWith("/")){
				    	    	   	buttonConfigInput = getClass().getResourceAsStream( configFolderURL + text);
				    	    	 }else{
				    	    		 initializeButtonRecipePrefs();
				    	    		    String buttonMapData = buttonRecipePrefs.get(text);
					    			  buttonConfigInput = new ByteArrayInputStream(buttonMapData.getBytes());
				    	    	 }
				    	    	 }
				    	         myBtnConfig = ButtonConfig.parse(buttonConfigInput);  
				    	       	if(buttonConfigInput != null){
				    	    	 buttonConfigInput.close();
				       	 buttonConfigInput = null;
				       	}
				    	     }catch(Exception ex){
				    	    	 if(buttonConfigInput != null){
				    				    	    	 buttonConfigInput.close();
				    				       			buttonConfigInput = null;
				    				    	    	}
				     	    	throw new Exception("EXCEPTION WHILE LOADING BUTTONMAP CONFIGURATION: " + ex.getMessage() + " URL IS: " + text );
				    	     }
				       
				    	     // The config still records the tag's URL even when the map actually
				    	     // came from "DEFAULT_RMS".
				    	     defaultConfig.buttonConfig = myBtnConfig;
				    	    defaultConfig.buttonConfigURL = text;
				        
				   	   }else if (name.equals(Config.TAG_CMODE)) {
				    		 String text = parser.nextText();
				    		 // Each value is compared to both ids, so at most one flag is set by a
				    		 // recognised value and an unknown value leaves both false.
				    		 if(text.equals(Config.ID_SERIAL_DEVICE)){
				    			 defaultConfig.isSerial = true;
				    		 }
				    		 if(text.equals(Config.ID_BLUETOOTH_DEVICE)){
				    			 defaultConfig.isBluetooth = true;
				    		 }
				   	   }else{
				   		   // Unknown tags are skipped with a log entry; an unknown tag that
				   		   // contains child elements makes the whole load fail.
				   		   foundInvalidTag(parser);
				   	   }
	   			// Confirms the parser ended on the closing tag of the element just read, so a
	   			// malformed element stops the load.
	   			parser.require(XmlPullParser.END_TAG,null,name);
	   		}
		 }
	}
	/**
	 * method that handles invalid tags
	 * skips the text of an unknown tag and logs it,
	 * nested text must be read before getting the tag name
	 * 
	 * @param parser
	 * @throws Exception
	 */
	public void foundInvalidTag(KXmlParser parser) throws Exception{
		  try{
		   // nextText reads the text and leaves the parser on the element's end tag, which is why
		   // getName afterwards still gives the unknown tag's name.
		   parser.nextText();
		   LogScreen.log(LogScreen.TYPE_DEBUG,"Unknown <" +parser.getName() 
		   		+">" + " TAG at Line:" + parser.getLineNumber() + " Column: " + parser.getColumnNumber() + "" +
		   				"\nWRONG TAG OR LOCATION!");
		  }catch(Exception ex){
			  // nextText throws when the element holds nested tags; the error is rethrown with the
			  // tag name and position so the config load fails.
			  throw new Exception("Wrong  Tag or Wrong Tag Location " + parser.getName() +" TAG at Line:" + parser.getLineNumber() + 
					   " Column: " +
			  		"\n" + parser.getColumnNumber() + " " + ex.getMessage());
		  } 
	}
}
