package cymevel.skin;

/*
 * This interface defines all the SkinParserListener callback methods.
 */

public interface SkinParserListener {

/**
 * This method is called when a successful parsing has completed.
 */
public void skinParserDone();
/**
 * This method is called whenever an exception has occured.
 *
 * @param ex The <code>Exception</code> which is usually thrown during the
 * parsing.
 */
public void skinParserException( Exception ex );
}
