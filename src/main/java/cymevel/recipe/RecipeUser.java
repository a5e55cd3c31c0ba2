package cymevel.recipe;

/**
 * A named button that holds a recipe
 * 
 */
public class RecipeUser {
	
	public String name = "Blank Button";
	
	public boolean active = true;
	
	/**
	 * Stays null when built with the name-only constructor.
	 */
	public Recipe recipe; 
	
	public RecipeUser(String name){
		this.name=name;
	}
	
	public RecipeUser(String name, Recipe recipe){
		this.name=name;
		this.recipe=recipe;
	}

}
