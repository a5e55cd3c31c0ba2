/*
 * Menu of the programmable buttons in UserPrefs.buttonControls, one row per array slot in array
 * order, so a selected row index is also the button's array index. Selecting a row stores that
 * button and opens a submenu of factory and user recipe lists. Through the static instance,
 * ButtonRecipeMenuList passes the chosen recipe and URL back via recipeSelected and redraws the
 * rows with refresh. Rename opens editNameUi. Back saves every button recipe through UserPrefs
 * behind a wait screen before leaving, and Cancel leaves without calling the save.
 */
package cymevel.configuration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import cymevel.Connect2Car;
import cymevel.UserPrefs;
import cymevel.WaitingThread;
import cymevel.pattern.menu.MDisplayable;
import cymevel.pattern.menu.MenuElement;
import cymevel.pattern.menu.MenuList;
import cymevel.recipe.Recipe;
import cymevel.recipe.RecipeButton;

public class ButtonMenuList extends MenuList implements MDisplayable,CommandListener
{
    MenuElement main;
    ButtonRecipeMenuList myButtonRecipeMenuList;
    RecipeButton currentButton;
    /**
     * Row reselected when the list is rebuilt, so the cursor stays on the button just edited.
     */
    private int currentIndex=0;
    /**
     * Set to the most recently built list; ButtonRecipeMenuList reaches this list through it.
     */
    public static ButtonMenuList instance;
    MenuList myMenuList;
    MenuElement recipeMenu;
    
    Command nameCommand=new Command("Rename",Command.SCREEN,2);
    Command cancelCommand=new Command("CANCEL",Command.CANCEL,1);
    
    public ButtonMenuList(Display d,Displayable previous)
    {
        super(d,previous);
        this.setCommandListener(this);
        myButtonRecipeMenuList=new ButtonRecipeMenuList(d,this);
        instance=this;
        
        helpFile="map_button.txt";
        this.addCommand(nameCommand);
        this.addCommand(cancelCommand);
		// Second-level menu with one child per recipe view; each child opens a RecipeMenuList
		// whose previous screen is this list.
		myMenuList=new MenuList(d,this);
		myMenuList.helpFile="softdash_settings.txt";
		recipeMenu=new MenuElement("SOFTDASH RECIPES");
		recipeMenu.addChild(new MenuElement("FACTORY(default) Recipes",recipeMenu),new RecipeMenuList(d,this,RecipeMenuList.VIEW_DEFAULTS));
		recipeMenu.addChild(new MenuElement("USER(modded) Recipes",recipeMenu),new RecipeMenuList(d,this,RecipeMenuList.VIEW_USER));
		
    }
    public void showMenu(MenuElement menu)
    {
        // Rebuilds the rows from the element's children and restores the stored selection, which
        // must still be a valid row index.
        this.deleteAll();
        Connect2Car.setDisplay(this);   
        for(int i=0;i<menu.children.size();i++)
        {
            MenuElement item=(MenuElement) menu.children.elementAt(i);
            this.append(item.text,null);
        }
        this.setTitle(menu.text);
        this.setSelectedIndex(currentIndex,true);
    }
    
    public void onDisplay(MenuElement e)
    {
        main=new MenuElement(e.text);
        // Slots 10 to 15 get fixed labels, and any other slot is labelled by its index. For slot 3
        // named "A" with a recipe named "Lights", the row reads "3:  [A] = Lights".
        for(int i=0;i<UserPrefs.buttonControls.length;i++)
        {
            RecipeButton current=UserPrefs.buttonControls[i];
            String name="";
            switch(i)
            {
                case 10:
                    name="UP: ";
                break;
                case 11:
                    name="DOWN: ";
                break;
                case 12:
                    name="LEFT: ";
                break;
                case 13:
                    name="RIGHT: ";
                break;
                case 14:
                    name="CENTER: ";
                break;
                case 15:
                    //AUTO CONNECT
                    name="AUTO CONNECT: ";
                break;
                default:
                	name=String.valueOf(i)+": ";
                break;
            }
            name=name+" ["+current.name+"]";
            if(current.recipe==null)
                name=name+" = NO RECIPE";
            else
                name=name+" = "+current.recipe.name;
            MenuElement mElement=new MenuElement(name);
            // Every row points at the same ButtonRecipeMenuList; currentButton decides which
            // button a choice affects.
            main.addChild(mElement,myButtonRecipeMenuList);
        }
      showMenu(main);
    }
    public void refresh()
    {
        // Rebuilds the rows so that edited names and recipes appear; main is replaced by a new
        // element with the same text.
        onDisplay(main);
    }
    
