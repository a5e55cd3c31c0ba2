/*
 * Form that edits the access-related fields of Connect2Car.userPrefs: password protection, login
 * timeout in seconds, audio, vibration and auto ignition. Items are created from the current
 * preferences on the first onDisplay only. Save copies every item back, converts the timeout to
 * milliseconds and stores the preferences before returning to the previous screen. Cancel returns
 * without writing anything.
 */
package cymevel.access;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import cymevel.Connect2Car;
import cymevel.HelpScreen;
import cymevel.LogScreen;
import cymevel.pattern.menu.MDisplayable;
import cymevel.pattern.menu.MenuElement;

public class PasswordSettingsUi extends Form implements MDisplayable, CommandListener {

    private boolean firstTime = true;
    public static final String NO_SAVED_CAR = "No Saved Cars";
    
    // -- COMMANDS --//
    private static final Command CMD_HELP = new Command("HELP", Command.SCREEN, 2);
    private static final Command SELECT_CMD = new Command("SELECT", Command.ITEM, 0);
    private static final Command noSave_cmd = new Command("Cancel", Command.CANCEL,
            1);
    private final Command save_cmd = new Command("Save", Command.SCREEN, 0);
    ChoiceGroup choiceAutoConnect;
    ChoiceGroup choiceAutoDisConnect;
    ChoiceGroup choiceAudio;
    ChoiceGroup choiceVibration;
    ChoiceGroup choicePassWord;
    
    TextField intervalTextField;
    /**
     * previous is the screen that both Save and Cancel return to.
     */
    Displayable previous;

    public PasswordSettingsUi(Displayable previous) {
        super("Password Settings");
        firstTime = true;
        this.previous = previous;
    }

    public void onDisplay(MenuElement e) {
        this.setTitle(e.text);
        showOption();
    }

    private void showOption() {

        // The guard keeps repeated onDisplay calls from appending a second set of items; it also
        // means later calls do not reload the widgets from userPrefs, so any unsaved edits stay in
        // them.
        if (firstTime) {

            String[] passString = {"SOFTWARE ACCESS"};
            choicePassWord = new ChoiceGroup("PASSWORD PROTECTED", ChoiceGroup.MULTIPLE, passString, null);
            this.append(choicePassWord);
            choicePassWord.setSelectedIndex(0, Connect2Car.userPrefs.isPasswordProtected);
            
            // passwordTimeOut is held in milliseconds and shown in whole seconds, e.g. 30000 shows
            // as "30", and 1500 truncates to "1".
            String interval = String.valueOf(Connect2Car.userPrefs.passwordTimeOut/1000);

            intervalTextField = new TextField(
                    "LOGIN TIMEOUT(secs)", interval, 10,
                    TextField.NUMERIC);
            this.append(intervalTextField);
            
            String[] option1 = {"Audio"};
            choiceAudio = new ChoiceGroup("Enable Audio", ChoiceGroup.MULTIPLE, option1, null);
            this.append(choiceAudio);
            choiceAudio.setSelectedIndex(0, Connect2Car.userPrefs.enableAudio);
            String[] option2 = {"Vibration"};
            choiceVibration = new ChoiceGroup("Enable Vibration", ChoiceGroup.MULTIPLE, option2, null);
            this.append(choiceVibration);
            choiceVibration.setSelectedIndex(0, Connect2Car.userPrefs.enableVibration);
            String[] optionStrings = {"IGNITION CONTROL"};
            choiceAutoConnect = new ChoiceGroup("ENABLE AUTO IGNITION", ChoiceGroup.MULTIPLE, optionStrings, null);
            this.append(choiceAutoConnect);
            choiceAutoConnect.setSelectedIndex(0, Connect2Car.userPrefs.autoConnect);

            this.addCommand(noSave_cmd);
            this.addCommand(save_cmd);
             this.addCommand(CMD_HELP);
            this.setCommandListener(this);
            firstTime = false;
        }

    }

    public void commandAction(Command c, Displayable s) {
        
        // Commands are matched by identity, which works because each is a single instance added to
        // this form.
        if (c==this.CMD_HELP ){
           HelpScreen thisHelp = new HelpScreen();
            thisHelp.showHelpScreen(this, "cPrefsHelp1.txt");
        }

        if (c == noSave_cmd) {
            Connect2Car.mDisplay.setCurrent(previous);
        }

        if (c == save_cmd) {

            saveChanges();

            Connect2Car.mDisplay.setCurrent(previous);

        }
    }

    public void saveChanges() {
    
        Connect2Car.userPrefs.autoConnect = choiceAutoConnect
                .isSelected(0);
        Connect2Car.userPrefs.enableAudio = choiceAudio
                .isSelected(0);
        
         Connect2Car.userPrefs.enableVibration = choiceVibration
                .isSelected(0);
         
         try {  
              Connect2Car.userPrefs.isPasswordProtected = choicePassWord
                .isSelected(0);
         } 
         catch(Exception ex) {
             LogScreen.log(LogScreen.TYPE_DEBUG, ex.getMessage());   
         }
        
        try {
            // Seconds typed are stored as milliseconds, e.g. "45" becomes 45000; an empty or
            // non-numeric entry throws and is logged, and the old timeout is kept while the other
            // settings still save.
            int timeoutSecs = Integer.valueOf(intervalTextField.getString().trim());
            Connect2Car.userPrefs.passwordTimeOut= timeoutSecs*1000;
        } catch (Exception ex) {
           LogScreen.log(LogScreen.TYPE_DEBUG, "Invalid Number Format in passwordTimeOut");
           LogScreen.log(LogScreen.TYPE_DEBUG, ex.getMessage());
        }

        // savePrefs runs even when the timeout parse failed, so the other changes are still
        // stored.
        Connect2Car.userPrefs.savePrefs();
    }
}
