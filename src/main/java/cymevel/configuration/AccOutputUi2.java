/*
 * Form that edits one Switch's label, its off-on-disconnect flag and its timeout, and writes the
 * edits back to the Switch only when Back is pressed. The timeout is held in two fields: seconds
 * up to 255, plus whole minutes on top, where 255 minutes means no timeout. The form converts
 * between that pair and the single seconds value the user sees. onDisplay builds the fields that
 * commandAction later reads, so it must run first.
 */
package cymevel.configuration;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import cymevel.Connect2Car;
import cymevel.HelpScreen;
import cymevel.LogScreen;
import cymevel.Switch;
import cymevel.pattern.menu.MDisplayable;
import cymevel.pattern.menu.MenuElement;
import cymevel.pattern.menu.MenuList;

public class AccOutputUi2 extends Form  implements MDisplayable,CommandListener
{
    protected MenuElement parent=null;
    protected MenuList  previous=null; 
    public final Command BACK_COMMAND=new Command("Back",Command.BACK,0);
    protected Switch theSwitch;
    private final Command helpCmd=new Command("HELP",Command.SCREEN,3);
    final private static String helpFile="outputs_config.txt";
    private ChoiceGroup safteyChoice;
    TextField accTextField;
    TextField secTextField;
    public void NDSInit()throws Exception
    {
    	try{
    		// The TextField constructor rejects initial text longer than its 25-character maximum.
    		// The catch keeps the first 24 characters of the stored name and tries again.
    		accTextField=new TextField("",theSwitch.name,25,TextField.ANY);		
    	}
    	catch(Exception ex)
    	{
    		LogScreen.log(LogScreen.TYPE_WARNING,"cause "+"Accoutput label is too large for text field limits");
    		LogScreen.log(LogScreen.TYPE_WARNING,"The name of the label has to be truncated to max size of 25 characters");
    		theSwitch.name=theSwitch.name.substring(0,24);
    		accTextField=new TextField("",theSwitch.name,25,TextField.ANY);
    		
    	}
    	
        StringItem nLabel=new StringItem("", "Switch Output Name/Label:", Item.PLAIN);
        nLabel.setLayout(Item.LAYOUT_2);
        nLabel.setLayout(Item.LAYOUT_CENTER);
        this.append(nLabel);
        this.append(accTextField);
    	
        
		int width = this.getWidth();		
		this.append(new Spacer(width,5));
		String[] optionStrings =new String[]{"Off on Disconnect","Enable TimeOut"};
		safteyChoice= new ChoiceGroup("SWITCH SAFTEY",ChoiceGroup.MULTIPLE,optionStrings,null);
		this.append(safteyChoice);
		safteyChoice.setSelectedIndex(0, this.theSwitch.disableOnDisconnect);
		// 255 minutes marks the timeout as disabled
		safteyChoice.setSelectedIndex(1, this.theSwitch.timeOutMins!=255);
		
		
		width = this.getWidth();		
		this.append(new Spacer(width,5));
		StringItem timeOutLabel=new StringItem("", "TIMEOUT(secs) Max=15495sec", Item.PLAIN);
		this.append(timeOutLabel);
		// Total seconds are timeOutSecs plus timeOutMins*60; for example, 30 minutes and 255
		// seconds show as 2055.
		int timeOut=0;
		timeOut+=theSwitch.timeOutSecs;
		timeOut+=(theSwitch.timeOutMins*60);
		// 15495 is 254 minutes plus 255 seconds, the largest time that avoids the disabled marker,
		// so a disabled timeout shows that maximum.
		if(theSwitch.timeOutMins==255)
		{
			timeOut=15495;
		}
		this.append(secTextField=new TextField("",String.valueOf(timeOut),5,TextField.NUMERIC));
    }
   
    
    public AccOutputUi2(MenuList previous,MenuElement parent,Switch currentSwitch)
    {
        super("Label for ACC "+String.valueOf(currentSwitch.id));
        this.previous=previous;
        this.parent=parent;
        this.theSwitch=currentSwitch;
    }
    
    public void onDisplay(MenuElement e)
    {
        this.addCommand(BACK_COMMAND);
        this.addCommand(helpCmd);
        this.setCommandListener(this);   
        try
        {
            NDSInit();
        }
        catch(Exception ex)
        {
            LogScreen.log(LogScreen.TYPE_ERROR,"Exception when making AccOutputUi2");
            
        }
    }
    public void commandAction(Command command, Displayable displayable) 
    {
        if(command.equals(this.BACK_COMMAND))
        {
        	int secs=0;int mins=0;int time=0;
        	try
        	{
        		
        		// A non-numeric or empty field throws here; the catch below reports it and leaves
        		// the Switch unchanged.
        		time=Integer.parseInt(secTextField.getString().trim());
        		if(time>15495)
        		{
        			Alert alert=new Alert("Invalid Time!","Time out in secs cannot be greater than 15495",
        					null,AlertType.ERROR);
        			Connect2Car.mDisplay.setCurrent(alert);
        			return;
        		}
        		else if(time<=255)
        		secs=time;	
        		else
        		{
        			// Above 255 the seconds field is filled and the rest becomes whole minutes,
        			// dropping any remainder. For example, 1000 gives 255 seconds and
        			// (1000-255)/60 = 12 minutes, which reads back as 975.
        			secs=0xFF;
        			mins=(time-255)/60;
        			if(mins>=255)
        			{
        				mins=0xFF;
        			}
        		}
        		theSwitch.timeOutMins=mins;
        		theSwitch.timeOutSecs=secs;
        		// The name and the safety flags are stored only after the time has parsed and
        		// passed the range check.
        		theSwitch.name=accTextField.getString().trim();
        		
        		if(safteyChoice.isSelected(0))
        			theSwitch.disableOnDisconnect=true;
        		else
        			theSwitch.disableOnDisconnect=false;
        		
        		// An unchecked timeout box replaces the entered minutes with the 255 marker. A
        		// checked box never leaves 255 stored, so the timeout stays active.
        		if(!safteyChoice.isSelected(1))
        		{
        			theSwitch.timeOutMins=255;
        		}
        		else if(theSwitch.timeOutMins==255)
        		{
        			theSwitch.timeOutMins=0;
        		}
        	}
        	catch(Exception ex)
        	{
        		LogScreen.log(LogScreen.TYPE_DEBUG,"Timeout mins/secs problem "+ex.getMessage());
        		Connect2Car.mDisplay.setCurrent(new Alert("Invalid Time!","Enter the time out in secs",
        				null,AlertType.ERROR));
        		return;
        	}
            // Goes back to the previous menu only when both that menu and its parent element were
            // supplied.
            if(previous!=null && parent!=null)
            	if(previous instanceof MenuList)
            previous.showMenu(parent);
        }
        if(command.equals(helpCmd))
        {
            HelpScreen thisHelp=new HelpScreen();
            thisHelp.showHelpScreen(this,helpFile);
        }
    }
}
