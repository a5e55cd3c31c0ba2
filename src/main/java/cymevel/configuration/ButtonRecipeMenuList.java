/*
 * Recipe list whose rows match currentRecipes one to one. Choosing a row gives that recipe, along
 * with the inherited currentUrl, to the button selected in ButtonMenuList, then redraws the button
 * list.
 */
package cymevel.configuration;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import cymevel.pattern.menu.MenuList;
import cymevel.recipe.Recipe;

/** 
 * Sub class of RecipeMenuList that lists recipes and assigns the
 * selected one to the current button of ButtonMenuList.
 */
public class ButtonRecipeMenuList extends RecipeMenuList
{
    Vector currentRecipes=new Vector();

    public ButtonRecipeMenuList (Display d,Displayable previous)
    {
        super(d,previous);
        helpFile="map_button_recipe.txt";
    }
   public void upDateWithRecipe(Recipe recipe)
    {
        // Each label gets an "H: " prefix, and an empty name shows as "NO NAME"; the recipe is
        // stored in the same order as its row.
        String name=recipe.name; 
        if(name.equals("") )
         name="NO NAME";
        name="H: "+name;
        currentRecipes.addElement(recipe);
        this.append(name,null);
    }
    
    public void commandAction(Command command, Displayable displayable) 
    {
        if(command.equals(this.BACK_COMMAND))
       {
       }
        
        if(command.equals(List.SELECT_COMMAND))
        {
            if(displayable instanceof MenuList)
            {
                int i=this.getSelectedIndex();
               // The index check stops an out-of-range selection from assigning anything, but the
               // button list is refreshed either way.
               if(i>=0&&i<currentRecipes.size())
                {
                   ButtonMenuList.instance.recipeSelected((Recipe)currentRecipes.elementAt(i),currentUrl);
                }
                ButtonMenuList.instance.refresh();
            }
        }
    }
}
