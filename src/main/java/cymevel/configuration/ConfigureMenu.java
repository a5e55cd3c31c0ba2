/*
 * Builds the settings menu tree once and shows it through a single MenuList. Each menu element is
 * bound to a screen or a nested element, so choosing it either opens that screen or descends into
 * a submenu. Every screen receives the shared menu list as its previous screen, so going back
 * lands on the menu. The screens are constructed up front, but ConfigPrefsUi lists nothing until
 * the menu calls showMenu on it.
 */
package cymevel.configuration;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;

import cymevel.access.AccessPrefsUi;
import cymevel.pattern.menu.MenuElement;
import cymevel.pattern.menu.MenuList;
import cymevel.recipe.Recipe;

public class ConfigureMenu
	{
	/**
	 * Holds the most recently constructed menu.
	 */
	static ConfigureMenu instance;
	public MenuList menulist  = null;
	MenuElement main;
	private static final String audioFile = "/audio/sound.mid";
	public static Player p;

		/**
		 * Builds the configuration menu tree.
		 */
		public ConfigureMenu(Display mDisplay, Displayable previous)
			{
			instance = this;
			// The single list renders every level of the tree.
			menulist = new MenuList(mDisplay, previous);
	    	menulist.helpFile = "softdash_settings.txt";
	    	
	    	MenuElement recipeMenu = new MenuElement("SOFTDASH RECIPES");
	    	recipeMenu.addChild(new MenuElement("Modify FACTORY Recipes")	,new RecipeMenuList(mDisplay, menulist, RecipeMenuList.VIEW_DEFAULTS));
	    	recipeMenu.addChild(new MenuElement("Modify USER Recipes")  	,new RecipeMenuList(mDisplay, menulist, RecipeMenuList.VIEW_USER));
	    	recipeMenu.addChild(new MenuElement("View Recipes Online")		,new RecipeMenuList(mDisplay, menulist, RecipeMenuList.VIEW_HTTP));
	    	recipeMenu.addChild(new MenuElement("Create new Recipe")   ,new editRecipeUi(menulist,recipeMenu, new Recipe()));
	    	
	    	MenuElement configChoiceMenu = new MenuElement("SELECT FOLDER");
	    	// The factory and user screens differ only in view type, which sets their list source
	    	// and load action.
	    	configChoiceMenu.addChild(new MenuElement("FACTORY CONFIGURATIONS")	,new ConfigPrefsUi(mDisplay, menulist, ConfigPrefsUi.VIEW_DEFAULTS));
	    	configChoiceMenu.addChild(new MenuElement("USER CONFIGURATIONS")	,new ConfigPrefsUi(mDisplay, menulist, ConfigPrefsUi.VIEW_USER));
	    	
	    	
	    	
	    	//	Menu Layout:
		   	main = new MenuElement("SoftDash Configuration");

			main.addChild(new MenuElement("Installer wiring")			,new LabelMenuElement(mDisplay, menulist));
	    	main.addChild(new MenuElement("Map Button->Recipe")		,new ButtonMenuList(mDisplay, menulist));
			main.addChild(new MenuElement("View/Edit Recipes")			,recipeMenu);
			main.addChild(new MenuElement("Connection Settings")		,new UserPrefsUi(menulist));	    	
	    	main.addChild(new MenuElement("Password Settings"  )   	,new AccessPrefsUi(menulist,main) );
	    	main.addChild(new MenuElement("Change Skins")				,new SkinPrefsUi(menulist));
	    	main.addChild(new MenuElement("Change Configurations")  ,configChoiceMenu);
	    	
				
			}
		
		public void showMenu()
			{
			// Shows the root element; its children appear as menu entries.
			menulist.showMenu(main);
			}	

		
		
	
	}
