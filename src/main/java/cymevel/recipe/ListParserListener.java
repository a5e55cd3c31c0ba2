/*
 * Callbacks from ListParser for connection status, each parsed URL, errors, and completion.
 */
package cymevel.recipe;

public interface ListParserListener {

	public final int OPENING_CONNECTION = 0;
	public final int CONNECTION_SUCCESS = 1;
	public final int CONNECTION_FALIURE = 2;

	public void connectionUpdate(int status, String reason);

	public void URLParsed(String fileName);

	public void listParserDone();

	public void listParserException(Exception ex);
}
