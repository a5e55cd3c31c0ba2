/*
 * Parses an XML list of recipe URLs and nested two-value entries, read from an HTTP URL, a
 * classpath resource or an application property. The URL and resource readers each run on their
 * own background thread, and the property reader starts one once the property is found. Every
 * source feeds parseList, which walks a root element whose name is configurable. It reports each
 * non-empty URL element to registered ListParserListener objects and passes each nested entry's
 * two child texts to fireNest1Parsed for subclasses. Tag names must be set through the setters
 * before a parse starts, and stopParsing may be set from another thread.
 */
package cymevel.recipe;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import cymevel.Connect2Car;
import cymevel.LogScreen;

import org.kxml2.io.KXmlParser;

public class ListParser {

	
	 boolean timeValid = false; 
	 /**
	  * Volatile so that a value set by stopParsing on another thread is seen by the parsing
	  * thread. It is only tested in the outer loop of parseList, between root elements, not inside
	  * one.
	  */
	 volatile boolean stopParsing = false;
	
	public Recipe currentRecipe;
	
	private String LIST_HEADER = "recipeList";
	private String URL_HEADER = "recipeURL";
	private String NEST1 = "NEST1";
	private String NEST1_TAG1 = "NEST1_TAG1";
	private String NEST1_TAG2 = "NEST1_TAG2";
	
	public void setNest1Header(String header) {
		NEST1 = header;
	}
	
	public void setNest1_TAG1(String tag) {
		NEST1_TAG1 = tag;
	}
	
	public void setNest1_TAG2(String tag) {
		NEST1_TAG2 = tag;
	}
	
	public void setListHeader(String header) {
		LIST_HEADER = header;	
	}
	
	public void setUrlHeader(String header) {
		URL_HEADER = header;	
	}
	
	public void stopParsing(boolean stopPlease) {
		stopParsing = stopPlease;
	}
	
	
	/**
	 * Listeners are kept in registration order; Vector's methods are synchronized.
	 */
	Vector listeners = new Vector();
	
	public void addListener(ListParserListener cl){
		listeners.addElement(cl);
	}
	
	public void removeListener(ListParserListener cl){
		listeners.removeElement(cl);
	}
	
	/**
	 * Each fire method walks the listeners in registration order and skips null entries. They run
	 * on the parsing thread, so listener callbacks execute on that background thread, not on the
	 * thread that started the parse.
	 */
	final void fireconnectionUpdate(int status, String reason) {
		Enumeration elements = listeners.elements();
		while(elements.hasMoreElements()) {
			ListParserListener cl = (ListParserListener)elements.nextElement();
			if(cl!=null) {
				cl.connectionUpdate(status, reason);
			}
		}
	}
	
	private void fireURLParsed(String fileName) {
		Enumeration elements = listeners.elements();
		while(elements.hasMoreElements()) {
			ListParserListener cl = (ListParserListener)elements.nextElement();
			if(cl!=null) {
				cl.URLParsed(fileName);
			}
		}
	}
	
	
	
	final void fireparserDone() {
		Enumeration elements = listeners.elements();
		while(elements.hasMoreElements()) {
			ListParserListener cl = (ListParserListener)elements.nextElement();
			if(cl!=null) {
				cl.listParserDone();
			}
		}
	}
	
