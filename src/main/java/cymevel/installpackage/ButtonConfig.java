/*
 * Holds a device's recipe buttons and a display name, writes them as BTN_CONFIG XML, and builds
 * them from a button-map XML stream. parse fills RecipeButton objects from the XML and then calls
 * reloadRecipes, which attaches a parsed Recipe to each non-null button. The recipe text is read
 * either from a file under the user config folder or from UserPrefs record storage.
 */
package cymevel.installpackage;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

import cymevel.LogScreen;
import cymevel.UserPrefs;
import cymevel.recipe.Recipe;
import cymevel.recipe.RecipeButton;
import cymevel.recipe.RecipeParser;
import cymevel.recipe.RecipeParserListener;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Represents the SoftDash button configuration
 *
 */
public class ButtonConfig 
{
	/**
	 * The recipebuttons defining this ButtonConfig
	 */
	public Vector recipeButtons;
	
	/**
	 * The user descriptive name for this ButtonConfig, can include version info, etc...
	 */
	public String buttonConfigName;
	
	/**
	 * For the configuration file, XML tag for Recipe button attributes: name.
	 */
	private static final String TAG_NAME_ATTRIBUTE = "name";
	
	/**
	 * For the configuration file, XML tag for the button configuration
	 */
	private static final String TAG_BUTTON_CONFIG = "BTN_CONFIG";
	
	public ButtonConfig()
	{
		buttonConfigName = "Default Button Configuration";
		// Starts with room for 16 buttons; the Vector grows if more are added.
		recipeButtons = new Vector(16);	
	}
	
	public ButtonConfig(RecipeButton [] deviceButtons)
	{
		this();
		for (int i = 0; i < deviceButtons.length; i++)
		{
			if (deviceButtons[i] != null)
			{
			}
			// Every slot is appended in array order, null slots included; toXML and reloadRecipes
			// both skip null entries.
			recipeButtons.addElement(deviceButtons[i]);			
		}
	}
	
	public String toXML()
	{
		StringBuffer xmlString = new StringBuffer();
		RecipeButton mRecipeButton;
		// The name attribute is written as it stands; with name "Test Config" and no buttons the
		// result is <BTN_CONFIG name="Test Config"></BTN_CONFIG> plus a newline.
		xmlString.append("<" + TAG_BUTTON_CONFIG + " " + TAG_NAME_ATTRIBUTE + 
						"=\"" + buttonConfigName + "\"" + ">");
		for (Enumeration e = recipeButtons.elements(); e.hasMoreElements(); )
		{
			mRecipeButton = (RecipeButton) e.nextElement();
			if (mRecipeButton != null)
			{		
				xmlString.append(mRecipeButton.toXML());
			}
		}
		xmlString.append("</" + TAG_BUTTON_CONFIG + ">\n");
		
		return xmlString.toString();
	}	
	
	public static ButtonConfig fromXML() // TBD
	{
		// Reads no input and returns the defaults set by the no-argument constructor.
		return new ButtonConfig();
	}
	
	/**
	 * Wire and enable the SoftDash RecipeButtons for the this loaded device by loading the correct
	 * Recipes and setting up the ones-to-one mapping of MFC Buttons to Recipes.
	 * @param buttonConfig
	 */
	public static void reloadRecipes(final ButtonConfig buttonConfig) throws Exception
	{
		for (Enumeration e = buttonConfig.recipeButtons.elements(); e.hasMoreElements(); )
		{
			// Each button gets its own parser and listener, so every recipeParsed callback sets
			// the recipe on the button it was created for.
			final RecipeParser myRecipeParser = new RecipeParser();
			final RecipeButton mRecipeButton = (RecipeButton) e.nextElement();
			if (mRecipeButton != null)
			{
				RecipeParserListener myListener = new RecipeParserListener()
				{	
					public void connectionUpdate(int connectionStatus, String message) {}
	
					public void recipeParsed(final Recipe recipe) 
					{
						// The button is replaced only when a recipe is parsed; on failure it keeps
						// its previous recipe.
						mRecipeButton.recipe = recipe;
						LogScreen.log(LogScreen.TYPE_DEBUG, "RECIPE: " + recipe.name + " loaded for " + mRecipeButton.name + " button");						
					}
	
					public void parserDone() {}
	
					public void exception(Exception ioe) 
					{ 
						LogScreen.log(LogScreen.TYPE_DEBUG, "Failed to load: " + mRecipeButton.name + " recipe:" + ioe.getMessage()); 			
					}};
				
				myRecipeParser.setParserListener(myListener);
				try
				{
					// A URL with a leading slash is a file path: "/horn.xml" is read from
					// configFolderURL + "/buttonmaps/horn.xml". Any other URL is a key for
					// UserPrefs record storage.
					if (mRecipeButton.recipeURL.startsWith("/"))
					{
						// The user local folder
						myRecipeParser.parse(UserPrefs.instance.loadFromFile(UserPrefs.configFolderURL + 
									"/buttonmaps" + mRecipeButton.recipeURL));
					}
					else
					{
						myRecipeParser.parse(UserPrefs.getButtonRecipeRMS(mRecipeButton.recipeURL));
					}					
				}
				catch (Exception ex)
				{
					// The failure is logged and the loop goes on, so one bad recipe does not stop
					// the other buttons from loading.
					LogScreen.log(LogScreen.TYPE_DEBUG, "CANNOT LOAD RECIPE: " + mRecipeButton.recipeURL + " FOR BUTTON# " + 
									mRecipeButton.id + ": " + ex.getMessage());
				}
			}
		}
	}
	
