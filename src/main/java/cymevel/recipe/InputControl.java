/*
 * Subclass of AccessoryControl that reuses the parent's fields and constructors unchanged.
 */
package cymevel.recipe;

public class InputControl extends AccessoryControl {

		
	public InputControl() {
		super();
	}
	
	public InputControl(boolean state, int id) {
		super(state, id);
	}
	
}
