/*
 * Reads one step element from a KXml parser into a new RecipeStep held in currentStep, leaving the
 * parser on the step's end tag. The tag constants come from RecipeStep by inheritance; the object
 * being filled is currentStep, not the parser itself. The endcontrol and outputState sections go
 * to helper methods that expect a fixed child order, and their errors are rethrown with a section
 * label.
 */
package cymevel.recipe;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a recipe step from XML
 */
public class RecipeStepParser extends RecipeStep{
	
	/**
	 * Replaced on every readStep call, so the caller must take it before reading the next step.
	 */
	public RecipeStep currentStep; 
	
	/**
	 * The parser must sit on the step start tag, and it ends on the matching end tag.
	 */
	void readStep(KXmlParser parser)throws Exception, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, recipeStepHeader);
		currentStep= new RecipeStep();
		while (parser.nextTag()!= XmlPullParser.END_TAG) {
			parser.require(XmlPullParser.START_TAG, null, null);
			String name = parser.getName();
			String text = "blank name";

			if (name.equals(NAME_HEADER)){
				text = parser.nextText();
				currentStep.name=text;
			}

			else if (name.equals(DESCRIPTION_HEADER)){
				text = parser.nextText();
				currentStep.description=text;
			}

			else if (name.equals(endControlHeader)) {
				try {
					parseEndControl(parser);
				} catch (Exception ex) {
					// Rethrows with a label plus the cause's message only, e.g. "Format Error in
					// the End Control\n" followed by the NumberFormatException text.
					throw new Exception("Format Error in the End Control\n"+ex.getMessage());
				}
			} else if (name.equals(outputStateHeader)) {
				try {
					parseOutPutStates(parser);
				} catch (Exception ex) {
					throw new Exception("Format Error in the Output States\n"+ex.getMessage());
				}
			} 
			// An unknown child of step always fails here, because the parser is still on its start
			// tag.
			parser.require(XmlPullParser.END_TAG, null, name);
		}

		parser.require(XmlPullParser.END_TAG, null, recipeStepHeader);
	}

	/**
	 * The children may come in any order, but each must hold value then goto, in that order.
	 */
	void parseEndControl(KXmlParser parser) throws Exception {
		while (parser.nextTag() != XmlPullParser.END_TAG) {
			parser.require(XmlPullParser.START_TAG, null, null);
			String name = parser.getName();
			if (name.equals(timeHeader)){
				// nextTag skips whitespace-only text to reach the value start tag.
				parser.nextTag(); //clean white space;
				parser.require(XmlPullParser.START_TAG, null, valueHeader); 
				// Non-numeric text throws NumberFormatException, which readStep wraps as an End
				// Control error.
				currentStep.timeInStep = Long.parseLong(parser.nextText());
				boolean timeValid = true;
				parser.require(XmlPullParser.END_TAG, null, valueHeader);
				if(!timeValid){
					throw new Exception("Invalid Step: Must always have a maxtime in step"); 
				}
				//fix goto
				parser.nextTag(); parser.require(XmlPullParser.START_TAG, null, gotoHeader);
				currentStep.timeOutGoto = Integer.parseInt(parser.nextText());
				parser.require(XmlPullParser.END_TAG, null, gotoHeader);					
								
			}
			else if (name.equals(tachGreaterHeader)){
				parser.nextTag(); //clean white space;
				parser.require(XmlPullParser.START_TAG, null, valueHeader); 
				// The flag is set before the value is parsed, but a parse failure aborts the whole
				// step anyway.
				currentStep.tachGreaterThan = true;
				currentStep.tachGreaterThanValue = Integer.parseInt(parser
						.nextText());
				parser.require(XmlPullParser.END_TAG, null, valueHeader);
							
				//fix goto
				parser.nextTag(); parser.require(XmlPullParser.START_TAG, null, gotoHeader);
				currentStep.tachGreatergoto = Integer.parseInt(parser.nextText());
				parser.require(XmlPullParser.END_TAG, null, gotoHeader);	
								
			} else if (name.equals(tachLessHeader)) {
				parser.nextTag(); //clean white space;
				parser.require(XmlPullParser.START_TAG, null, valueHeader); 
				currentStep.tachLessThan = true;
				currentStep.tachLessThanValue = Integer.parseInt(parser
						.nextText());
				parser.require(XmlPullParser.END_TAG, null, valueHeader);
						
				//fix goto
				parser.nextTag(); parser.require(XmlPullParser.START_TAG, null, gotoHeader);
				currentStep.tachLessgoto = Integer.parseInt(parser.nextText());
				parser.require(XmlPullParser.END_TAG, null, gotoHeader);					
			} 
			// Moves from the goto end tag to the section's end tag, so any extra element after
			// goto fails. An unrecognised child passes only if it is empty; if it has content,
			// nextTag throws.
			parser.nextTag();parser.require(XmlPullParser.END_TAG, null, name);
		}
	}
	
	
	/**
	 * Each accControled must hold DESC, OUTPUT_NUM and state in exactly that order.
	 */
	void parseOutPutStates(KXmlParser parser) throws Exception {
		while (parser.nextTag() != XmlPullParser.END_TAG) {
			parser.require(XmlPullParser.START_TAG, null, null);
			String name = parser.getName();
			if (name.equals(controlHeader)){
				AccessoryControl control=new AccessoryControl();
				
				//add the description of the aState
				parser.nextTag();parser.require(XmlPullParser.START_TAG, null, DESCRIPTION_HEADER);
				control.description=parser.nextText();
				parser.require(XmlPullParser.END_TAG, null, DESCRIPTION_HEADER);
				
				//add the id
				parser.nextTag();parser.require(XmlPullParser.START_TAG, null, accNumHeader);
				control.id= Integer.parseInt(parser.nextText());
				parser.require(XmlPullParser.END_TAG, null, accNumHeader);
				
				//add the State
				parser.nextTag();parser.require(XmlPullParser.START_TAG, null, stateHeader);
				// Only the exact text "true" sets the output on; any other text gives false
				// without error, unlike the strict LOOP check in RecipeParser.
				control.state=(parser.nextText()).equals("true");
				parser.require(XmlPullParser.END_TAG, null, stateHeader);
				
				currentStep.outputStates.addElement(control);
			}
			// As in parseEndControl, an unrecognised empty child is skipped, while one with
			// content throws.
			parser.nextTag();
			parser.require(XmlPullParser.END_TAG, null, name);			
		}
	}
}
