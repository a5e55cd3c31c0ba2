/*
 * Collects timestamped, level-tagged messages for an on-device log screen. log filters by
 * debugLevel and passes the text to doLog. doLog appends it straight to logForm while that form is
 * on screen and otherwise buffers it in logVector. viewLog builds the form once, copies the buffer
 * into it and shows it, while toXML and loadLogFromXML save and restore only the buffer. All state
 * is static and shared by every caller.
 */
package cymevel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import cymevel.access.User;

import org.kxml2.io.KXmlParser;

/**
 * @desc This is just a simple Log screen for outputting status and messages to
 *       the screen.
 * 
 *       TODO: Get rid of the constant time string creation in the log function
 */

public class LogScreen {

	/**
	 * Levels rise from FATAL 0 to ACCESS 5, and log drops any type below debugLevel.
	 */
	public final static int TYPE_ACCESS = 5;
	public final static int TYPE_INFO = 4;
	public final static int TYPE_WARNING = 3;
	public final static int TYPE_ERROR = 2;
	public final static int TYPE_DEBUG = 1;
	public final static int TYPE_FATAL = 0;

	public final static int DEBUG_NONE = TYPE_FATAL;

	/**
	 * The default of 0 lets every level through, but log(int, Object) still does nothing until
	 * enableLog is set.
	 */
	public static int debugLevel = DEBUG_NONE;

	public static LogScreen instance;
	public static boolean enableLog = false;
	/**
	 * Reaching either cap clears the form and the buffer together through startLog instead of
	 * dropping only the oldest entries.
	 */
	public static int logSize = 200;
	public static int bufferSize = 1024;
	static int logNum = 0;
	public static Form logForm;
	static Displayable previous;
	static Vector logVector = new Vector();

	static final String TAG_LOG_HEADER = "LOG_LIST";
	static final String TAG_LOG = "LOG";

	public static void setLogLevel(int level) {
		debugLevel = level;
	}

	public LogScreen() {

		instance = this;
		startLog();
	}

	/**
	 * Creating the form through viewLog(null) also makes it the current screen and sets previous
	 * to null.
	 */
	public static Form getLogForm() {
		if (logForm == null) {
			viewLog(null);
		}
		return logForm;

	}

	// TODO this function is still being used by some classes.Update those
	// classes to use the new log function
	public static void log(String s) {
		System.out.println("this class is using old logs: " + s);
	}

	public static void log(int type, Object problem) {

		String s = "";

		if (enableLog) {
			// Example: after setLogLevel(TYPE_WARNING), DEBUG (1) and ERROR (2) are dropped while
			// WARNING, INFO and ACCESS pass.
			if (type < debugLevel) {
				return;
			}

			Calendar myCal;
			myCal = Calendar.getInstance();
			// Fields are not zero-padded, so 09:05:07 appears as 9:5:7.
			String timeNow = String.valueOf(myCal.get(Calendar.HOUR_OF_DAY))
					+ ":" + String.valueOf(myCal.get(Calendar.MINUTE)) + ":"
					+ String.valueOf(myCal.get(Calendar.SECOND));

			switch (type) {
			case TYPE_FATAL:
				s = "[FATAL:] " + s;
				break;
			case TYPE_ACCESS:
				s = "[ACCESS:] " + s;
				break;
			case TYPE_DEBUG:
				s = "[DEBUG:] " + s;
				break;
			case TYPE_ERROR:
				s = "[ERROR:] " + s;
				break;
			case TYPE_WARNING:
				s = "[WARNING:] " + s;
				break;
			case TYPE_INFO:
				s = "[INFO:] " + s;
				break;
			default:
				break;
			}

			// The level prefix becomes the StringItem label; problem is cast to String, so a
			// non-String argument throws ClassCastException.
			doLog(s, timeNow + ": " + (String) problem);
		}
	}

	private static void doLog(String type, String s) {

		// When no form exists and nothing is on screen yet, both sides are null, so this branch
		// runs and creates the form without showing it.
		if (Connect2Car.mDisplay.getCurrent() == logForm) {
			// add to display
			StringItem sItem = new StringItem(type, s);
			sItem.setLayout(Item.LAYOUT_LEFT);
			if (logForm == null) {
				logForm = new Form("LOG SCREEN");
				final Command BACK_COMMAND = new Command("Back", Command.BACK,
						0);

				logForm.addCommand(BACK_COMMAND);

				CommandListener myListener = new CommandListener() {
					public void commandAction(Command c, Displayable s) {
						if (c == BACK_COMMAND) {
							if (previous != null) {
								Connect2Car.mDisplay.setCurrent(previous);
							} else {
								LogScreen.log("ERROR: previous screen is unavailable");
							}
						}

					}

				};

				logForm.setCommandListener(myListener);

			}

			logForm.append(sItem);
			logNum++;
			if (logForm.size() >= logSize) {
				startLog();
			}
		} else {
			// add to vector
			StringItem sItem = new StringItem(type, s);
			sItem.setLayout(Item.LAYOUT_LEFT);
			logVector.addElement(sItem);
			if (logVector.size() >= bufferSize) {
				startLog();
			}
		}
		// Only the timestamped message goes to the console and the splash screen; the level label
		// does not.
		System.out.println(s);
		if (Connect2Car.splashScreen != null) {
			Connect2Car.splashScreen.message = s;
		}
	}

