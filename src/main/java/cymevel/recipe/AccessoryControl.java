/*
 * Holds one accessory output setting: a numbered output, an on/off state and a description. It can
 * copy itself, print itself as text, and write itself as an XML fragment whose tag names come from
 * constants in RecipeStep and Recipe.
 */
package cymevel.recipe;

import cymevel.Util;

public class AccessoryControl {
	public String description = "Blank Accessory";
	//true is on and false is off
	public boolean state=false;
	public int id=0;
	
		
	public AccessoryControl() {
	}
	
	public AccessoryControl(boolean state,int id) {
		this(state, id, "Blank Accessory");
	}
	
	public AccessoryControl(boolean state, int id, String description) {
		this.state = state;
		this.id = id;
		this.description = description;
	}
	
	public String toString() {
		StringBuffer theString = new StringBuffer();
		theString.append("\nThis accessory control MFC acc output " + id + " for " + description);
		theString.append("\nThe state will be " + state);
		
		return theString.toString();
	}
	
	/**
	 * Builds a plain AccessoryControl through the no-argument constructor and copies each of the
	 * three fields into it; the description String reference is shared.
	 */
	public Object clone() {
		AccessoryControl test = new AccessoryControl();
		test.description = description;
		test.state = state;
		test.id = id;
		return test;
	}
	
	/**
	 * The description goes through Util.escapeXml, but the id and state are written as raw text.
	 * For example, id 3 with state true gives an id element holding 3 and a state element holding
	 * the literal text true.
	 */
	public String toXML() {
		StringBuffer xmlString = new StringBuffer();
		xmlString.append("<" + RecipeStep.controlHeader + ">");
		xmlString.append("<" + Recipe.DESCRIPTION_HEADER + ">" + Util.escapeXml(description) + "</" + Recipe.DESCRIPTION_HEADER + ">\n");
		xmlString.append("<" + RecipeStep.accNumHeader + ">" + id + "</" + RecipeStep.accNumHeader + ">\n");
		
		String switchState = "false";
		if (state) {
			switchState = "true";
		}
		xmlString.append("<" + RecipeStep.stateHeader + ">" + switchState + "</" + RecipeStep.stateHeader + ">\n");
		xmlString.append("</" + RecipeStep.controlHeader + ">\n");
		
		return xmlString.toString();
	}
	
	
	
}