	final void fireListParserException(Exception ioe) {
	    Enumeration elements = listeners.elements();
	    while(elements.hasMoreElements()) {
	      ListParserListener cl = (ListParserListener)elements.nextElement();
	      if(cl!=null) {
	        cl.listParserException(ioe);
	      }
	    }
	  }
	
	
	/**
	 * Returns at once after starting the thread. A non-200 response is turned into an IOException,
	 * so listeners see OPENING_CONNECTION, then CONNECTION_FALIURE carrying the code and message,
	 * then listParserDone. The finally block closes the stream and the connection; a failure to
	 * close is reported as a listener exception.
	 */
	public void parseURL(final String url) {
		Thread t = new Thread() {
			public void run() {
				HttpConnection hc = null;
				
				InputStream in = null;
				try {
					fireconnectionUpdate(ListParserListener.OPENING_CONNECTION, "");
					hc = (HttpConnection) Connector.open(url);
					int rc = hc.getResponseCode();
					
					if(rc!=HttpConnection.HTTP_OK) {
						throw new IOException("HTTP response code: "+rc+"= "+hc.getResponseMessage());
					}
					
					fireconnectionUpdate(ListParserListener.CONNECTION_SUCCESS, "HTTP response code: "+rc+"= "+hc.getResponseMessage()+" from "+hc.getHost()+" at port: "+hc.getPort() );
					in = hc.openInputStream();
					parseList(in);
				} catch (IOException ioe) {
					fireconnectionUpdate(ListParserListener.CONNECTION_FALIURE, ioe.getMessage());
					fireparserDone();
					
				}catch (Exception ex) {
					fireListParserException(ex);
					fireparserDone();
					
				}finally {
					try {
						if (in != null) in.close();
						if (hc != null) hc.close();
						
					} catch (IOException ioe) {
						fireListParserException(new Exception("Unable to close Connection"+ioe));	
					}
					
				}
			}	
		};

		t.start();
	}

