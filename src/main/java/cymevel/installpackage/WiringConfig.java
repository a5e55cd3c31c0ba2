/*
 * Holds the output switches of a wiring profile, written as INSTALL_SETUP XML and parsed back from
 * it. parse builds a new Switch for each sw element, takes its on and off commands from the
 * matching Connect2Car.realSwitches entry by id, and reads the name, timeouts and disconnect flag
 * from child tags. A profile whose switch count differs from realSwitches is rejected. Unknown
 * tags go through foundInvalidTag, which skips a tag holding plain text and aborts on anything
 * else.
 */
package cymevel.installpackage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

import cymevel.Connect2Car;
import cymevel.LogScreen;
import cymevel.Switch;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Stores a Wiring Configuration for the MFC Switches, connecting mfcSwitches to load and loads to mfcSwitches.
 */
public class WiringConfig
{
	/**
	 * The MFC Switches (Shorts) used in this WiringConfig
	 */
	public Vector mfcSwitches;
	
	/**
	 * Root element name, used both when writing and when requiring the element during parse.
	 */
	static final String WIRE_TAG = "INSTALL_SETUP";

	public WiringConfig()
	{
		mfcSwitches = new Vector();
	}
	
	public WiringConfig(Switch [] theSwitches)
	{
		mfcSwitches = new Vector(theSwitches.length);
		for (int i = 0; i < theSwitches.length; i++)
		{			
			// Null slots are dropped, so the Vector can hold fewer entries than the array.
			if (theSwitches[i] != null)		
				mfcSwitches.addElement(theSwitches[i]);
		}
	}
	
	public String toXML()
	{
		StringBuffer xmlString = new StringBuffer(20);
		xmlString.append("<" + WIRE_TAG + ">");
		Switch mfcSwitch;	
		for (Enumeration e = mfcSwitches.elements(); e.hasMoreElements(); )
		{
			mfcSwitch = (Switch) e.nextElement();
			if (mfcSwitch != null)
			{	
				xmlString.append(mfcSwitch.toXML());
			}
		}
		// Unlike ButtonConfig, no newline follows the closing tag; with no switches the result is
		// <INSTALL_SETUP></INSTALL_SETUP>.
		xmlString.append("</" + WIRE_TAG + ">");
		return xmlString.toString();
	}	
	
	/**
	 * Sets up a WiringConfig from the raw XML data block
	 * @return
	 */
	public static WiringConfig fromXML(final String wiringData) throws Exception
	{
		// getBytes and the InputStreamReader in parse both use the platform default charset, so
		// the text round-trips with the same encoding.
		ByteArrayInputStream dataReader = new ByteArrayInputStream(wiringData.getBytes());
		return  parse(dataReader);
	}
	
