package com.torlalin.util;

/**
 * 
 *
 * This is used to parse text and returns words
 * separated by " " space.
 * 
 */

public class WordParser {
	// Constants
	private static final char SPACE = ' ';

	// Variables
	protected String text;
	private int sIndex;

	// Flag used to indicate that all words are parsed
	private boolean pFlag = false;

	public WordParser(String s) {
		// Trimming removes outer spaces, so the last word has no trailing space. A null argument
		// throws here.
		text = s.trim();
	}

	/**
	 * Return the next word
	 * 
	 */
	public String nextWord() {
		// Check to see if parsed all the words
		if (pFlag)
			return null;

		// Find the position of a space breaker
		int eIndex = text.indexOf(SPACE, sIndex);

		// Find another spacebreaker to prevent multiple spaces
		while (eIndex == sIndex)
			eIndex = text.indexOf(SPACE, ++sIndex);

		// With no further space, the rest is the final word. Later calls return null. Empty text
		// yields "" once.
		if (eIndex > -1) {
			String word = text.substring(sIndex, eIndex);
			sIndex = eIndex + 1;
			return word;
		} else {
			// Set the parsed all words flag
			pFlag = true;

			// Return the last word
			return text.substring(sIndex);
		}
	}

}
