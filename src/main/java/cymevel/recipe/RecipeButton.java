package cymevel.recipe;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import cymevel.Connect2Car;
import cymevel.Controller;
import cymevel.LogScreen;
import cymevel.UserPrefs;
import cymevel.Util;

import org.kxml2.io.KXmlParser;

public class RecipeButton {
	public String name = "Blank Button";
	public String recipeURL = "blank";
	public boolean active = false;//for a toggle button
	public Recipe recipe;//the recipe itself
	public boolean isActive = false;//is the recipe active
	/**
	 * Copied from the static field when the button is constructed. A later change there is seen
	 * only through setController.
	 */
	Controller myController = Connect2Car.buttonController;
	public int id = 0;//the id of the button
	
	public static final String TAG_NAME = "NAME";
	public static final String TAG_RECIPEURL = "RECIPEURL";
	public static final String ID_ATTRIBUTE = "ID";
	public static final String TAG_BUTTON = "BTN";
	
	public RecipeButton (String aName, int id) {
			name = aName;
			this.id = id;
		}
	
	public RecipeButton (String aName, Recipe aRecipe) {
		name = aName;
		recipe = aRecipe;
	}
	
	/*
	 * This is not a true event handler, it is just a convenient name
	 * for the function to call when button is pressed.
	 */
	public void onPress() {
		
		if(recipe == null) {
			return;
		}
		
		
		// With the release end type, press starts the recipe and release ends it, so the recipe
		// runs while the button is held. With the click end type, press does nothing.
		if(recipe.endType.equals(Recipe.END_TYPE_RELEASE) ) {
			if (myController != null) {
				LogScreen.log(LogScreen.TYPE_DEBUG, "start recipe called");
				myController.startRecipe(this);
			
			}
			
		} else {
			//Nothing to do here, after the onRelease process.
		}
		
		
	}
	
	/*
	 * Button release true event handler. Should be used for end time.	
	 */
	public void onRelease() {
		
		if (recipe == null) {
			return;
		}
			
		// With the click end type, isActive decides between starting and ending. This method does
		// not change isActive.
		if(recipe.endType.equals(Recipe.END_TYPE_RELEASE) ) {
			//Normal endtype. since this is for endtype release.
			if(myController != null) {
				myController.endRecipe(this);
			}
			
		} else if (recipe.endType.equals(Recipe.END_TYPE_CLICK)) {
			//Seperate ON/OFF button. Two states.
			if(isActive == false) {
				if(myController != null) {
					myController.startRecipe(this);
				}
			} else {
				//isActive == true
				if(myController != null) {
					myController.endRecipe(this);
				}
			}//end if active on release
				
		}//end if endtype is release or click event
		
	}//end on release	
	
	
	/*
	 * Ends the recipe of this button.
	 */
	public void endRecipes() {
		// Does nothing when no recipe is attached.
		if(recipe != null) {
			myController.endRecipe(this);
		}
	}
	
	public void setController(Controller c) {
		myController = c;
	}
	
	public String toXML() {
		StringBuffer xmlString = new StringBuffer();
		xmlString.append("<" + TAG_BUTTON + " " + ID_ATTRIBUTE +"=\"" + id + "\">");
		xmlString.append("<" + TAG_NAME + ">" + Util.escapeXml(name) + "</"
				+ TAG_NAME + ">\n");
		xmlString.append("<" + TAG_RECIPEURL + ">" + Util.escapeXml(recipeURL) + "</"
				+ TAG_RECIPEURL + ">\n");
		xmlString.append("</" + TAG_BUTTON + ">\n");
		return xmlString.toString();
	}

	/**
	 * Builds a button with no recipe attached. Name and recipeURL keep their defaults when their
	 * tags are absent.
	 */
	public static RecipeButton parse(InputStream dataReader) throws Exception{
		KXmlParser parser = new KXmlParser();

		try {
			parser.setInput(new InputStreamReader(dataReader));
		} catch (Exception ex) {
		    throw new IOException("LOADING CHANNEL OF RECIPEBUTTON LOADER FAILED: \n" + ex.getMessage());
		}
		
		RecipeButton testButton = new RecipeButton("blank RecipeButton", 0);
		int id = 0;
		String value = "";
		
		while (parser.next() != KXmlParser.END_DOCUMENT) {

			// The top-level element must be BTN with an ID attribute, otherwise an exception is
			// thrown.
			parser.require(KXmlParser.START_TAG, null, TAG_BUTTON); 
			
			//Get the index of this button
			id = 0;
			value = "";
			value = parser.getAttributeValue(null, ID_ATTRIBUTE);
			if(value == null) {
				throw new Exception("NO " + ID_ATTRIBUTE + " ATTRIBUTE VALUE FOR RECIPE BUTTON FOUND IN BUTTON MAP");
			} else {
				//Fill in data
				id = Integer.parseInt(value);
				testButton.id = id;
			}
			//Check range of the id of this recipe button
			if(id < 0 || id >= UserPrefs.buttonControls.length) {
				throw new Exception ("The id of the Recipe Button has to be a value BETWEEN 0-" + 
						(UserPrefs.buttonControls.length - 1) + " VALUE IS: " + id);
			}
			
			
			while (parser.nextTag() != KXmlParser.END_TAG) {
				parser.require(KXmlParser.START_TAG, null, null);

				String name = parser.getName();
				/*
				 * Identify the read info from xml file.
				 */
				if (name.equals(TAG_NAME)) {
					try {
						String swName = parser.nextText();
						if (swName != null) {
							testButton.name = swName;
						}
					} catch (Exception ex) {
						LogScreen.log("RecipeButton Name is null or invalid: " + ex.getMessage());
					}
				} else if (name.equals(TAG_RECIPEURL)) {
					// An element with no text gives an empty string here.
					testButton.recipeURL = parser.nextText();
				} 
			}//end of while loop for button
			
		}//end of while there is more xml data
		
		return testButton;
	}
	
	/**
	 * Does not change this button and returns a new one. The bytes use the platform default
	 * encoding.
	 */
	public RecipeButton fromXML(String xmlData) throws Exception{
		ByteArrayInputStream stringInputStream = new ByteArrayInputStream(xmlData.getBytes());
		
		return parse(stringInputStream);
	}
	
}//end of class
