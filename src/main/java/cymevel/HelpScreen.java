/*
 * Builds a help Form from an XML resource under /helpfiles/ and shows it. showHelpScreen puts up a
 * wait screen and opens the resource. parse appends each text child of helpdoc as a string and
 * each image child as an Image. parserDone then dismisses the wait screen and shows the form. The
 * form is cached in helpForm, so later calls only retitle and show it.
 */
package cymevel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.kxml2.io.KXmlParser;

public class HelpScreen {
	/**
	 * Static, so every instance shares it; it is checked only before each outer pass, and
	 * parserDone still runs once it is set.
	 */
	static boolean stopParsing = false;
	static final String HELP_DOC_TAG = "helpdoc";
	static final String TEXT_TAG = "text";
	static final String IMAGE_TAG = "image";
	static final String HELP_DIR = "/helpfiles/";

	Form helpForm;
	WaitingThread loadThread;
	String screenTitle = "SOFTDASH HELP";

	public void showHelpScreen(Displayable returnScreen, String helpFile,
			String title) {
		screenTitle = title;
		showHelpScreen(returnScreen, helpFile);
	}

	public void showHelpScreen(Displayable returnScreen, String helpFile) {
		// On reuse, Back still returns to the screen captured on the first call, and returnScreen
		// is ignored.
		if (helpForm != null) {
			helpForm.setTitle(screenTitle);
			Connect2Car.mDisplay.setCurrent(helpForm);
			return;
		}

		// Final copy so the anonymous Back listener below can capture it.
		final Displayable previous = returnScreen;

		loadThread = new WaitingThread(previous);
		loadThread.showWait("loading");
		if (helpForm == null)
			helpForm = new Form(screenTitle, null);
		InputStream in = null;
		try {
			in = Connect2Car.instance.getClass().getResourceAsStream(
					HELP_DIR + helpFile);
			parse(in, helpForm);
		} catch (Exception e) {
			// The error text goes into the form, and the wait screen is dismissed here because
			// parserDone is not reached.
			helpForm.append("Problem loading Help: " + e.getMessage());
			if (loadThread != null) {
				loadThread.doneWaiting();
			}
		} finally {
			try {
				if (in != null) {
					in.close();
					in = null;
				}
			} catch (Exception e) {
				LogScreen.log(LogScreen.TYPE_DEBUG,
						"Trying to close a null Stream in searchengine in .close");
			}
		}

		final Command BACK_COMMAND = new Command("Back", Command.BACK, 0);

		helpForm.addCommand(BACK_COMMAND);

		CommandListener myListener = new CommandListener() {
			public void commandAction(Command c, Displayable s) {
				if (c == BACK_COMMAND) {
					if (previous != null) {
						Connect2Car.mDisplay.setCurrent(previous);
					} else {
						LogScreen.log(LogScreen.TYPE_ERROR,
								"ERROR: previous screen is unavailable");
					}
				}

			}

		};

		helpForm.setCommandListener(myListener);

	}

	/**
	 * Reads a whole resource into a byte array, 512 bytes at a time.
	 */
	private static byte[] readFile(String fileName) throws IOException {
		InputStream in = Connect2Car.instance.getClass().getResourceAsStream(
				fileName);
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
		byte[] buffer = new byte[512];
		int numRead;
		while ((numRead = in.read(buffer)) > 0) {
			out.write(buffer, 0, numRead);
		}
		if (in != null) {
			in.close();
		}
		return out.toByteArray();
	}

	void parserDone() {

		if (loadThread != null) {
			loadThread.doneWaiting();
		}
		Connect2Car.mDisplay.setCurrent(helpForm);
	}

	public void parse(InputStream in, Form contentForm) throws Exception {
		Reader reader = new InputStreamReader(in);
		KXmlParser parser = new KXmlParser();
		try {
			parser.setInput(reader);
		} catch (Exception readExcept) {
			if (in != null) {
				in.close();
				in = null;
			}
			throw new IOException("Error: Could not parse help file "
					+ readExcept.getMessage());

		}

		// Each pass expects one helpdoc element; reaching END_DOCUMENT afterwards ends the parse
		// through parserDone.
		while (!stopParsing) {

			// Skip from document to first tag
			parser.next();
			if (parser.getEventType() == KXmlParser.END_DOCUMENT) {
				parserDone();
				return;
			}

			// Here we should be on the helpdoc tag which is
			// first tag of XML document.
			parser.require(KXmlParser.START_TAG, null, HELP_DOC_TAG);

			// Look for next start tag.
			// This method works in most cases, if there is
			// no text information (e.g. whitespaces) in tags
			// Namely, it will denote WHITESPACES as TEXT !
			while (parser.nextTag() != KXmlParser.END_TAG) {
				// Only text and image get content; for any child, the closing-tag check below then
				// requires the parser to sit on that child's end tag.
				parser.require(KXmlParser.START_TAG, null, null);

				String name = parser.getName();
				String tempString = "BLANK";
				if (name.equals(TEXT_TAG)) {
					tempString = parser.nextText();
					contentForm.append(tempString);

				}

				else if (name.equals(IMAGE_TAG)) {

					tempString = parser.nextText();
					try {
						// Names resolve under HELP_DIR, so <image>a.png</image> loads
						// /helpfiles/a.png; a failure adds an error line instead of stopping the
						// parse.
						contentForm.append(Image.createImage(HELP_DIR
								+ tempString));
					} catch (Exception f) {
						contentForm.append("Could not load image [" + tempString
								+ "]+" + f.getMessage());
					}

				}
				parser.require(KXmlParser.END_TAG, null, name);
			}

			parser.require(KXmlParser.END_TAG, null, HELP_DOC_TAG);

		}
		parserDone();

	}
}