	/**
	 * 	Parse the MFC wiring XML and verify that every switch id is valid and that
	 *	the number of loaded switches matches this MFC device.
	 *
	 * <INSTALL_SETUP>
	 * 	<sw id="1">...
	 * 	<sw id="2">
	 * 		<name>CAT IN THE FRIG</name>
	 * 		<tmins>0</tmins>
	 * 		<tsecs>0</tsecs>
	 *		<DOD>true</DOD>
	 *	</sw>
	 * </INSTALL_SETUP>
	 */	
	public static WiringConfig parse(final InputStream dataReader) throws Exception
	{
		WiringConfig loadedConfig = new WiringConfig();	
		Switch mySwitch;
		KXmlParser parser = new KXmlParser();
		
		try
		{
			parser.setInput( new InputStreamReader(dataReader));
		}
		catch (Exception ex)
		{
			throw new IOException("Inputstream of installer wiring loader fails: \n" + ex.getMessage());
		}
		
		while (parser.next() != XmlPullParser.END_DOCUMENT)
		{
			// Every top-level element must be INSTALL_SETUP, or require throws.
			parser.require(XmlPullParser.START_TAG, null, WIRE_TAG);
			
			while(parser.nextTag() != XmlPullParser.END_TAG)
			{
				parser.require(XmlPullParser.START_TAG, null, null);
						
				String name = parser.getName();
				if (name.equals(Switch.switchHeader))
				{
					int id = 0;
					String value = "";
					value = parser.getAttributeValue(null, Switch.ID_ATTRIBUTE);
					// A missing id attribute gives null here, and parseInt then throws
					// NumberFormatException.
					id = Integer.parseInt(value);
					if (id <= 0 || id > Connect2Car.realSwitches.length)
						throw new Exception("The id OF THE OUTPUT WIRING has to be a value FROM 1 TO " + Connect2Car.realSwitches.length);
					
					// IDs are 1-based: id 2 copies the commands of realSwitches[1].
					mySwitch = new Switch(id, Connect2Car.realSwitches[id-1].onCommand, 
												Connect2Car.realSwitches[id-1].offCommand);												
					// <sw id="2"><name>HE-KUL</name></sw>
					while(parser.nextTag() != XmlPullParser.END_TAG)
					{
						parser.require(XmlPullParser.START_TAG, null, null);
								
						final String tagName = parser.getName();
						if (tagName.equals(Switch.nameHeader))
						{
							try
							{
								String swName = parser.nextText();
								if (swName != null)
								{	
									mySwitch.name = swName;
								}
							}
							catch (Exception ex)
							{
								LogScreen.log("Switch name in wiringing info is null or invalid " + ex.getMessage());	
							}
						}
						else if (tagName.equals(Switch.headerMins))
						{
							// Non-numeric timeout text throws NumberFormatException and aborts the
							// whole parse.
							mySwitch.timeOutMins = Integer.parseInt(parser.nextText());	
						}
						else if (tagName.equals(Switch.headerSecs))
						{
							mySwitch.timeOutSecs = Integer.parseInt(parser.nextText());								
						}
						else if (tagName.equals(Switch.TAG_DISCONNECT))
						{
							String dod = parser.nextText();
							if (dod != null)
							{
								// Only the exact text "true" enables the flag; any other text,
								// including "TRUE", disables it.
								if (dod.equals("true"))
									mySwitch.disableOnDisconnect = true;
								else
									mySwitch.disableOnDisconnect = false;
							}
						}
						else
						{
							foundInvalidTag(parser);
						}	
						// Each branch above consumes the child's text, leaving the parser on its
						// end tag.
						parser.require(XmlPullParser.END_TAG, null, tagName);
					}
													
					loadedConfig.mfcSwitches.addElement(mySwitch);
				}				
				else
				{
					foundInvalidTag(parser);
				}
			}
		}
		
		// Only the number of entries is compared; with four real switches, a profile with three sw
		// entries throws.
		if (loadedConfig.mfcSwitches.size() != Connect2Car.realSwitches.length)
		{
			throw new Exception("WIRING PROFILE THAT WAS LOADED DOES NOT MATCH THIS MFC DEVICE. " +
			loadedConfig.mfcSwitches.size() + " SWITCHES LOADED IN PROFILE, EXPECTED: " + Connect2Car.realSwitches.length);
		}
						
		return loadedConfig;
	}
	
	/**
	 * nextText succeeds only when the unknown element holds plain text. In that case it moves to
	 * the element's end tag and the tag's position is logged. An element with child elements makes
	 * nextText throw, and that is rethrown with the tag name and position.
	 */
	public static void foundInvalidTag(final KXmlParser parser) throws Exception
	{		
		try
		{
			parser.nextText();
			LogScreen.log(LogScreen.TYPE_DEBUG,"Unknown <" + parser.getName() + "> TAG at Line:" + parser.getLineNumber() 
					   + " Column: " + parser.getColumnNumber() + "\nWRONG TAG OR LOCATION!");
		}
		catch (Exception ex)
		{
			throw new Exception("Wrong  Tag or Wrong Tag Location " + parser.getName() + " TAG at Line:" + parser.getLineNumber() 
					   + " Column: \n" + parser.getColumnNumber() + " " + ex.getMessage());
		}
	}	
}