	/**
	 * Returns the Button Configuration read from the given button map xml stream
	 * and loads the recipes of its buttons.
	 * @return
	 */
	public static ButtonConfig parse(InputStream dataReader) throws Exception 
	{
		KXmlParser parser = new KXmlParser();	
		try
		{
			parser.setInput( new InputStreamReader(dataReader));
		}
		catch (Exception ex)
		{
			// A reader setup failure is rethrown as an IOException with the original message
			// appended.
			throw new IOException("LOADING CHANNEL OF RECIPEBUTTON LOADER FAILED: \n" + ex.getMessage());
		}
		
		ButtonConfig loadedButtonConfig = new ButtonConfig();
		// <BTN_CONFIG name="Test Config"></BTN_CONFIG>
		while (parser.next() != XmlPullParser.END_DOCUMENT)
		{			
			// Each top-level element must be BTN_CONFIG; its name attribute overwrites the default
			// name and may be null if the attribute is missing.
			parser.require(XmlPullParser.START_TAG, null, TAG_BUTTON_CONFIG);
			loadedButtonConfig.buttonConfigName = parser.getAttributeValue(null, TAG_NAME_ATTRIBUTE);
			// <btn ID="1"></btn>
			while (parser.nextTag() != XmlPullParser.END_TAG)
			{
				parser.require(XmlPullParser.START_TAG, null, null);
				// These placeholder values stay in place for any NAME or RECIPEURL tag that is
				// absent.
				RecipeButton testButton = new RecipeButton("blank RecipeButton", 0);
				
				int id = 0;

				String valueID = parser.getAttributeValue(null, RecipeButton.ID_ATTRIBUTE);
				if (valueID == null)
					throw new Exception("NO ID ATTRIBUTE VALUE FOR RECIPE BUTTON FOUND IN BUTTON MAP.");
				
				// A non-numeric ID throws NumberFormatException out of parse.
				id = Integer.parseInt(valueID);

				// IDs from 0 up to buttonControls.length are accepted; with 16 controls, "16"
				// passes and "17" throws.
				if (id < 0 || id > UserPrefs.buttonControls.length)
				{
								throw new Exception("The id of the Recipe Button has to be a value BETWEEN 1-" +
										UserPrefs.buttonControls.length + " VALUE IS: " + id + ". ");
				}
				else
				{
					testButton.id = id;					
				}	
			
				//<btn ID="1"><NAME>BUTTON NAME</NAME><RECIPEURL>THE URL...</RECIPEURL></btn>
				while(parser.nextTag() != XmlPullParser.END_TAG)
				{
					parser.require(XmlPullParser.START_TAG, null, null);
							
					// Only NAME and RECIPEURL are read. Any other child is still on its start tag
					// when the END_TAG check below runs, so that check throws.
					String tagName = parser.getName();
					if (tagName.equals(RecipeButton.TAG_NAME))
					{
						try
						{
							String swName = parser.nextText();
							if (swName != null)
							{
								testButton.name = swName;
							}
						}
						catch (Exception ex)
						{
							LogScreen.log("RecipeButton Name is null or invalid: " + ex.getMessage() ); 							
						}						
					}
					else if (tagName.equals(RecipeButton.TAG_RECIPEURL))
					{
						testButton.recipeURL = parser.nextText();
					}
					// nextText leaves the parser on the child's end tag, which this check confirms
					// before the next child is read.
					parser.require(XmlPullParser.END_TAG, null, tagName);
				}			
				loadedButtonConfig.recipeButtons.addElement(testButton);
			}		
		}	
		// Recipes are loaded only after the whole map has been read, so every button already has
		// its recipeURL.
		reloadRecipes(loadedButtonConfig);
		return loadedButtonConfig;
	}
}
