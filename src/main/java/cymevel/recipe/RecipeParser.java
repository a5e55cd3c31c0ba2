/*
 * Turns recipe XML into Recipe objects that come from an HTTP URL, a bundled resource file or an
 * application property, and reports progress, results and errors to a RecipeParserListener. Each
 * source method opens its input and hands it to parse(Reader) on a new thread. parse(Reader) reads
 * recipe elements one after another into currentRecipe and passes each one to recipeParsed. The
 * listener must be set before any parse call. Another thread can end the loop between recipes
 * through stopParsing.
 */
package cymevel.recipe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import cymevel.Connect2Car;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Class to parse recipe xml file.
 * 
 */
public class RecipeParser extends Recipe {

	/**
	 * Receives every progress, result, error and completion callback from the worker threads.
	 */
	protected RecipeParserListener mParserListener;
	boolean timeValid = false;
	/**
	 * Written from any thread through stopParsing(boolean) and read by the parse loop. The loop
	 * checks it only before each recipe, so a recipe that is already being read is finished first.
	 */
	volatile boolean stopParsing = false;
	
	/**
	 * Replaced by a fresh blank recipe at each recipe element, so after a run it holds the last
	 * recipe read.
	 */
	public Recipe currentRecipe;

	public RecipeParser() {
	}
	
	public void setParserListener(RecipeParserListener listener){
		this.mParserListener = listener; 
	}
	
	/**
	 * The flag is never reset by the parser, so a later parse with it still true skips the loop
	 * and reports only parserDone.
	 */
	public void stopParsing(boolean stopPlease){
		stopParsing=stopPlease;
	}
	
	/**
	 * Returns at once; the listener gets OPENING_CONNECTION, then either CONNECTION_SUCCESS with
	 * code, host and port, or CONNECTION_FALIURE with the error message.
	 */
	public void parseURL(final String url) {
		Thread t = new Thread() {
			HttpConnection hc = null;
			InputStream in = null;

			public void run() {
				try {
					mParserListener.connectionUpdate(
							RecipeParserListener.OPENING_CONNECTION, "");
					hc = (HttpConnection) Connector.open(url);
					int rc = hc.getResponseCode();

					// Any code other than 200 becomes an IOException, so it is reported through
					// CONNECTION_FALIURE, not exception(); a 404 gives "HTTP response code: 404= "
					// followed by the server's message.
					if (rc != HttpConnection.HTTP_OK) {
						throw new IOException("HTTP response code: " + rc + "= "
								+ hc.getResponseMessage());
					} else
						mParserListener
								.connectionUpdate(
										RecipeParserListener.CONNECTION_SUCCESS,
										"HTTP response code: " + rc + "= "
												+ hc.getResponseMessage()
												+ " from " + hc.getHost()
												+ " at port: " + hc.getPort());

					in = hc.openInputStream();
					parse(in);
				} catch (IOException ioe) {
					// On this path parserDone is sent only if parse sent it before throwing, as it
					// does when setInput fails.
					mParserListener.connectionUpdate(
							RecipeParserListener.CONNECTION_FALIURE, ioe
									.getMessage());
					
				} catch (Exception ex) {
					// Malformed XML, a failed require or a bad number in a step lands here,
					// followed by parserDone so the listener learns the run ended.
					mParserListener.exception(ex);
					mParserListener.parserDone();
				} finally {
					// Runs on every path, closing the stream before its connection.
					try {
						if (in != null) {
							in.close();
						}
						if (hc != null) {
							hc.close();
						}
					} catch (IOException ioe) {
						mParserListener.exception(ioe);
					}
				}
			}
		};
		t.start();

	}

	public void parseFromFile(final String fileName){
		Thread t = new Thread() {
			public void run() {
				try {
					// The name resolves against this class's package unless it starts with "/". A
					// missing resource yields null, and the reader construction then throws
					// NullPointerException, which reaches the catch below.
					InputStream in=this.getClass().getResourceAsStream(fileName); 
					try {
						parse(in);
					} catch (IOException ioe) {
						mParserListener.connectionUpdate(
								RecipeParserListener.CONNECTION_FALIURE, ioe
										.getMessage());
					} catch (Exception ex) {
						mParserListener.exception(ex);
						mParserListener.parserDone();
					}finally {
						try {
							if (in != null) {
								in.close();
								in=null; 
							}
						} catch (IOException ioe) {
							// A failure to close is reported only as parserDone.
							mParserListener.parserDone();
						}
					}
				} catch (Exception ex) {
					// Catches anything thrown outside the inner try and prefixes the file name to
					// its message.
					mParserListener.exception(new Exception("Could not load from file: "
							+ fileName + " ::: " + ex.getMessage()));
				}
			}
		};
		t.start();

	}

