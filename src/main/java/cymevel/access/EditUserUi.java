/*
 * Form for viewing and changing one User: three text fields and an enable checkbox are filled from
 * that User when built, and Save copies their trimmed values back into the same object before
 * returning to the screen that opened it. When that screen is the user list, it is refreshed so
 * its row reflects the edit.
 */
package cymevel.access;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import cymevel.Connect2Car;

public class EditUserUi extends Form implements CommandListener {

    User localUser;
    TextField fNameField;
    TextField lNameField;
    TextField uidField;
    ChoiceGroup isEnabledChoice;
    final Command SAVE_COMMAND = new Command("SAVE", Command.OK, 1);
    final Command CANCEL_COMMAND = new Command("CANCEL", Command.CANCEL, 2);
    Displayable previous;

    public EditUserUi(User user, Displayable previous) {
        // The title is built from uniqueId and first name at construction and is not updated after
        // a save.
        super(user.uniqueId + ". " + user.firstName + " details");
        this.localUser = user;
        this.previous = previous;
        try {
            NDSInit();
        } catch (Exception ex) {
            // A failure while building the items is only printed, which can leave the form partly
            // built.
            System.out.println("PROBLEM LOADING EDIT USER UI " + ex.getMessage());
        }
    }

    public void NDSInit() throws Exception {
        fNameField = new TextField("FIRSTNAME", "", 50, TextField.ANY);
        lNameField = new TextField("LASTNAME", "", 50, TextField.ANY);
        uidField = new TextField("ACCESS ID", "", 20, TextField.NUMERIC);

        // setString throws IllegalArgumentException when text exceeds a field's size or breaks its
        // constraint, such as letters in the numeric ID field; the catch then skips the remaining
        // fields, which stay empty.
        try {
            fNameField.setString(localUser.firstName);
            lNameField.setString(localUser.lastName);
            uidField.setString(localUser.userID);
        } catch (Exception ex) {
        }

        this.append(fNameField);
        this.append(lNameField);
        this.append(uidField);

        String[] option_1 = {"Enable Access?"};
        // A MULTIPLE group with one entry acts as a single checkbox, with index 0 carrying
        // isEnabled.
        isEnabledChoice = new ChoiceGroup("User Access", ChoiceGroup.MULTIPLE, option_1, null);
        isEnabledChoice.setSelectedIndex(0, localUser.isEnabled);
        this.append(isEnabledChoice);

        this.addCommand(SAVE_COMMAND);
        this.addCommand(CANCEL_COMMAND);
        this.setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command.equals(SAVE_COMMAND)) {

            // Only the record whose uniqueId is 1 may take the reserved admin last name; the entry
            // is trimmed and uppercased first, so a padded lower-case form is rejected too, and
            // nothing is saved.
            if (localUser.uniqueId != 1
                    && lNameField.getString().trim().toUpperCase().equals(User.ADMIN_LNAME)) {
                Alert alert = new Alert("INVALID ENTRY", "ADMINISTRATOR is a SYSTEM reserved user LastName ", null, AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                Connect2Car.setDisplay(alert);
                return;
            }

            try {
                doSave();
            } catch (Exception ex) {
                Alert alert = new Alert("Problem in Form", ex.getMessage(), null, AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                Connect2Car.setDisplay(alert);
                return;
            }
            // Refreshing rebuilds the list rows from User.users so the edited names and mark
            // appear.
            if (previous instanceof AccessPrefsUi) {
                ((AccessPrefsUi) previous).refresh();
            }
            Connect2Car.setDisplay(previous);
        } else if (command.equals(CANCEL_COMMAND)) {
            Connect2Car.setDisplay(previous);
        }
    }

    /**
     * Writes straight into the User given to the constructor, so no separate copy has to be merged
     * back.
     */
    public void doSave() throws Exception {
        localUser.firstName = fNameField.getString().trim();
        localUser.lastName = lNameField.getString().trim();
        localUser.userID = uidField.getString().trim();
        localUser.isEnabled = isEnabledChoice.isSelected(0);

    }
}
