/*
 * Holds one step of a recipe: its name and description, two optional tachometer thresholds each
 * with a goto target, a maximum time in step with a timeout goto, and a vector of AccessoryControl
 * outputs. toXML writes the element layout that RecipeStepParser reads back, using the tag
 * constants declared here. clone copies the scalar fields and clones each accessory into a new
 * vector.
 */
package cymevel.recipe;

import java.util.Enumeration;
import java.util.Vector;

import cymevel.Util;

public class RecipeStep  {
	
	/**
	 * Tag names are shared by toXML and RecipeStepParser. Renaming one changes both writer and
	 * reader, so XML saved with the old name no longer parses.
	 */
	public static final String recipeStepHeader="step"; 
	public static final String tachLessHeader="tachlessthan";
	public static final String tachGreaterHeader="tachgreaterthan";
	public static final String timeHeader="maxtime";
	public static final String gotoHeader="goto";
	public static final String valueHeader="value";
	public static final String endControlHeader="endcontrol";
	public static final String NAME_HEADER = "NAME";
	public static final String DESCRIPTION_HEADER="DESC";	
	public static final String outputStateHeader="outputState";
	public static final String accNumHeader="OUTPUT_NUM";	
	public static final String controlHeader="accControled";
	public static final String stateHeader="state";
	public static final String END_STEP_NAME="FINALSTEP";
	public static final String START_STEP_NAME="FIRSTSTEP";
	
	/**
	 * Default for all three goto fields.
	 */
	public static final int lastStep=-1;
	
	/**
	 * Name for this step
	 */
	public String name="No Step Name";
	public String description="No Description";
	
	/**
	 * While false, toXML omits the tachlessthan section. The parser sets it true when that section
	 * is present.
	 */
	public boolean tachLessThan=false;
	public int tachLessThanValue=1000;
	public int tachLessgoto=lastStep;
	
	public boolean tachGreaterThan=false;
	public int tachGreaterThanValue=1000;
	public int tachGreatergoto=lastStep;
	
	/**
	 * Written on every toXML call, since the maxtime section is always emitted.
	 */
	public long timeInStep=10;
	public int timeOutGoto=lastStep;
	
	/**
	 * Vector of accessory controllers.  These control all items present in this step
	 */
	public Vector outputStates=new Vector();	
	
	public RecipeStep(){
	}
	
	/**
	 * The three gotos are set explicitly to lastStep, the same values the defaults already give.
	 */
	public static final RecipeStep makeEndStep(){
		RecipeStep endStep=new RecipeStep();
		endStep.name=END_STEP_NAME; 
		endStep.description="This is always the Final Step in your RecipeStep Tree. You cannot add any step after the EndStep.";
		endStep.tachLessgoto=lastStep;
		endStep.tachGreatergoto=lastStep;
		endStep.timeOutGoto=lastStep;
		return endStep;
	}
	
	public static final RecipeStep makeStartStep(){
		RecipeStep startStep=new RecipeStep(); 
		startStep.name=START_STEP_NAME;
		startStep.description="This is always the first step in your RecipeStep Tree, you cannot add any step before the StartStep";
		startStep.tachLessgoto=lastStep;
		startStep.tachGreatergoto=lastStep;
		startStep.timeOutGoto=lastStep;
		return startStep;
	}
	
	public void addOutput(AccessoryControl theOutputState){
		outputStates.addElement(theOutputState);
	}
	
	public RecipeStep(String name, String description){
		this.name=name;
		this.description=description;	
	}
	
