package cymevel.installpackage;

import java.util.Vector;

import cymevel.Connect2Car;
import cymevel.UserPrefs;
import cymevel.recipe.ListParser;
import cymevel.recipe.ListParserListener;
import cymevel.recipe.Recipe;

/**
 * The configuration for a SoftDash Device that is an instance of:
 * 
 * 1. A Button Configuration:
 * 	 The profiles for the SoftDash user interface.
 * 2. A Wiring Configuration:
 * 	 The profile for the output shorts and extra digital i/o modules.
 *
 */
public class Config implements ListParserListener
{
	/**
	 * The config tag
	 */
	public static final String TAG_CONFIG 			= "SOFTDASH_CONFIG";
	
	/**
	 * For the configuration file, XML tag for DEVICE_NAME
	 */
	public static final String TAG_DEVICE_NAME 			= "DEVICE_NAME";

	/**
	 * For the configuration file, XML tag for SOFTDASH_VERSION
	 */
	public static final String TAG_SOFTDASH_VERSION = "SOFTDASH_VERSION";	

	/**
	 * For the configuration file, XML tag for MFC_VERSION
	 */
	public static final String TAG_MFC_VERSION = "MFC_VERSION";
	
	/**
	 * For the configuration file, XML tag for Button Configuration
	 */
	public static final String TAG_BUTTON_CONFIG = "BUTTON_CONFIG";
	
	/**
	 * For the configuration file, XML tag for Device Type (PHONE, PDA, SMARTPHONE, CAR).
	 */
	public static final String TAG_DEVICE_TYPE = "DEVICE_TYPE";	
	
	/**
	 * The tag for defining the connect mode configured for this SoftDash Device
	 */
	public static final String TAG_CMODE = "CMODE";
	
	/**
	 * For the configuration file, XML tag for Skin URL
	 */
	public static final String TAG_SKIN_URL = "SKIN_URL";	

	/**
	 * For the configuration file, XML tag for Install Wiring URL
	 */
	public static final String TAG_INSTALL_WIRING = "WIRING_URL";		
	
	/**
	 * For the configuration file, XML tag for Button Configuration URL
	 */
	public static final String TAG_BUTTON_CONFIG_URL = "BTN_CONFIG_URL";	

	/**
	 * For the configuration file, XML tag for the configuration folder on this device
	 */
	public static final String TAG_CONFIG_FOLDER_URL = "CONFIG_FOLDER_URL";	
	
	/**
	 * Written as the CMODE text by toXML when isSerial is set.
	 */
	public static final String ID_SERIAL_DEVICE = "SERIAL";
	
	/**
	 * Written as the CMODE text by toXML when isBluetooth is set.
	 */
	public static final String ID_BLUETOOTH_DEVICE = "BLUETOOTH";
	
	/**
	 * The user descriptive name for this Config, e.g., Your Mustang
	 */
	public String configName;	
	
	//--------------------- Device Specific Info --------------------------------------------
	
	/**
	 * The name of the device.
	 */
	public String dName;	

	/**
	 * For SoftDash incominge messages. Defines which version of SoftDash to expect messages from.
	 */
	public String softDashVersion;	

	/**
	 * For SoftDash outgoing messages. Defines what MFC protocol to support. 
	 */
	public String mfcVersion;	

	/**
	 * Defines what type of device (PHONE, PDA, SMARTPHONE, CAR) we're connecting to
	 */
	public String deviceType;
	
	/**
	 * Defines what type of connection mode is supported by this device profile. The bluetooth and
	 * serial connect mode are inclusive, you might connect to a desktop device in serial mode
	 * or another smartphone in bluetooth mode.
	 */
	public boolean isSerial;

	/**
	 * Defines what type of connection mode is supported by this device profile. The bluetooth and
	 * serial connect mode are inclusive, you might connect to a desktop device in serial mode
	 * or another smartphone in bluetooth mode.
	 */
	public boolean isBluetooth;	
	
	/**
	 * SoftDash device specific URL to ZIP file for Skin
	 */
	public String skinURL;
	
	/**
	 * Defines the switch panel setup
	 */
	public String installWiringURL;
	
	/**
	 * SoftDash device specific URL of the Button Configuration
	 */
	public String buttonConfigURL;
	
	/**
	 * The folder where the config is located on the device
	 */
	public String configFolderURL;	
	
	/**
	 * The button config
	 */
	public ButtonConfig buttonConfig;
	
	/**
	 * The loaded Wiring Configuration for this device
	 */
	public WiringConfig wiringConfig;
	
	/**
	 * Holds the config list
	 */	
	private Vector configList;
	
	/**
	 * The defaults have neither connect mode enabled. The button and wiring configs are built from
	 * UserPrefs.buttonControls and Connect2Car.realSwitches. Both arrays must exist before
	 * construction, because the constructors read their length.
	 */
	public Config()
	{
		dName = "NOKIA6600";
		softDashVersion = "v2.22";
		mfcVersion = "V2.1";
		isSerial = false;
		isBluetooth = false;
		skinURL = "unknown";
		installWiringURL = "unknown";
		buttonConfigURL = "unknown";
		deviceType = "PHONE";
		configName = "DEFAULT CONFIG";
		configFolderURL = "/config/default";
		
		buttonConfig = new ButtonConfig(UserPrefs.buttonControls);
		wiringConfig = new WiringConfig(Connect2Car.realSwitches);
		
	}
	
