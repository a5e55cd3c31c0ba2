package cymevel.configuration;

/** 
 * Listener for the answers of a yes/no/cancel dialog.
 */
public interface ExitListener 
	{
	/**
	 * Each method is called for the matching button of the dialog.
	 */
	public void onYesAnswer();
	public void onNoAnswer();
	public void onCancelAnswer();	
	}