	public static void startLog() {
		logNum = 0;
		if (logForm != null) {
			logForm.deleteAll();
		}

		logVector.removeAllElements();
	}

	public void setPrevious(Displayable previous) {
		LogScreen.previous = previous;
	}

	public static void viewLog(final Displayable previous) {
		LogScreen.previous = previous;

		if (logForm == null) {

			logForm = new Form("LOG SCREEN");

			final Command BACK_COMMAND = new Command("Back", Command.BACK, 0);

			logForm.addCommand(BACK_COMMAND);

			CommandListener myListener = new CommandListener() {
				public void commandAction(Command c, Displayable s) {
					if (c == BACK_COMMAND) {
						// Clearing the form on Back lets the next viewLog re-append the still-held
						// buffer without duplicating items.
						logForm.deleteAll();
						if (LogScreen.previous != null) {
							Connect2Car.mDisplay.setCurrent(LogScreen.previous);
						} else {
							LogScreen.log("ERROR: previous screen is unavailable");
						}
					}

				}

			};

			logForm.setCommandListener(myListener);

		}
		// The buffer is not emptied, so each viewing shows every buffered item again; any
		// exception from append is printed and its message is appended instead.
		Enumeration items = logVector.elements();
		while (items.hasMoreElements()) {
			StringItem element = (StringItem) items.nextElement();
			try {
				logForm.append(element);
				Connect2Car.mDisplay.setCurrentItem(element);
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
				logForm.append(ex.getMessage());
			}
		}

		Connect2Car.mDisplay.setCurrent(logForm);
	}

	/**
	 * Writes only logVector, so items that went straight to the visible form are left out, and
	 * getText keeps the message but not the level label. Each escaped entry ends with a newline,
	 * e.g. <LOG_LIST><LOG>9:5:7: x</LOG>\n</LOG_LIST>.
	 */
	public static String toXML() {

		StringBuffer xmlString = new StringBuffer();

		xmlString.append("<" + TAG_LOG_HEADER + ">");
		Enumeration items = logVector.elements();
		while (items.hasMoreElements()) {
			xmlString.append("<" + TAG_LOG + ">"
					+ Util.escapeXml(((StringItem) items.nextElement()).getText()) + "</"
					+ TAG_LOG + ">\n");
		}
		xmlString.append("</" + TAG_LOG_HEADER + ">");
		return xmlString.toString();

	}

	/**
	 * Decodes with the platform default charset through getBytes and appends to the existing
	 * buffer rather than replacing it.
	 */
	public static void loadLogFromXML(String logData) throws Exception {
		ByteArrayInputStream dataReader = new ByteArrayInputStream(
				logData.getBytes());
		parse(dataReader);
	}

	static void parse(InputStream dataReader) throws Exception {
		if (logVector == null) {
			logVector = new Vector();
		}
		KXmlParser parser = new KXmlParser();
		try {
			parser.setInput(new InputStreamReader(dataReader));
		} catch (Exception readExcept) {
			throw new IOException("Inputstream of installer wiring loader fails: \n"
					+ readExcept.getMessage());
		}
		while (parser.next() != KXmlParser.END_DOCUMENT) {

			// Each top-level element must be LOG_LIST; every restored entry gets the label ACCESS:
			// whatever its original level was.
			parser.require(KXmlParser.START_TAG, null, TAG_LOG_HEADER);

			while (parser.nextTag() != KXmlParser.END_TAG) {
				parser.require(KXmlParser.START_TAG, null, null);
				String name = parser.getName();
				if (name.equals(TAG_LOG)) {

					// Retrieve the data
					try {
						String data = parser.nextText();
						if (data != null) {
							StringItem sItem = new StringItem("ACCESS: ", data);
							sItem.setLayout(Item.LAYOUT_LEFT);
							logVector.addElement(sItem);
						}
					} catch (Exception ex) {
						log("Log xml packet is null or invalid "
								+ ex.getMessage());
					}
					parser.require(KXmlParser.END_TAG, null, TAG_LOG);

				} else {
					// skip all children of unrecognized tag
					User.foundInvalidTag(parser);
				}
			}
		}
	}
}
