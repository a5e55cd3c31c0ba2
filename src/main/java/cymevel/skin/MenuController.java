/*
 * Empty class with only a no-argument constructor and no state.
 */
package cymevel.skin;

public class MenuController
{

	public MenuController()
	{
	}
}