    private byte[] readFile( String sFilename ) throws IOException {
        InputStream in = this.getClass().getResourceAsStream(sFilename);
        ByteArrayOutputStream out = new ByteArrayOutputStream(1024);

        byte[] aoBuffer = new byte[512];
        int nBytesRead;

        // Copies 512 bytes at a time until read returns -1 at end of stream.
        while ( (nBytesRead = in.read(aoBuffer)) > 0 ) {
            out.write(aoBuffer, 0, nBytesRead);
        }

        if (in != null) {
            in.close();
        }

        return out.toByteArray();
    }

	
	public void parseResource(final String resourceName) {
        // The XML text itself is the property's value, looked up through Connect2Car.instance.
        String xmlString = Connect2Car.instance.getAppProperty(resourceName);

        final ByteArrayInputStream xmlStream = xmlString == null ? null : new ByteArrayInputStream(xmlString.getBytes());
        
        // A missing property is reported on the caller's thread, before any thread starts.
        if(xmlStream==null) {
            mParserListener.exception(new Exception("xmlStream is null"));
            mParserListener.parserDone();
            return ;
        };
        
		Thread t = new Thread() {
			public void run() {
				try {
					parse(xmlStream);
				} catch (IOException ioe) {
					mParserListener.connectionUpdate(
							RecipeParserListener.CONNECTION_FALIURE, ioe
									.getMessage());
				} catch (Exception ex) {
					mParserListener.exception(ex);
					mParserListener.parserDone();
				}finally {
					try {
						if (xmlStream != null) {
							xmlStream.close();
						}
					} catch (IOException ioe) {
					}
				}
			}
		};
		t.start();

	}

	public void parse(InputStream in) throws Exception{
        // Bytes are decoded with the platform default encoding, whatever encoding the XML
        // declares.
        Reader reader=new InputStreamReader(in);
		
       	parse(reader); 
	}
	
	/**
	 * Synchronous: runs on the caller's thread, and the parse methods above call it from their
	 * worker threads.
	 */
	public void parse(Reader reader) throws Exception {	
		KXmlParser parser = new KXmlParser();
		try{
			parser.setInput(reader);
		}catch (Exception ex){
			// parserDone is sent before throwing, so callers that catch only the IOException still
			// see the run end.
			mParserListener.parserDone();			
			throw new IOException("Input Stream of Recipe fails \n"+ex.getMessage());
		}
		while(!stopParsing){

			// From the document start this reaches the first element; after a recipe it reaches
			// whatever follows that recipe's end tag.
			parser.next();
			if(parser.getEventType()==XmlPullParser.END_DOCUMENT){
				mParserListener.parserDone();
				return;
			}

			// Anything other than a recipe start tag here, including text between recipes, throws.
			parser.require(XmlPullParser.START_TAG, null, RECIPE_HEADER);
			currentRecipe= Recipe.getBlankRecipe();//create myRecipe
			while (parser.nextTag() != XmlPullParser.END_TAG) {
				parser.require(XmlPullParser.START_TAG, null, null);
				String name = parser.getName();
				String text = "BLANK";

				// Starts by looking for the entry tag
				if (name.equals(NAME_HEADER)){
					text = parser.nextText();
					currentRecipe.name=text;
				}

				else if (name.equals(DESCRIPTION_HEADER)){
					text = parser.nextText();
					currentRecipe.description=text;
				}

				else if (name.equals(END_TYPE_HEADER)) {
					text = parser.nextText();
					// Each end type also accepts a second literal spelling; any other text aborts
					// the whole parse.
					if (text.equals(END_TYPE_RELEASE) || text.equals("BPRESS")) {
						currentRecipe.endType=END_TYPE_RELEASE;
					} else if (text.equals(END_TYPE_CLICK) || text.equals("BTOGGLE")) {
						currentRecipe.endType=END_TYPE_CLICK;
					} else {
						throw new Exception(
						"ILLEGAL data for <BType> has to be [Brelease] or [Bclicked] \nThank you.");
					}

				} else if (name.equals(LOOP_HEADER)) {
					text = parser.nextText();
					// Exact and case-sensitive: "True" is rejected.
					if (text.equals("true")) 
						currentRecipe.loop=true;
					else if (text.equals("false"))
						currentRecipe.loop=false;
					else 
						throw new Exception(
						"ILLEGAL data for <LOOP> has to be [true] or [false] \nThank you.");
				} else if (name.equals(START_STEP_HEADER)) {
					// Each child goes to a fresh RecipeStepParser, which consumes it up to its end
					// tag; the require confirms the parser stopped on the end of that same
					// element.
					while (parser.nextTag() != XmlPullParser.END_TAG) {
						String stepTag = parser.getName();
						RecipeStepParser aStep=new RecipeStepParser();
						aStep.readStep(parser);
						parser.require(XmlPullParser.END_TAG, null, stepTag);
						currentRecipe.startSteps.addElement(aStep.currentStep);
						
					}
				} else if (name.equals(END_STEP_HEADER)) {
					while (parser.nextTag() != XmlPullParser.END_TAG) {
						String stepTag = parser.getName();
						RecipeStepParser aStep=new RecipeStepParser();
						aStep.readStep(parser);
						parser.require(XmlPullParser.END_TAG, null, stepTag);
						currentRecipe.endSteps.addElement(aStep.currentStep);
					}
				} 
				// An unrecognised child element always fails here, because no branch consumed it
				// and the parser still sits on its start tag.
				parser.require(XmlPullParser.END_TAG, null, name);
			}

			parser.require(XmlPullParser.END_TAG, null, RECIPE_HEADER);			
			
			// Recipes are delivered one at a time, as each one closes.
			if(mParserListener != null)
				mParserListener.recipeParsed(currentRecipe);
		}   //! parser is done
		// Reached only when stopParsing ended the loop.
		if (mParserListener != null)
				mParserListener.parserDone();
	}
}
