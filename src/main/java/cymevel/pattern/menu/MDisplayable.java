package cymevel.pattern.menu;

/**
 * This interface is used for the MenuElement's action reference.  Those items implementing this
 * interface will be notified when they can be modified before being pushed to the screen.
 */
public interface MDisplayable {
	/**
	 * This method is called when the selected menu object (associated with the object) is about
	 * to be shown on the screen.  If at any point there is some soft of changing info the form
	 * should be devised to implement this so it can first alter the objects data.
	 * 
	 * @param e The provided menu element that is too be showing up on the screen.
	 */
	public void onDisplay(MenuElement e);
}
