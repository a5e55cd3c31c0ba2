package cymevel.recipe;

/**
 * Callbacks usually arrive on the parser's worker thread, not the caller's.
 */
public interface RecipeParserListener {

	int OPENING_CONNECTION = 0;
	int CONNECTION_SUCCESS = 1;
	int CONNECTION_FALIURE = 2;
	/**
	 * Used to inform a recipe controller how the connection is to the url
	 * @param id connection state
	 * @param message status message
	 */
	public void connectionUpdate(int id, String message);
	
	public void recipeParsed(Recipe theRecipe);
	
	public void parserDone();
	
	public void exception(Exception e);
}
