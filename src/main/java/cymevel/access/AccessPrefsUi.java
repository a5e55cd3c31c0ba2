/*
 * Lists each user in User.users as a numbered row with an enabled mark and last and first name,
 * and routes the screen's commands to viewing logs, editing, adding or deleting users, and the
 * access settings form. Rows are rebuilt in vector order, so a row's selected index is used
 * directly as the User.users index. Edit and add hand a User to EditUserUi, which calls refresh on
 * this list after a save. Back writes the preferences and returns to the menu that opened this
 * screen.
 */
package cymevel.access;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import cymevel.Connect2Car;
import cymevel.LogScreen;
import cymevel.WaitingThread;
import cymevel.pattern.menu.MDisplayable;
import cymevel.pattern.menu.MenuElement;
import cymevel.pattern.menu.MenuList;

public class AccessPrefsUi extends List implements MDisplayable, CommandListener {

    private WaitingThread waitingThread;

    private boolean firstTime = true;
    private static final String helpFile = "changeConfiguration.txt";

    /**
     * parent and previous are the menu element and menu that opened this screen; Back returns
     * there only when both are set.
     */
    protected MenuElement parent = null;
    protected MenuList previous = null;
    public final Command BACK_COMMAND = new Command("Back", Command.BACK, 0);
    final Command CMD_VIEW_LOGS = new Command("VIEW LOG", Command.SCREEN, 4);
    final Command CMD_EDIT_USER = new Command("EDIT USER", Command.SCREEN, 1);
    final Command CMD_ADD_USER = new Command("ADD USER", Command.SCREEN, 2);
    final Command CMD_DEL_USER = new Command("DELETE USER", Command.SCREEN, 3);
    final Command CMD_UPLOAD_LIST = new Command("UPLOAD LOGS", Command.SCREEN, 5);
    final Command CMD_DOWNLOAD_LIST = new Command("DOWNLOAD USERS", Command.SCREEN, 6);
    final Command CMD_SETTINGS = new Command("ACCESS SETTINGS", Command.SCREEN, 7);

    public AccessPrefsUi(MenuList previous, MenuElement parent) {
        super("[x] ACTIVE USERS", List.IMPLICIT);

        this.previous = previous;
        this.parent = parent;

        this.addCommand(BACK_COMMAND);
        this.addCommand(CMD_VIEW_LOGS);
        this.addCommand(CMD_EDIT_USER);
        this.addCommand(CMD_ADD_USER);
        this.addCommand(CMD_DEL_USER);
        this.addCommand(CMD_UPLOAD_LIST);
        this.addCommand(CMD_DOWNLOAD_LIST);
        this.addCommand(CMD_SETTINGS);
        this.setCommandListener(this);
    }

    public void onDisplay(MenuElement e) {
        // Rows are cleared first so repeated displays do not stack duplicate entries; an exception
        // from NDSInit is dropped, leaving any rows added before it.
        this.deleteAll();
        try {
            NDSInit();
        } catch (Exception ex) {
        }

        this.setTitle(e.text);
    }

    public void refresh() {
        this.deleteAll();
        try {
            NDSInit();
        } catch (Exception ex) {
        }
    }

    public void NDSInit() throws Exception {
        // Row text is the position plus one, an enabled mark, then lastName and firstName, e.g. an
        // enabled user at index 0 with lastName Lee and firstName Ann shows as "1. [x] Lee Ann".
        for (int i = 0; i < User.users.size(); i++) {
            User mUser = (User) User.users.elementAt(i);
            this.append("" + (i + 1) + ". "
                    + ((mUser.isEnabled) ? "[x] " : "[ ] ")
                    + mUser.lastName + " " + mUser.firstName, null);
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command.equals(this.BACK_COMMAND)) {
            // The wait screen is created on the first Back and reused on later ones.
            if (waitingThread == null) {
                waitingThread = new WaitingThread(this);
            }
            // savePrefs runs between showWait and doneWaiting, so the wait screen covers the whole
            // write.
            waitingThread.showWait("SAVING SETTINGS");
            Connect2Car.userPrefs.savePrefs();
            waitingThread.doneWaiting();
            if (previous != null && parent != null
                    && previous instanceof MenuList) {
                previous.showMenu(parent);
                Connect2Car.setDisplay(previous);
            }
        } else if (command.equals(CMD_VIEW_LOGS)) {
            LogScreen.viewLog(this);
        } else if (command.equals(CMD_EDIT_USER)
                || command.equals(List.SELECT_COMMAND)) {
            int userSelection = this.getSelectedIndex();
            if (userSelection != -1) {
                EditUserUi editUser = new EditUserUi((User) User.users.elementAt(userSelection), this);
                Connect2Car.setDisplay(editUser);
            }

        } else if (command.equals(CMD_ADD_USER)) {
            // A blank User is appended before the editor opens, and only when some row is
            // selected; with an empty list getSelectedIndex gives -1 and nothing happens.
            int userSelection = this.getSelectedIndex();
            if (userSelection != -1) {
                User temp = new User();
                User.users.addElement(temp);
                EditUserUi editUser = new EditUserUi(temp, this);
                Connect2Car.setDisplay(editUser);
            }
        } else if (command.equals(CMD_DEL_USER)) {
            int userSelection = this.getSelectedIndex();
            if (userSelection != -1) {
                // Index 0 is held as the admin user and is never removed here; the alert stays
                // until dismissed.
                if (userSelection == 0) {
                    Alert alert = new Alert("ADMIN USER", " You cannot delete the ADMIN user ", null, AlertType.ERROR);
                    alert.setTimeout(Alert.FOREVER);
                    Connect2Car.setDisplay(alert);
                    return;
                }
                // Removing shifts later users down one place, so the rows are rebuilt to keep
                // numbers and indices aligned.
                User.users.removeElementAt(userSelection);
                refresh();
            }
        } else if (command.equals(CMD_DOWNLOAD_LIST)) {
            Alert alert = new Alert("NOT AVAILABLE!!", "This is a restricted feature", null, AlertType.INFO);
            alert.setTimeout(Alert.FOREVER);
            Connect2Car.setDisplay(alert);
        } else if (command.equals(CMD_UPLOAD_LIST)) {
            Alert alert = new Alert("NOT AVAILABLE!!", "This is a restricted feature", null, AlertType.INFO);
            alert.setTimeout(Alert.FOREVER);
            Connect2Car.setDisplay(alert);
        } else if (command.equals(CMD_SETTINGS)) {
            // The settings form builds its items in onDisplay, so that call comes before it is
            // shown.
            PasswordSettingsUi settingsUi = new PasswordSettingsUi(this);
            settingsUi.onDisplay(new MenuElement("Access Settings"));
            Connect2Car.setDisplay(settingsUi);
        }


    }
}
