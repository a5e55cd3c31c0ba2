package cymevel.skin;

import java.io.IOException;
import java.io.InputStream;

import cymevel.LogScreen;

/*
 * SkinParserThread is the thread which loads and parses the skin resource.
 */

class SkinParserThread extends Thread
{
	/**
	 * The resource path of the skin file.
	 */
	private final String fileName;
	/**
	 * The parser for the input stream.
	 */
	private final SkinParser parser;

	/**
	 * Constructor for the skin loading thread.
	 *
	 * @param parser
	 *            The parser with which to parse the stream.
	 * @param fileName
	 *            The resource path of the skin file.
	 */
	SkinParserThread( final SkinParser parser, final String fileName )
	{
		super();
		this.parser = parser;
		this.fileName = fileName;
	}

	/**
	 * Opens the skin resource, parses it and reports any exception
	 * to the parser's listeners.
	 */
	public void run()
	{
		InputStream in = null;
		try
		{
			LogScreen.log( LogScreen.TYPE_DEBUG, "Loading SKIN resourses" );
				in = getClass().getResourceAsStream( fileName );
			parser.parse( in );
		}

		catch ( Exception ex )
		{
			// Logging is switched on so the failure reports are kept, and switched off again
			// afterwards.
			LogScreen.enableLog = true;
			parser.fireSkinParserException( ex );
			LogScreen.enableLog = false;
		}
		finally
		{
			try
			{
				// Closing in finally releases the resource stream after success and after failure
				// alike.
				if ( in != null )
				{
					in.close();
					in = null;
				}
			}
			catch ( final IOException e )
			{
				// Just swallow, can't do anything else.
			}
		}
	}
}