	/**
	 * Builds the copy through the no-argument constructor rather than super.clone. The output
	 * vector is new and holds each accessory's own clone(), so editing the copy's outputs leaves
	 * the original's vector unchanged.
	 */
	public Object clone(){
		RecipeStep test=new RecipeStep(); 
		test.name=name; 
		test.description=description; 
		
		test.tachLessThan=tachLessThan;
		test.tachLessThanValue=tachLessThanValue;
		test.tachLessgoto=tachLessgoto;
		
		test.tachGreaterThan=tachGreaterThan;
		test.tachGreaterThanValue=tachGreaterThanValue;
		test.tachGreatergoto=tachGreatergoto;
		
		test.timeInStep=timeInStep; 
		test.timeOutGoto=timeOutGoto;
		
		test.outputStates=new Vector();
		for (Enumeration e=outputStates.elements();e.hasMoreElements();){
			AccessoryControl theAccessory=(AccessoryControl)e.nextElement();
			test.outputStates.addElement(theAccessory.clone());
		}
		
		return test;		
	}
	
	/**
	 * Covers name, description, time and outputs only; the tachometer settings and gotos are left
	 * out.
	 */
	public String toString(){
		StringBuffer theString=new StringBuffer();
		theString.append("\nname of step is: "+name);
		theString.append("\ndescription of step is: "+description);
		theString.append("\ntime in step is: "+timeInStep);
		theString.append("\nThis step controls "+outputStates.size()+" accessory switches below:");
		for (Enumeration e=outputStates.elements();e.hasMoreElements();){
			theString.append("\n");
			AccessoryControl theAccessory=(AccessoryControl)e.nextElement();
			theString.append(theAccessory.toString());
		}
		return theString.toString();
	}
	
	/**
	 * Layout is step containing NAME, DESC, endcontrol and outputState. A step with only time 10
	 * and goto -1 yields an endcontrol holding just
	 * "<maxtime><value>10</value>\n<goto>-1</goto>\n</maxtime>\n".
	 */
	public String toXML(){
		StringBuffer xmlString=new StringBuffer();	
		xmlString.append("<"+recipeStepHeader+">");
		
		// Only name and description pass through Util.escapeXml; the numeric fields are written as
		// plain digits.
		xmlString.append("<"+NAME_HEADER+">"+Util.escapeXml(name)+"</"+NAME_HEADER+">\n");
		xmlString.append("<"+DESCRIPTION_HEADER+">"+Util.escapeXml(description)+"</"+DESCRIPTION_HEADER+">\n");

		xmlString.append("<"+endControlHeader+">");
		
		// The tachometer sections are written only when enabled; the reader accepts the endcontrol
		// children in any order.
		if(tachLessThan){
			xmlString.append("<"+tachLessHeader+">");
			{
				xmlString.append("<"+valueHeader+">"+tachLessThanValue+"</"+valueHeader+">\n");
				xmlString.append("<"+gotoHeader+">"+tachLessgoto+"</"+gotoHeader+">\n");
			}
			xmlString.append("</"+tachLessHeader+">\n");
		}
		
		if(tachGreaterThan){
			xmlString.append("<"+tachGreaterHeader+">");
			{
				xmlString.append("<"+valueHeader+">"+tachGreaterThanValue+"</"+valueHeader+">\n");
				xmlString.append("<"+gotoHeader+">"+tachGreatergoto+"</"+gotoHeader+">\n");
			}
			xmlString.append("</"+tachGreaterHeader+">\n");			
		}
		
		xmlString.append("<"+timeHeader+">");
		{
			xmlString.append("<"+valueHeader+">"+timeInStep+"</"+valueHeader+">\n");
			xmlString.append("<"+gotoHeader+">"+timeOutGoto+"</"+gotoHeader+">\n");
		}
		xmlString.append("</"+timeHeader+">\n");
		
		xmlString.append("</"+endControlHeader+">\n");
		
		xmlString.append("<"+outputStateHeader+">");
		{
			Enumeration switchStates=outputStates.elements();
			while(switchStates.hasMoreElements()){
				AccessoryControl aState=(AccessoryControl)switchStates.nextElement();
				// Null entries in the vector are skipped, not written as empty elements.
				if(aState!=null){
					xmlString.append(aState.toXML());
				}
			}
		}
		xmlString.append("</"+outputStateHeader+">\n");	

		xmlString.append("</"+recipeStepHeader+">");
		return xmlString.toString();
	}
	

}