    public void recipeSelected(Recipe recipe,String url)
    {
        // Ignored until a row has been selected or renamed, since no button is known before then.
        if(currentButton==null) return;
        currentButton.recipe=recipe;
        currentButton.recipeURL=url;
    }
    public void commandAction(Command command, Displayable displayable) 
    {
    	if(command.equals(nameCommand))
    	{
    		int i=this.getSelectedIndex();
            currentIndex=i;
            if(i>=0&&i<UserPrefs.buttonControls.length)
            {
                currentButton=UserPrefs.buttonControls[i];
            	editNameUi nameChange=new editNameUi(this,currentButton);
            	Connect2Car.mDisplay.setCurrent(nameChange);
            }
    	}
    	if(command.equals(super.helpCmd)||command.equals(super.viewLogCmd))
    	{
    		main.commandAction(command,displayable);
    	}
    	if(command.equals(cancelCommand))
    	{
    		main.commandAction(super.BACK_COMMAND,displayable);
    	}
    	if(command.equals(super.BACK_COMMAND))
    	{
    		// The save runs on this thread between showWait and doneWaiting, and the list
    		// navigates back only after the save returns.
    		WaitingThread savingThread=new WaitingThread(this);
    		savingThread.showWait("SAVING SETTINGS");
    		UserPrefs.saveButtonRecipes(true);
    		savingThread.doneWaiting();

    		main.commandAction(command,displayable);
    	}
    	if(command.equals(List.SELECT_COMMAND))
    	{
    		if(displayable instanceof MenuList)
            {
                int i=this.getSelectedIndex();
                currentIndex=i;
                if(i>=0&&i<UserPrefs.buttonControls.length)
                {
                    currentButton=UserPrefs.buttonControls[i];
                }
                // The recipe submenu opens even for an out-of-range index, and currentButton then
                // keeps its earlier value.
                myMenuList.showMenu(recipeMenu);
            }
    	}
    }
    
    public static class editNameUi extends TextBox implements CommandListener
    {
    	private final Command BACK_COMMAND;
        private final Command CANCEL_COMMAND;
        private final ButtonMenuList owner;
        public editNameUi(ButtonMenuList owner,RecipeButton theButton)
        {
        	// The TextBox holds at most 20 characters; setString throws for longer names, so the
        	// catch keeps the first 19.
        	super("Change Skin Displayed Name of Button. Currently["+ theButton.name+"]","",20,TextField.ANY);
            this.owner=owner;
            BACK_COMMAND=new Command("OK",Command.BACK,0);
            CANCEL_COMMAND=new Command("Cancel",Command.CANCEL,1);

        	try
        	{
        		this.setString(theButton.name);
        	}
        	catch(Exception ex)
        	{
        		this.setString(theButton.name.substring(0,19));
        	}
        	
            this.addCommand(BACK_COMMAND);
            this.addCommand(CANCEL_COMMAND);
            this.setCommandListener(this);
        }
        public void commandAction(Command command, Displayable displayable) 
        {
        
          if(command.equals(BACK_COMMAND))
          {
            // Writes to the slot selected in the owner list rather than to the button passed to
            // the constructor; refresh then redraws the labels with the new name.
            int i=owner.getSelectedIndex();
            owner.currentIndex=i;
            if(i>=0&&i<UserPrefs.buttonControls.length)
            {
                UserPrefs.buttonControls[i].name=this.getString().trim();
            }
            Connect2Car.mDisplay.setCurrent(owner);
            owner.refresh();
          }
          if(command.equals(CANCEL_COMMAND))
          {
        	  // Returns to the list without changing the name.
        	  Connect2Car.mDisplay.setCurrent(owner);
          }
        }
    }
}