	/**
	 * Sets up a list parser for the Configurations of this SoftDash Device; currently returns an empty list.
	 * @return
	 */
	public Vector getDeviceConfigList()
	{
		configList = new Vector();
		// Get the list of links:
		ListParser myListParser = new ListParser();
		// These are the list and entry element names the parser matches. This instance is
		// registered as its listener, so callbacks arrive in the methods below.
		myListParser.setListHeader("configlist");
		myListParser.setUrlHeader("config");
		myListParser.addListener(this);

		return new Vector();
	}
	
    /**
     * The ListParserListener callbacks take no action, so connection updates, parsed URLs,
     * completion and errors from the list parser are dropped.
     */
    public void connectionUpdate(int connectState, String message)
    	{
    		
    	}
    
    public void URLParsed(final String url)
    	{
    		
    	}	
    
    public void listParserDone()
    	{
    		
    	}    

    public void listParserException(Exception ioe)
    	{
    		
    	}        	

	
    /**
     * Meant to return a single string with all of the configuration XML data; currently returns
     * an empty string.
     * @return
     */
	public String toXMLPacket()
	{
		return new String();	
	}
	
	
	/**
	 * Saves the button configuration to this current device
	 * @param buttonConfigURL
	 */
	void saveButtonConfig(final String buttonConfigURL, final ButtonConfig buttonConfig) throws Exception
	{
	}	

	/**
	 * Saves the recipe to this current device
	 * @param recipeURL
	 */
	void saveRecipe(final String recipeURL, final Recipe recipe) throws Exception
	{
		// A leading "/" marks a path in the user local folder, the same rule reloadRecipes uses
		// when reading recipes.
		if (recipeURL.startsWith("/"))
		{
			// The user local folder
			
		}
	}
	
	/**
	 * Saves the skin to this current device
	 * @param skinURL
	 */
	void saveSkin(final String skinURL) throws Exception
	{
		if (skinURL.startsWith("/"))
		{
			// The user local folder
			
		}
	}
	
	/**
	 * Saves the install wiring to this current device
	 * @param installWiringURL
	 */
	void saveInstallWiring(final String installWiringURL, final String wiringConfigName) throws Exception
	{
		if (installWiringURL.startsWith("/"))
		{
			// The user local folder			
		}
	}	
	
	/**
	 * Returns the XML configuration for this device
	 * @return
	 */
	public String toXML()
    	{
    		// The capacity of 20 is only a starting size. The buffer grows as the elements are
    		// appended.
    		StringBuffer xmlString = new StringBuffer(20);
    		xmlString.append("<" + TAG_CONFIG + ">");
    		// Values are written as raw element text in this fixed order. The button and wiring
    		// configurations appear only as their URLs, not as their contents.
    		xmlString.append("<" + TAG_CONFIG_FOLDER_URL + ">" + configFolderURL +"</" + TAG_CONFIG_FOLDER_URL + ">");
    		xmlString.append("<" + TAG_DEVICE_NAME + ">" + dName +"</" + TAG_DEVICE_NAME + ">");
    		xmlString.append("<" + TAG_SOFTDASH_VERSION + ">" + softDashVersion +"</" + TAG_SOFTDASH_VERSION + ">");
    		xmlString.append("<" + TAG_MFC_VERSION + ">" + mfcVersion +"</" + TAG_MFC_VERSION + ">");
    		xmlString.append("<" + TAG_DEVICE_TYPE + ">" + deviceType +"</" + TAG_DEVICE_TYPE + ">");
    		// The two flags are independent. With both set, two CMODE elements are written; with
    		// neither set, no CMODE element is written.
    		if (isSerial)
    			xmlString.append("<" + TAG_CMODE + ">" + ID_SERIAL_DEVICE +"</" + TAG_CMODE + ">");
    		if (isBluetooth)
    			xmlString.append("<" + TAG_CMODE + ">" + ID_BLUETOOTH_DEVICE +"</" + TAG_CMODE + ">");    		
    		xmlString.append("<" + TAG_SKIN_URL + ">" + skinURL +"</" + TAG_SKIN_URL + ">");
    		xmlString.append("<" + TAG_INSTALL_WIRING + ">" + installWiringURL +"</" + TAG_INSTALL_WIRING + ">");
    		xmlString.append("<" + TAG_BUTTON_CONFIG_URL + ">" + buttonConfigURL +"</" + TAG_BUTTON_CONFIG_URL + ">");
    		
    		xmlString.append("</" + TAG_CONFIG + ">");
    		return xmlString.toString();
    	}
	
	/**
	 * Returns a new default Config
	 * @return
	 */
	public Config fromXml()
	{
		// The fields of this instance are ignored, and a freshly defaulted Config is returned.
		return new Config();
	}	
}
