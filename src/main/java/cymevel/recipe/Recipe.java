/*
 * Models a recipe as a name, a description, loop flags, an end type, and two ordered lists of
 * RecipeStep objects: start steps and end steps. The no-argument constructor seeds each list with
 * a start step and an end step from RecipeStep. getBlankRecipe empties both lists, and clone
 * relies on this so that copied steps are not added after the defaults. toXML writes the scalar
 * fields and then each step's own XML inside start-step and end-step wrappers.
 */
package cymevel.recipe;

import java.util.Enumeration;
import java.util.Vector;

import cymevel.Util;

public class Recipe {
	
	/*
	 * The xml tags
	 */
	public static final String NAME_HEADER = "NAME";
	public static final String DESCRIPTION_HEADER = "DESC";
	/**
	 * END_TYPE_RELEASE and END_TYPE_CLICK are the two end-type values defined here; endType starts
	 * as END_TYPE_RELEASE.
	 */
	public static final String END_TYPE_HEADER = "BType";
	public static final String END_TYPE_RELEASE = "Brelease";
	public static final String END_TYPE_CLICK = "Bclicked";
	public static final String LOOP_HEADER = "LOOP";
	public static final String START_STEP_HEADER = "StartSteps";
	public static final String END_STEP_HEADER = "EndSteps";
	
	public static final String RECIPE_HEADER = "recipe";
	
	//Property
	public String name = "no name";
	//Property
	public String description = "blank description";
	//Property
	public Vector endSteps = new Vector();
	//Property
	public boolean loop = false;
	//Property
	public boolean loopStartSteps = false;
	//Property
	public boolean loopEndSteps = false;
	//Property
	public Vector startSteps = new Vector();
	//Property
	public String endType = END_TYPE_RELEASE;
	
	public String toString() {
		// 22 is only the initial capacity; StringBuffer grows as text is appended.
		StringBuffer data = new StringBuffer(22);
		data.append("Recipe Name is: " + name + "\n");
		data.append("Recipe description is: " + description + "\n");
		data.append("Recipe Loop parameter is: " + loop + "\n");
		data.append("Recipe EndType is: " + endType + "\n");
		data.append("Number of StartSteps " + startSteps.size() + "\n");
		data.append("Number of EndSteps: " + endSteps.size() + "\n");
		return data.toString();
	}
	
	/**
	 * Deep-copies both step lists by cloning each RecipeStep in order. Starting from
	 * getBlankRecipe rather than new Recipe keeps the default steps out, so a recipe with 3 start
	 * steps clones to exactly 3, not 5.
	 */
	public Object clone() {
		Recipe test = Recipe.getBlankRecipe();
		test.name = name;
		test.description = description;
		test.loop = loop;
		test.loopStartSteps = loopStartSteps;
		test.loopEndSteps = loopEndSteps;
		test.endType = endType;
		
		Enumeration elements = startSteps.elements();
		while(elements.hasMoreElements()) {
			RecipeStep theStep = (RecipeStep)elements.nextElement();
			test.startSteps.addElement(theStep.clone());
		}
		
		Enumeration elements2 = endSteps.elements();
		
		while(elements2.hasMoreElements()) {
			RecipeStep theStep = (RecipeStep)elements2.nextElement();
			test.endSteps.addElement(theStep.clone());
		}
		
		return test;
	}


	
	/**
	 * Each list gets makeStartStep first and makeEndStep second, so a new recipe has 2 start steps
	 * and 2 end steps in that order.
	 */
	public Recipe(){
		endSteps.addElement(RecipeStep.makeStartStep());
		endSteps.addElement(RecipeStep.makeEndStep());
		startSteps.addElement(RecipeStep.makeStartStep());
		startSteps.addElement(RecipeStep.makeEndStep());
	}
	
	public static final Recipe getBlankRecipe() {
		Recipe blankRecipe = new Recipe();
		blankRecipe.startSteps.removeAllElements();
		blankRecipe.endSteps.removeAllElements();
		return blankRecipe;
	}
	
	/**
	 * 
	 * @return String - the name of the recipe
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name - the string name of this recipe
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * @param description - a string describing this recipe
	 */
	public void setDescription(String description) {
                this.description = description;
    }
    
    /**
	 * @return String - the description of this recipe
	 */
	public String getDescription() {
        return description;
    }
    
	
	/**
	 * Stores the given Vector itself, not a copy, so later changes by the caller show up in this
	 * recipe; the getters likewise return the live Vectors.
	 */
	public void setEndSteps(Vector endSteps) {
		this.endSteps = endSteps;
	}
	public Vector getEndSteps() {
		return endSteps;
	}
	public void setLoop(boolean loop) {
		this.loop = loop;
	}
	public boolean isLoop() {
		return loop;
	}
	public void setStartSteps(Vector startSteps) {
		this.startSteps = startSteps;
	}
	public Vector getStartSteps() {
		return startSteps;
	}
	
	/**
	 * Name and description pass through Util.escapeXml, while endType is written as it stands.
	 * loop becomes the literal text true or false.
	 */
	public String toXML() {
		StringBuffer xmlString = new StringBuffer();
		xmlString.append("<" + RECIPE_HEADER + "><" + NAME_HEADER + ">"
				+ Util.escapeXml(name) + "</" + NAME_HEADER + ">\n");
		xmlString.append("<" + DESCRIPTION_HEADER + ">" + Util.escapeXml(description) + "</"
				+ DESCRIPTION_HEADER + ">\n");
		String loopState = "false";
		
		if (loop) {
			loopState = "true";
		}
		
		xmlString.append("<" + LOOP_HEADER + ">" + loopState + "</"
				+ LOOP_HEADER + ">\n");
		xmlString.append("<" + END_TYPE_HEADER + ">" + endType + "</"
				+ END_TYPE_HEADER + ">\n");

		xmlString.append("<" + START_STEP_HEADER + ">");
		Enumeration stepElements = startSteps.elements();
		while (stepElements.hasMoreElements()) {
			RecipeStep aStep = (RecipeStep) stepElements.nextElement();
			// Null entries in either step list are skipped, so the remaining steps are still
			// written in order.
			if (aStep != null) {
				xmlString.append(aStep.toXML());
			}
		}

		xmlString.append("</" + START_STEP_HEADER + ">\n");
		xmlString.append("<" + END_STEP_HEADER + ">");

		stepElements = endSteps.elements();
		while (stepElements.hasMoreElements()) {
			RecipeStep aStep = (RecipeStep) stepElements.nextElement();
			if (aStep != null) {
				xmlString.append(aStep.toXML());
			}
		}

		xmlString.append("</" + END_STEP_HEADER + ">\n");

		xmlString.append("</" + RECIPE_HEADER + ">");

		return xmlString.toString();
	}


}//end of class
