/*
 * Builds an LCDUI form that edits one RecipeStep, chosen by its index in a shared step vector,
 * plus a nested text box that edits that step's description. The constructor fills the form from
 * the step. The Back command then calls doSave, which writes the widget states back into the same
 * RecipeStep object; on success it shows the recipe screen again and refreshes it. The last step
 * in the vector gets a reduced form: its name is read-only and the time, timeout and tach controls
 * are left out, so doSave stops after storing outputs. Step targets are kept 1-based in RecipeStep
 * and 0-based in the popups.
 */
package cymevel.configuration;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import cymevel.Connect2Car;
import cymevel.recipe.AccessoryControl;
import cymevel.recipe.RecipeStep;

/**
 * Form for the step at position; the step object is edited in place, so changes reach the vector
 * without replacing its element.
 */
public class editStepUi
extends Form
implements CommandListener
{
  /**
   * Limited to 50 characters; appended only for steps before the last, and doSave reads it only on
   * that same path.
   */
  TextField nameField = new TextField("TextField", "", 50, TextField.ANY);
  /**
   * This field and the tach fields and groups below stay null for the last step; doSave returns
   * before touching them in that case.
   */
  TextField maxTimeField;
  TextField tachGreaterField;
  TextField tachLessField;
  ChoiceGroup modeChoice = new ChoiceGroup("ChoiceGroup", Choice.MULTIPLE);
  ChoiceGroup    timeGotoGroup;
  /**
   * Both output groups list every switch in Connect2Car.realSwitches in order, so entry i stands
   * for switch id i + 1.
   */
  ChoiceGroup choiceAccOn;
  ChoiceGroup choiceAccOff;
  ChoiceGroup tachControlChoice;
  ChoiceGroup tachGreaterGoto;
  ChoiceGroup tachLessGoto;
  
  final Command BACK_COMMAND = new Command("Back", Command.BACK, 0);
  /**
   * Its previous field supplies the Display used to switch screens.
   */
  editRecipeUi recipeUi;
  int position;
  Vector stepsVector;
  RecipeStep currentStep;
  
  public editStepUi(Vector stepsVector, int position, editRecipeUi recipeUi)
  {
    super("");
    
    this.recipeUi = recipeUi;
    this.position = position;
    this.stepsVector = stepsVector;
    // Kept as a reference; all edits below and in doSave mutate this element directly.
    this.currentStep = ((RecipeStep)stepsVector.elementAt(position));
    try
    {
      // Any exception from NDSInit is dropped here, leaving the form with whatever items it
      // appended before the failure.
      NDSInit();
    }
    catch (Exception ex) {}
  }
  
  public void NDSInit()
    throws Exception
  {
    // Shows a 1-based step number, e.g. position 0 in a vector of 4 gives STEP: 1 of 4.
    setTitle("STEP: " + String.valueOf(this.position + 1) + " of " + String.valueOf(this.stepsVector.size()));
    
    this.nameField.setLabel("STEP NAME");
    this.nameField.setString(this.currentStep.name);
      if (this.position < this.stepsVector.size() - 1)
      {
        append(this.nameField);
      }
      else//LAST STEP..ITS NAME IS READ-ONLY
      {
        append(new StringItem("STEP NAME", this.currentStep.name, Item.PLAIN));
      }
    final	StringItem commentItem;
	final Command CMD_VIEW_DESCRIPTION;
	ItemCommandListener itemListener;
	commentItem = new StringItem("comments", "N/A", StringItem.HYPERLINK);
	commentItem.setLabel("Step Comments");
	commentItem.setText("view/edit comments about this step");
	//VIEW/EDIT THE COMMENTS IN A SEPARATE TEXTBOX
	CMD_VIEW_DESCRIPTION = new Command("View Description", Command.ITEM, 1);
    commentItem.setDefaultCommand(CMD_VIEW_DESCRIPTION);
	// Opens the description text box on the same Display, passing this form so the text box can
	// write to currentStep and come back here.
	itemListener = new ItemCommandListener(){
				public void commandAction(Command c, Item item){
		        	if (item == commentItem)
					{
			        	recipeUi.previous.display.setCurrent( new editDescriptionUi(editStepUi.this) );
					}
  					if (c == CMD_VIEW_DESCRIPTION)
					{
				    	recipeUi.previous.display.setCurrent( new editDescriptionUi(editStepUi.this) );					
					}
				}
			};
    commentItem.setItemCommandListener(itemListener);
    append(commentItem);
    
    if (this.position < this.stepsVector.size() - 1)
    {
      // NUMERIC limits input to digits, but an empty field still fails Long.parseLong in doSave.
      this.maxTimeField = new TextField("Max Time in Step(mS)", String.valueOf(this.currentStep.timeInStep), 10, TextField.NUMERIC);
      append(this.maxTimeField);
    }
    
      // Built for every step but appended only before the last; entries are numbered from 1 to
      // match the stored 1-based targets.
      this.timeGotoGroup = new ChoiceGroup("After Timeout Goto?", Choice.POPUP);
      int stepNo = 1;
      for (Enumeration steps = this.stepsVector.elements(); steps.hasMoreElements(); stepNo++)
      {
        RecipeStep step = (RecipeStep)steps.nextElement();
        
        this.timeGotoGroup.append(String.valueOf(stepNo) + ": " + step.name, null);
        this.timeGotoGroup.setFont(0, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
      }
      //-1 MEANS GOTO THE LAST STEP
      int selectIndex;
      // Stored targets are 1-based, so a timeOutGoto of 3 selects popup index 2; the lastStep
      // sentinel maps to index size - 1.
      if (this.currentStep.timeOutGoto == RecipeStep.lastStep) {
		  selectIndex = this.stepsVector.size()-1;
      }else{
      	selectIndex = this.currentStep.timeOutGoto - 1;
	  }
	  //OUT-OF-RANGE TARGETS FALL BACK TO THE LAST STEP
      if ((selectIndex == -1) || 
           (selectIndex >= this.stepsVector.size()) ||
           (selectIndex < 0)
         )
      {
        selectIndex = this.stepsVector.size()-1;
	  }
      this.timeGotoGroup.setSelectedIndex(selectIndex, true);
    if (this.position < this.stepsVector.size() - 1)
    {
      append(this.timeGotoGroup);
    }
    this.choiceAccOn = new ChoiceGroup("OUTPUTS ACTIVATED", Choice.MULTIPLE);
    for (int i = 0; i < Connect2Car.realSwitches.length; i++) {
      this.choiceAccOn.append(i + 1 + ". " + Connect2Car.realSwitches[i].name, null);
    }
    // Each AccessoryControl checks its switch at index id - 1 in the on group when state is true
    // and unchecks it when false, so each id must lie in 1..realSwitches.length.
    Enumeration outputs = this.currentStep.outputStates.elements();
    while (outputs.hasMoreElements())
    {
      AccessoryControl output = (AccessoryControl)outputs.nextElement();
      
      this.choiceAccOn.setSelectedIndex(output.id - 1, output.state);
    }
    append(this.choiceAccOn);
    Spacer spacer = new Spacer(getWidth(), 10);
    append(spacer);
    this.choiceAccOff = new ChoiceGroup("OUTPUTS DE-ACTIVATED", Choice.MULTIPLE);
    for (int i = 0; i < Connect2Car.realSwitches.length; i++) {
      this.choiceAccOff.append(i + 1 + ". " + Connect2Car.realSwitches[i].name, null);
    }
    // Same walk mirrored: a false state checks the switch in the off group, and a switch with no
    // entry stays unchecked in both groups.
    outputs = this.currentStep.outputStates.elements();
    while (outputs.hasMoreElements())
    {
      AccessoryControl output = (AccessoryControl)outputs.nextElement();
      
      this.choiceAccOff.setSelectedIndex(output.id - 1, !output.state);
    }
    append(this.choiceAccOff);
    append(new Spacer(getWidth(), 10));
    
    // Back and the listener are set before the early return so the last step's reduced form can
    // still be saved and left.
    addCommand(this.BACK_COMMAND);
    setCommandListener(this);
    // For the last step the form ends here and the tach fields stay null.
    if (this.position >= this.stepsVector.size() - 1) {
      return;
    }
    this.tachControlChoice = new ChoiceGroup("OTHER END CONTROLS", Choice.MULTIPLE);
    this.tachControlChoice.append("Tach Greater Value", null);
    this.tachControlChoice.append("Tach Less Than Value", null);
    
    // Index 0 mirrors tachGreaterThan and index 1 tachLessThan; doSave reads the same indices.
    this.tachControlChoice.setSelectedIndex(0, this.currentStep.tachGreaterThan);
    this.tachControlChoice.setSelectedIndex(1, this.currentStep.tachLessThan);
    append(this.tachControlChoice);
    
    this.tachGreaterField = new TextField("Tach Greater Than (RPM's)", String.valueOf(this.currentStep.tachGreaterThanValue), 10, TextField.NUMERIC);
    append(this.tachGreaterField);
    
    this.tachGreaterGoto = new ChoiceGroup("Then Goto Step?", Choice.POPUP);
    stepNo = 1;
    for (Enumeration steps = this.stepsVector.elements(); steps.hasMoreElements(); stepNo++)
    {
      RecipeStep step = (RecipeStep)steps.nextElement();
      
      this.tachGreaterGoto.append(String.valueOf(stepNo) + ": " + step.name, null);
      this.tachGreaterGoto.setFont(0, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
    }
    //-1 MEANS GOTO THE LAST STEP
    if (this.currentStep.tachGreatergoto == RecipeStep.lastStep) {
	  selectIndex = this.stepsVector.size()-1;
    }else{
    	selectIndex = this.currentStep.tachGreatergoto - 1;
	}
	//OUT-OF-RANGE TARGETS FALL BACK TO THE LAST STEP
    if ((selectIndex == -1) || 
        (selectIndex >= this.stepsVector.size()) ||
        (selectIndex < 0)
       )
    {
      selectIndex = this.stepsVector.size()-1;
    }
    this.tachGreaterGoto.setSelectedIndex(selectIndex, true);
    append(this.tachGreaterGoto);

    
    this.tachLessField = new TextField("Tach Less Than (RPM's)", String.valueOf(this.currentStep.tachLessThanValue), 10, TextField.NUMERIC);
    append(this.tachLessField);
    this.tachLessGoto = new ChoiceGroup("Then Goto Step?", Choice.POPUP);
    stepNo = 1;
    for (Enumeration steps = this.stepsVector.elements(); steps.hasMoreElements(); stepNo++)
    {
      RecipeStep step = (RecipeStep)steps.nextElement();
      
      this.tachLessGoto.append(String.valueOf(stepNo) + ": " + step.name, null);
      this.tachLessGoto.setFont(0, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
    }
    //-1 MEANS GOTO THE LAST STEP
    if (this.currentStep.tachLessgoto == RecipeStep.lastStep) {
	  selectIndex = this.stepsVector.size()-1;
    }else{
    	selectIndex = this.currentStep.tachLessgoto - 1;
	}
	//OUT-OF-RANGE TARGETS FALL BACK TO THE LAST STEP
    if ((selectIndex == -1) || 
        (selectIndex >= this.stepsVector.size()) ||
        (selectIndex < 0)
       )
    {
      selectIndex = this.stepsVector.size()-1;
    }
    this.tachLessGoto.setSelectedIndex(selectIndex, true);
    append(this.tachLessGoto);
  }
  
  public void commandAction(Command command, Displayable displayable)
  {
    // doSave runs first; if it throws, the alert stays until dismissed and then returns to this
    // form with its entries intact, and recipeUi is not refreshed.
    if (command.equals(this.BACK_COMMAND)) {
      try
      {
        doSave();
      }
      catch (Exception ex)
      {
        Alert alert = new Alert("Problem in Form", ex.getMessage(), null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        

        this.recipeUi.previous.getDisplay().setCurrent(alert, this);
        return;
      }
      // Only on a successful save is recipeUi shown and refreshed after the edits.
      this.recipeUi.previous.getDisplay().setCurrent(this.recipeUi);
      this.recipeUi.refresh();
    }
  }
  
  public void doSave()
    throws Exception
  {
    // Rebuilds outputStates from scratch with one entry per checked box, so a switch checked in
    // both groups yields two entries (true then false) and an unchecked one yields none; ids are i
    // + 1 to match the load loop.
    int n = Connect2Car.realSwitches.length;
    Vector newOutputStates = new Vector(n);
    for (int i = 0; i < n; i++)
    {
      AccessoryControl newControl;
      if (this.choiceAccOn.isSelected(i))
      {
        newControl = new AccessoryControl(true, i + 1, Connect2Car.realSwitches[i].name);
        
        newOutputStates.addElement(newControl);
      }
      if (this.choiceAccOff.isSelected(i))
      {
        newControl = new AccessoryControl(false, i + 1, Connect2Car.realSwitches[i].name);
        
        newOutputStates.addElement(newControl);
      }
    }
    //SO ANY ERRORS BELOW DON'T AFFECT THE CHANGED OUTPUTS
    this.currentStep.outputStates = newOutputStates;
    // Fields are written in order and each parse can throw, so earlier writes persist: a bad
    // MaxTime keeps the new outputs and name but skips the timeout target and tach settings.
    if (this.position >= this.stepsVector.size() - 1) {
      return;
    }
    

    // Blank or whitespace-only names become NO NAME.
    String name = this.nameField.getString().trim();
    if (name.equals("")) {
      name = "NO NAME";
    }
    this.currentStep.name = name;
    try
    {
      // Any parse failure, including an empty field, is replaced by a readable message that
      // commandAction shows in its alert.
      this.currentStep.timeInStep = Long.parseLong(this.maxTimeField.
      
        getString().trim());
    }
    catch (Exception ex)
    {
      throw new Exception("Invalid MaxTime, Pls Correct the MaxTime");
    }
    // Stored 1-based; a step loaded with the lastStep sentinel is written back as a plain number
    // equal to the vector size.
    this.currentStep.timeOutGoto = (this.timeGotoGroup.getSelectedIndex() + 1);
    if (this.tachControlChoice.isSelected(0))
    {
      this.currentStep.tachGreaterThan = true;
      // Parsed only when the check is on, and a bad number throws NumberFormatException whose
      // message reaches the alert; when off, the old value and target are left untouched.
      this.currentStep.tachGreaterThanValue = Integer.parseInt(this.tachGreaterField.getString().trim());
      this.currentStep.tachGreatergoto = (this.tachGreaterGoto.getSelectedIndex() + 1);
    }
    else
    {
      this.currentStep.tachGreaterThan = false;
    }
    if (this.tachControlChoice.isSelected(1))
    {
      this.currentStep.tachLessThan = true;
      this.currentStep.tachLessThanValue = Integer.parseInt(this.tachLessField.getString().trim());
      this.currentStep.tachLessgoto = (this.tachLessGoto.getSelectedIndex() + 1);
    }
    else
    {
      this.currentStep.tachLessThan = false;
    }
  }
  
  /**
   * Text box editing currentStep.description; it holds the step form both to write into and to
   * return to.
   */
  public static class editDescriptionUi
    extends TextBox
    implements CommandListener
  {
    public final Command BACK_COMMAND;
    private final editStepUi stepUi;
    
    public editDescriptionUi(editStepUi stepUi)
    {
      // Requests a capacity of 120 characters; the device may grant a different maximum, which
      // getMaxSize reports.
      super("Edit Description", "", 120, TextField.ANY);
      this.BACK_COMMAND = new Command("Back", Command.BACK, 0);
      this.stepUi = stepUi;
      try
      { 
          setString(this.stepUi.currentStep.description);
      } 
      catch (Exception ex)
      {//DESCRIPTION TOO LONG FOR THE TEXTBOX..TRUNCATE IT
          // setString throws when the text exceeds capacity, so the stored description is cut to
          // getMaxSize() - 1 characters and the step itself keeps the shortened text.
          this.stepUi.currentStep.description = this.stepUi.currentStep.description.substring(0,getMaxSize()-1);
          setString(this.stepUi.currentStep.description);
      }
      addCommand(this.BACK_COMMAND);
      setCommandListener(this);
    }
    
    public void commandAction(Command command, Displayable displayable)
    {
      if (command.equals(this.BACK_COMMAND))
      {
        // Blank input is saved as NO DESCRIPTION; the text is written only on Back, after which
        // the step form is shown again.
        String description = getString().trim();
        if (description.length() == 0) {
          description = "NO DESCRIPTION";
        }
        this.stepUi.currentStep.description = description;
        this.stepUi.recipeUi.previous.getDisplay().setCurrent(this.stepUi);
      }
    }
  }
  
}