	/**
	 * The resource is looked up relative to the anonymous thread class, so getResourceAsStream
	 * resolves fileName against that class's package unless the name starts with a slash.
	 */
	public void parseFromFile(final String fileName) {
		Thread t = new Thread() {
			public void run() {

				InputStream in = this.getClass().getResourceAsStream(fileName);
				try {
					parseList(in);
				} catch (IOException ioe) {
					fireconnectionUpdate(ListParserListener.CONNECTION_FALIURE, ioe.getMessage());
					
				}catch (Exception ex) {
					fireListParserException(ex);
					fireparserDone();
				}
					finally {
					try {
						if (in != null) {
							in.close();
							in = null;
						}
					}catch (IOException ioe) {
					}
				}
			}	
		};
		t.start();
	}
	
	
	
	
	/**
	 * The property lookup and byte conversion happen on the caller's thread, using the platform
	 * default charset. If the property is absent, the exception and done events fire immediately
	 * on the caller's thread and no thread is started.
	 */
	public void parseResource(String resourceName) {
		final InputStream xmlStream;
		String xmlString = Connect2Car.instance.getAppProperty(resourceName);
		
		xmlStream = xmlString == null ? null : new ByteArrayInputStream(xmlString.getBytes());

		if (xmlStream == null) {
			fireListParserException(new Exception("xmlStream is null"));
			fireparserDone();
			return;
		}

		Thread t = new Thread() {
			public void run() {
				try {
					parseList(xmlStream);
				} catch (IOException ioe) {
					fireconnectionUpdate(ListParserListener.CONNECTION_FALIURE,
							ioe.getMessage());

				} catch (Exception ex) {
					fireListParserException(ex);
					fireparserDone();
					
				} finally {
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

	
	/**
	 * Walks the XML in two loops: the outer loop expects a LIST_HEADER root start tag each pass,
	 * and the inner loop handles each child. Any require that fails throws into the catch below,
	 * which reports the exception. listParserDone fires once at the end whether parsing succeeded
	 * or failed; when setInput fails, it fires before the early return instead.
	 */
	public void parseList(InputStream in) throws Exception {

		Reader reader = new InputStreamReader(in);
		KXmlParser parser = new KXmlParser();

		try {
			parser.setInput(reader);
		} catch (Exception ex) {
			LogScreen.log(LogScreen.TYPE_DEBUG, "Inputstream of List Parser fails: \n" + ex.getMessage());
			fireListParserException(new Exception("Data input source of List Parser failed: \n" + ex.getMessage()));
			fireparserDone();
			
			return;
		}

		String name;
		String text;
		
		try {
			while (parser.next() != KXmlParser.END_DOCUMENT && !stopParsing) {

				parser.require(KXmlParser.START_TAG, null, LIST_HEADER); 

				while (parser.nextTag() != KXmlParser.END_TAG) {
					parser.require(KXmlParser.START_TAG, null, null);

					name = parser.getName();
					text = "BLANK";
					/*
					 * Identify the read info from xml file.
					 */
					
					if (name.equals(URL_HEADER)) {
						try {
							
							// An empty or missing URL text is ignored. An exception while reading
							// it is logged and reported, and control then moves on to the end-tag
							// check below.
							String urlName = parser.nextText();
							if (urlName == null || urlName.equals("")) {

							} else {
								fireURLParsed(urlName);
							}
						} catch (Exception ex) {
							LogScreen.log(LogScreen.TYPE_ERROR, "Problem while Reading skin text: " + ex.getMessage());
							fireListParserException(new Exception("Invalid RecipeList entry: ["+text+"] causing " + ex.getMessage()));
						}
						
					} else if(name.equals(NEST1)) {
						String nest1Data1 = "";
						String nest1Data2 = "";
						String tagName = "";
						// For repeated children the last value wins, and a missing child leaves an
						// empty string. For example, an entry holding only NEST1_TAG2 with text b
						// calls fireNest1Parsed("", "b").
						while (parser.nextTag() != KXmlParser.END_TAG) {
							parser.require(KXmlParser.START_TAG, null, null);
							tagName = parser.getName();
							
							if(tagName.equals(NEST1_TAG1)) {
								nest1Data1 = parser.nextText();
								
							} else if(tagName.equals(NEST1_TAG2)) {
								nest1Data2 = parser.nextText();
								
							} else {
								foundInvalidTag(parser);
							}
							
							// nextText leaves the parser on the child's end tag, so this check
							// confirms that the child closed where expected.
							parser.require(KXmlParser.END_TAG, null, tagName);
						}//end of while loop for nest1 data
						
						/*
						 * Fire event when done...
						 */
						fireNest1Parsed(nest1Data1, nest1Data2);
						
					} else {
						foundInvalidTag(parser);
					}
					
					// Same check for the outer child: after nextText or the nested loop, the
					// parser must sit on this child's end tag.
					parser.require(KXmlParser.END_TAG, null, name);
				}
				
				parser.require(KXmlParser.END_TAG, null, LIST_HEADER);
			}
			LogScreen.log(LogScreen.TYPE_DEBUG, "Completed List Header Load");

		} catch (Exception ex) {
			LogScreen.log(LogScreen.TYPE_DEBUG, "Failiure while parsing List: " + LIST_HEADER);
			fireListParserException(ex);
		}
		
		fireparserDone();
		
	}//end of parse
	
	//Do nothing with this, other implmenetions will
	public void fireNest1Parsed(String data1, String data2){}
	
	/**
	 * Skips an unexpected element by reading its text with nextText. Under the XmlPull contract,
	 * this only succeeds for text-only content; an element containing child tags makes nextText
	 * throw. That exception is rethrown with the tag name and position, which ends parseList's
	 * loops.
	 */
	private void foundInvalidTag(KXmlParser parser) throws Exception{
		try {
			parser.nextText();
			LogScreen.log(LogScreen.TYPE_WARNING, "Warning: unknown <"
					+ parser.getName() + "> TAG at Line:"
					+ parser.getLineNumber() + " Column: "
					+ parser.getColumnNumber() + "\nWRONG TAG OR LOCATION!");
			
		} catch (Exception ex) {
			//rethrow exception
			throw new Exception("Wrong "+LIST_HEADER+" Tag or Wrong Tag Location " + parser.getName()
					+ " TAG at Line:" + parser.getLineNumber() + " Column: \n"
					+ parser.getColumnNumber() + " " + ex.getMessage());
		}
		
	}
	
}//end of class
