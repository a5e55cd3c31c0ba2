/*
 * Callbacks for controller events: accessory output and input changes, tach values, lost
 * connection, ping state and recipe button state.
 */
package cymevel;

import cymevel.recipe.AccessoryControl;
import cymevel.recipe.InputControl;
import cymevel.recipe.RecipeButton;

public interface ControllerListener {
	public void outputChange(AccessoryControl myControl);

	public void inputChange(InputControl myControl);

	public void tachChange(int value);

	public void lostConnection(String message);

	public void pingUpdate(int pingState);

	public void recipeStateChange(RecipeButton myButton, int state);
}
