/*
 * Edits a J2ME recipe held as a clone of the given one: its name, button end type, loop flag and
 * the start and end step lists, and stores it as XML in the saved-recipe preferences. The
 * constructor clones the recipe, and onDisplay and refresh rebuild every item from that clone
 * through NDSInit. Step commands on the two step groups change the clone's step vectors directly.
 * Back opens a SaveDialog whose answers come back to this form. YES runs doSave, which copies the
 * form fields into the clone, then either asks about overwriting through SameFileNameListener or
 * calls doFinalSave, and on success returns to the parent menu.
 */
package cymevel.configuration;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import cymevel.Connect2Car;
import cymevel.LogScreen;
import cymevel.Preferences;
import cymevel.UserPrefs;
import cymevel.pattern.menu.MDisplayable;
import cymevel.pattern.menu.MenuElement;
import cymevel.pattern.menu.MenuList;
import cymevel.recipe.Recipe;
import cymevel.recipe.RecipeStep;

/**
 * Acts as both the form's command listener and the ExitListener for the YES/NO/CANCEL dialog it
 * opens on Back.
 */
public class editRecipeUi extends Form implements MDisplayable,
        CommandListener, ExitListener
{

    /**
     * The menu element that onNoAnswer and the save paths pass to previous.showMenu when
     * returning.
     */
    protected MenuElement parent = null;
    /**
     * Supplies the Display that every screen change here goes through.
     */
    protected MenuList previous = null;
    /**
     * The working copy that all edits go into.
     */
    public Recipe duplicateRecipe;
    /**
     * Refers to the original recipe until doSave replaces it with the working copy.
     */
    public Recipe currentRecipe;

    public final Command BACK_COMMAND = new Command("Back",Command.BACK,0);
    public final Command CMD_VIEW_DESCRIPTION = new Command("View Description",Command.ITEM,1);
    final Command CMD_COMMENTS = new Command("COMMENTS", Command.SCREEN, 2);
    /**
     * These four item commands are added to both step groups, and each group's own
     * StepCommandListener tells them apart by its vector.
     */
    final Command editStepCmd = new Command("Edit Step","",Command.ITEM,1);
    final Command addBeforeCmd = new Command("Add Step Before","",Command.ITEM,1);
    final Command addAfterCmd = new Command("Add Step After","",Command.ITEM,1);
    final Command deleteStepCmd = new Command("Delete Step","",Command.ITEM,1);
    
    TextField textField1;
    ChoiceGroup choiceGroup1;
    ChoiceGroup choiceGroup2;
    ChoiceGroup choiceGroup3;
    ChoiceGroup choiceGroup4;
    StringItem stringItem1;
    /**
     * Remembered so that refresh can put focus back on the item the user left from.
     */
    Item currentViewingItem;

    /**
     * Builds no items here; they are created in NDSInit when onDisplay or refresh runs.
     */
    public editRecipeUi(MenuList prev, MenuElement mm, Recipe r)
    {
        super(mm.text);

        previous =prev;
        parent = mm;
        currentRecipe = r;
        duplicateRecipe = (Recipe)r.clone();
       
        this.addCommand(BACK_COMMAND);
        this.addCommand(CMD_COMMENTS);
        this.setCommandListener(this);

    }

    /**
     * Reached from the YES button of the Back dialog, since this form is passed as that dialog's
     * listener.
     */
    public void onYesAnswer()
    {
        System.out.println("Yes Answer called");
        doSave();
    }

    /**
     * NO leaves without saving and shows the parent menu again, so the edits in the clone are
     * dropped.
     */
    public void onNoAnswer()
    {
        if (previous != null && parent != null && previous instanceof MenuList)
        {
            previous.showMenu(parent);
            Connect2Car.setDisplay(previous);

        }
    }

    /**
     * CANCEL shows this form again with the edits in the clone untouched.
     */
    public void onCancelAnswer()
    {
        previous.getDisplay().setCurrent(this);
    }

    /**
     * Creates every item from duplicateRecipe. Its callers run deleteAll first so that items are
     * not appended twice.
     */
    public void NDSInit() throws Exception
    {
        choiceGroup1 = new ChoiceGroup("ChoiceGroup", Choice.POPUP);
        choiceGroup2 = new ChoiceGroup("ChoiceGroup", Choice.POPUP);
        textField1 = new TextField("Recipe Name", duplicateRecipe.name, 50,TextField.ANY);
        choiceGroup3 = new ChoiceGroup("ChoiceGroup", Choice.POPUP);
        choiceGroup4 = new ChoiceGroup("ChoiceGroup", Choice.POPUP);
        stringItem1 = new StringItem("StringItem", "N/A", Item.HYPERLINK);

        this.setTitle("Edit Recipe");
        this.append(textField1);
        this.append(choiceGroup1);
        choiceGroup1.append("Momentary Button",null);
        choiceGroup1.setFont(0,Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM));

        {
        choiceGroup1.append("PushButton",null);
        choiceGroup1.setFont(1,Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM));
        }
        choiceGroup1.setLabel("Recipe Step Button Type");

        // Index 0 stands for END_TYPE_RELEASE and every other end type selects index 1, matching
        // how saveRecipeEntries maps 0 to RELEASE and 1 to CLICK.
        if (duplicateRecipe.endType.equals(Recipe.END_TYPE_RELEASE))
        {
            choiceGroup1.setSelectedIndex(0,true);

        }
        else
        {
            choiceGroup1.setSelectedIndex(1,true);
        }

        choiceGroup2.setLabel("Loop StartSteps?");
        choiceGroup2.append("true", null);
        choiceGroup2.setFont(0, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));

        choiceGroup2.append("false", null);
        choiceGroup2.setFont(1, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));

        // Option "true" sits at index 0, and saveRecipeEntries reads index 0 back as loop = true.
        if (duplicateRecipe.loop)
        {
            choiceGroup2.setSelectedIndex(0, true);
        }
        else
        {
            choiceGroup2.setSelectedIndex(1, true);
        }
        // The form order is name, button type, loop, activation steps, then deactivation steps.
        this.append(choiceGroup2);

        this.append(choiceGroup4);
        this.append(choiceGroup3);

        choiceGroup4.setLabel("Activation Sequence");
        choiceGroup3.setLabel("DeActivation Sequence");

        Enumeration e;
        RecipeStep theStep;
        // Numbering starts at 1, so three start steps show as "1: …", "2: …" and "3: …".
        int j = 1;

        e = duplicateRecipe.startSteps.elements();
        while (e.hasMoreElements())
        {
            theStep = (RecipeStep) e.nextElement();
            choiceGroup4.append(j+": "
                + theStep.name, null);
            choiceGroup4.setFont(0, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            j++;
        }

        j = 1;
        e = duplicateRecipe.endSteps.elements();
        while (e.hasMoreElements())
        {
            theStep = (RecipeStep) e.nextElement();
            choiceGroup3.append(j+": "
                + theStep.name, null);
            choiceGroup3.setFont(0, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            j++;
        }


        choiceGroup4.addCommand(editStepCmd);
        choiceGroup4.addCommand(addBeforeCmd);
        choiceGroup4.addCommand(addAfterCmd);
        choiceGroup4.addCommand(deleteStepCmd);
        choiceGroup4.setDefaultCommand(editStepCmd);
        // The listener holds the clone's own startSteps vector, so an insert or delete changes the
        // recipe being edited at once.
        choiceGroup4.setItemCommandListener(new StepCommandListener(choiceGroup4, duplicateRecipe.startSteps));

        choiceGroup3.addCommand(editStepCmd);
        choiceGroup3.addCommand(addBeforeCmd);
        choiceGroup3.addCommand(addAfterCmd);
        choiceGroup3.addCommand(deleteStepCmd);
        choiceGroup3.setDefaultCommand(editStepCmd);
        choiceGroup3.setItemCommandListener(new StepCommandListener(choiceGroup3, duplicateRecipe.endSteps));

    }

    /**
     * Handles the step commands for one group, using the selected index as the position in its
     * vector.
     */
    public class StepCommandListener implements ItemCommandListener
    {

        public ChoiceGroup theStepGroup;
        public Vector recipeSteps;

        public StepCommandListener(ChoiceGroup grp, Vector vsteps)
        {
            theStepGroup = grp;
            recipeSteps = vsteps;
        }


        public void commandAction(
            Command c,
            Item item)
        {
            // -1 when nothing is selected.
            int pos = theStepGroup.getSelectedIndex();
            
            // The platform select command is treated the same as Edit Step.
            if (( c.equals(editStepCmd)) || (c.equals(List.SELECT_COMMAND)))
            {
                if (pos!= -1)
                {
                    // Copies the typed fields into the clone first, because refresh rebuilds the
                    // form from the clone and would otherwise lose unsaved name, type and loop
                    // changes.
                    saveRecipeEntries();
                    editStepUi esUi = new editStepUi(recipeSteps, pos, editRecipeUi.this);
                    
                    previous.getDisplay().setCurrent(esUi);
                    // Lets refresh return focus to this group after the step editor.
                    currentViewingItem = theStepGroup;                  
                }
            }
            else if (c.equals(addBeforeCmd))
            {
                RecipeStep newstep = new RecipeStep("New Step","descibe this step briefly.");
                // pos > 0 keeps the start step at index 0. With three steps and pos 1, the new
                // step goes to index 1 and the old one shifts to 2, while pos 0 shows the warning.
                if (pos > 0 && pos<=recipeSteps.size())
                {
                    recipeSteps.insertElementAt(newstep, pos);
                    refill();
                }
                else
                {
                    Alert a = new Alert("STEP RULES","You can only insert steps after the START STEP",null,AlertType.WARNING);
                    previous.getDisplay().setCurrent(a);
                }
            }
            else if (c.equals(addAfterCmd))
            {
                RecipeStep newstep = new RecipeStep("New Step","descibe this step briefly.");
                // pos < size-1 keeps the final step last. With three steps, pos 0 or 1 inserts at
                // 1 or 2, and pos 2 is refused. For an empty vector size-1 is -1, so every pos is
                // refused.
                if (pos < recipeSteps.size()-1 && pos >=0)
                {
                    recipeSteps.insertElementAt(newstep, pos+1);
                    refill();
                }
                else
                {
                    Alert a = new Alert("STEP RULES","You can only insert steps before the END STEP",null,AlertType.WARNING);
                    previous.getDisplay().setCurrent(a);
                }
            }
            else if (c.equals(deleteStepCmd))
            {
                // Only interior steps can be deleted. With three steps only pos 1 can go, and with
                // two steps nothing can.
                if (pos > 0 && pos < recipeSteps.size() - 1)
                {
                    recipeSteps.removeElementAt(pos); //will not delete START step
                    refill();
                }
                else
                {
                    Alert a = new Alert("STEP RULES","CANNOT DELETE. Why? You must have at least a STARTSTEP and FINALSTEP",null,AlertType.WARNING);
                    previous.getDisplay().setCurrent(a);
                }
            }
        }

        /**
         * Rebuilds the group from the vector after a change, so the numbering restarts at 1 and
         * follows the new order.
         */
        void refill()
        {
            theStepGroup.deleteAll();
            Enumeration e;
            RecipeStep theStep;
            int j = 1;

            e = recipeSteps.elements();
            while (e.hasMoreElements())
            {
                theStep = (RecipeStep) e.nextElement();
                theStepGroup.append(j+": "
                    + theStep.name, null);
                theStepGroup.setFont(0, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                j++;
            }

        }
    }

    /**
     * Copies the widget values into the clone. It runs before the step editor opens and at the
     * start of doSave.
     */
    private void saveRecipeEntries()
    {
        String s = textField1.getString().trim();
        // A blank or whitespace-only name becomes "NO NAME", since the name is also the storage
        // key.
        if (s.equals("")) s= "NO NAME";
        duplicateRecipe.name = s;

        // A selection other than 0 or 1, including -1, leaves endType as it was.
        int option = choiceGroup1.getSelectedIndex();
        if (option == 0)
        {
            duplicateRecipe.endType = Recipe.END_TYPE_RELEASE;
        }
        else if (option == 1)
        {
            duplicateRecipe.endType = Recipe.END_TYPE_CLICK;
        }

        int boption = choiceGroup2.getSelectedIndex();
        if (boption ==0)
        {
            duplicateRecipe.loop = true;
        }
        else if (boption == 1)
        {
            duplicateRecipe.loop = false;
        }
    }

    /**
     * Runs for YES on the Back dialog.
     */
    public void doSave()
    {
    	saveRecipeEntries();

        // From here on currentRecipe and duplicateRecipe are the same object.
        currentRecipe = duplicateRecipe;

        try{
        	// Opens the store again on each save. On an exception the error is logged and
        	// savedRecipePrefs keeps whatever value it already had.
        	UserPrefs.savedRecipePrefs = new Preferences(UserPrefs.SAVED_RECIPE_PREFS);
        }
        catch(Exception e)
        {
        	LogScreen.log(LogScreen.TYPE_ERROR, e.getMessage());
        }
        
        if (UserPrefs.savedRecipePrefs.get(currentRecipe.name)!=null)
        {
        	
        	System.out.println("Found similar recipe name");
        	// Answers go to SameFileNameListener, which can overwrite or return to this form.
        	SaveDialog recipeSaveDlg =new SaveDialog("A Recipe with the same name exists on your phone's Hard Drive,Do you want to overwite and replace this recipe?",
                    new SameFileNameListener());
        	recipeSaveDlg.buildCommands("YES", "NO");
        	this.previous.getDisplay().setCurrent(recipeSaveDlg);
        }
        else
        {
	        try
	        {	        	
	        	doFinalSave();
	        }
	        catch(Exception e)
	        {
	        	LogScreen.log(LogScreen.TYPE_ERROR," exception while attempting to save hard drive Recipe's");
                LogScreen.log(LogScreen.TYPE_ERROR,e.getMessage());
                // After a failed save the alert stays until dismissed and then shows this form
                // again. The method returns without leaving, so no edits are lost.
                Alert warn = new Alert("Did not save",e.getMessage(),null,AlertType.INFO);
                warn.setTimeout(Alert.FOREVER);
                this.previous.getDisplay().setCurrent(warn, this);
                return;
            }
            // A successful save returns to the parent menu.
            if (this.previous != null && parent != null && previous instanceof MenuList)
            {
                previous.showMenu(parent);
                Connect2Car.setDisplay(previous);
            }
        }

    }
    
    /**
     * Stores the recipe's XML under its name, so a recipe with the same name is replaced, and then
     * writes the store. Any failure is rethrown as a plain Exception that keeps only the message.
     */
    void doFinalSave() throws Exception
    {
    	// save the current recipe
    	UserPrefs.savedRecipePrefs.put(currentRecipe.name, currentRecipe.toXML());    		    			
		try
    	{    			
			Alert saving =new Alert("Saving Files..", "Pls stand by while files are saved..", null, AlertType.INFO);
    		saving.setTimeout(Alert.FOREVER);
    		UserPrefs.savedRecipePrefs.save();
    		
    	}
    	catch(Exception e)
    	{
    		throw new Exception(e.getMessage());
    	}
    }

    
    /**
     * Rebuilds the form each time it is shown, and ignores any exception from NDSInit. The title
     * from parent replaces the "Edit Recipe" that NDSInit sets.
     */
    public void onDisplay(MenuElement parent)
    {
        this.deleteAll();
        try{NDSInit();}catch(Exception e){}
        this.setCommandListener(this);

        this.setTitle(parent.text);
    }

    /**
     * Rebuilds from the clone so that changes made on other screens show up, then focuses
     * currentViewingItem. Any failure, in the rebuild or the focus, is ignored.
     */
    public void refresh()
    {
        this.deleteAll();
        try{NDSInit();previous.getDisplay().setCurrentItem(currentViewingItem);}catch(Exception e){}
    }

    public void commandAction(Command cmd, Displayable item)
    {
        // Opens the description editor and records stringItem1 as the item to focus on return.
        if (cmd.equals(CMD_COMMENTS))
        {
            previous.display.setCurrent(new editDescriptionUi(this));
            currentViewingItem = stringItem1;
        }
        else if (cmd.equals(BACK_COMMAND))
        {
            // Passing this as the listener sends the three answers to onYesAnswer, onNoAnswer and
            // onCancelAnswer.
            SaveDialog recipeSaveDlg = new SaveDialog(
            		"Do you want to save this Recipe into your Phones Hard Drive,so that you can use it in the future, or " + 
    				"MAP it to Buttons on the Phone?",this);
            recipeSaveDlg.buildCommands("YES", "NO", "CANCEL");
            previous.getDisplay().setCurrent(recipeSaveDlg);
        }

    }

    /**
     * A text box of up to 200 characters for editing the clone's description.
     */
    public static class editDescriptionUi extends TextBox
        implements CommandListener
    {

        public final Command BACK_COMMAND = new Command("Back",Command.BACK,0);
        private final editRecipeUi outer;

        /**
         * contructor function
         */
        public editDescriptionUi(editRecipeUi parent)
        {
            super("Edit Description", "", 200, TextField.ANY);

            outer = parent;
            // setString throws when the text is longer than the box allows. The catch keeps
            // getMaxSize()-1 characters, so with a maximum of 200 that is the first 199.
            try
            {
                this.setString(parent.duplicateRecipe.description);
            }
            catch (Exception e)
            {
                String s = parent.duplicateRecipe.description.substring(0,this.getMaxSize()-1);
                this.setString(s);
            }

            this.addCommand(BACK_COMMAND);
            this.setCommandListener(this);
        }


        //commandAction method
        public void commandAction(Command c, Displayable d)
        {
            // An empty entry becomes "NO DESCRIPTION". The text goes into the clone and the edit
            // form is shown again.
            if (c.equals(BACK_COMMAND))
            {
                String s = this.getString().trim();
                if (s.length() == 0) s = "NO DESCRIPTION";
                outer.duplicateRecipe.description=s;
                outer.previous.getDisplay().setCurrent(outer);
            }
        }


    }//end of class

    /**
     * Handles the overwrite dialog that doSave opens when a recipe with the same name is already
     * stored.
     */
    public class SameFileNameListener implements ExitListener
	{
		/**
		 * Overwrites by storing under the same key, with the same failure handling and menu return
		 * as doSave.
		 */
		public void onYesAnswer()
	    {
	        try
	        {	        	
	        	doFinalSave();
	        }
	        catch(Exception e)
	        {
	        	LogScreen.log("Error exception while attempting to save hard drive Recipe's");
                LogScreen.log(e.getMessage());
                Alert warn = new Alert("Did not save",e.getMessage(),null,AlertType.INFO);
                warn.setTimeout(Alert.FOREVER);
                previous.getDisplay().setCurrent(warn, editRecipeUi.this);
                return;
	        }
            if (previous != null && parent != null && previous instanceof MenuList)
            {
                previous.showMenu(parent);
                Connect2Car.setDisplay(previous);
            }
	    }
		/**
		 * Goes back to the edit form without saving. currentRecipe already refers to the clone at
		 * this point.
		 */
		public void onNoAnswer()
	    {
			previous.getDisplay().setCurrent(editRecipeUi.this);
	    }
		public void onCancelAnswer()
	    {
	    }
	}
}
