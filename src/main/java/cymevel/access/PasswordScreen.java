/*
 * Login gate for the app: a masked numeric text box takes a user ID, looks it up, records who is
 * signed in and whether that user is the administrator, then either opens the car connection or,
 * when already connected, moves on to the next screen. As the connection listener it reacts to
 * connect, failure and close events. It also runs a one-shot timer that brings this screen back
 * after passwordTimeOut milliseconds when password protection is on. currentUser and isAdmin are
 * static and shared with the timer task and the close handler, which both read the names of the
 * user set by a successful login.
 */
package cymevel.access;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

import cymevel.Connect2Car;
import cymevel.LogScreen;
import cymevel.MFCConnectionListener;
import cymevel.SearchUi2;

public class PasswordScreen extends TextBox implements CommandListener,
        MFCConnectionListener {

    public final Command EXIT_COMMAND = new Command("EXIT", Command.EXIT, 1);
    public final Command GO_COMMAND = new Command("GO", Command.OK, 0);
    /**
     * goBack is where an admin lands after login; the timer task replaces it with whatever was
     * showing when access timed out.
     */
    Displayable goBack;
    public Ticker ticker;
    /**
     * Counts unknown IDs entered; it is only incremented here.
     */
    int failCount = 0;
    static User currentUser = null;
    private Timer timerService;
    private TimerTask timerClient;
    public static boolean isAdmin = false;

    public PasswordScreen(Displayable goBack) {
        super("Enter User ID", "", 200, TextField.NUMERIC | TextField.PASSWORD);


        this.goBack = goBack;
        ticker = new Ticker("** New Update: All drivers should please submit time cards by 5:30pm on Friday **");
        this.setTicker(ticker);
        
        this.addCommand(GO_COMMAND);
        this.addCommand(EXIT_COMMAND);
        this.setCommandListener(this);
       
    }

    public void setGoBack(Displayable goBack) {
        this.goBack = goBack;
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command.equals(GO_COMMAND)) {
            String userId = this.getString().trim();
            // The box is cleared before the lookup so the entered ID does not stay on screen for
            // the next attempt.
            this.setString("");
            User temp = User.getUser(userId);
            if (temp == null) {
                Alert alert = new Alert("UNKNOWN USERID", "This USER ID does not exist in the system. Contact your administrator", null, AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                // The alert is shown over this screen, which comes back when the alert is
                // dismissed.
                Connect2Car.mDisplay.setCurrent(alert, this);
                failCount++;
                LogScreen.log(LogScreen.TYPE_ACCESS, "ACCESS DENIED FOR UNKNOWN USERID");
                return;
            }
            currentUser = temp;
            Connect2Car.isPasswordLoggedin = true;
            // Admin status comes from the uppercased last name equalling User.ADMIN_LNAME; both
            // branches unlock the app and differ only in isAdmin.
            if (temp.lastName.toUpperCase().equals(User.ADMIN_LNAME)) {
                isAdmin = true;
                Connect2Car.isPasswordLocked = false;
            } else {
                isAdmin = false;
                Connect2Car.isPasswordLocked = false;
            }
            System.out.println("IS ADMIN == " + isAdmin);
            // enableLog is switched on just around each log call and back off after it, a pattern
            // used throughout this class.
            LogScreen.enableLog = true;
            LogScreen.log(LogScreen.TYPE_ACCESS, "ACCESS GRANTED FOR: " + temp.firstName + " " + temp.lastName);
            LogScreen.enableLog = false;
            doConnectedRecipe();

        }
        if (command.equals(EXIT_COMMAND)) {
            Connect2Car.instance.quitApp();
        }

    }
    /**
     * Shared by all instances: the first connection attempt uses the saved main car, and later
     * ones reopen the last connection. It turns false only if openConnection returns without
     * throwing.
     */
    static boolean firstTime = true;

    public void doConnectedRecipe() {
        // When not yet connected, no screen change happens here; the countdown is started later by
        // connectionEstablished. Exceptions from opening are dropped, while Errors are logged as
        // fatal.
        if (!Connect2Car.mfcConnection.isConnected) {
            try {
                if (firstTime) {
                    Connect2Car.mfcConnection.openConnection(Connect2Car.userPrefs.mainCar);
                    firstTime = false;
                } else {
                    Connect2Car.mfcConnection.openLastConnection();
                }
            } catch (Exception ex) {
            } catch (Error ex) {
                LogScreen.enableLog = true;
                LogScreen.log(LogScreen.TYPE_FATAL, "OUT OF MEMORY EXCEPTION WHILE ATTEMPTING TO CONNECT2 MFC " + ex.getMessage());
                LogScreen.enableLog = false;
            }
        } else {
            //set autoconnect
            if (Connect2Car.userPrefs.autoConnect) {
                // Slot 15 of buttonControls is pressed when autoConnect is set; a failure is
                // logged and does not stop the screen change below.
                try {
                    // auto-ignition recipe button
                    Connect2Car.userPrefs.buttonControls[15].onPress();

                    LogScreen.enableLog = true;
                    LogScreen.log(LogScreen.TYPE_INFO, "AUTO CONNECT RECIPE EXECUTED");
                    LogScreen.enableLog = false;
                } catch (Exception ex) {
                    LogScreen.enableLog = true;
                    LogScreen.log(LogScreen.TYPE_INFO, " AUTOCONNECT RECIPE FAILED TO START: " + ex.getMessage());
                    LogScreen.enableLog = false;
                } catch (Error er) {
                    LogScreen.enableLog = true;
                    LogScreen.log(LogScreen.TYPE_FATAL, "OUT OF MEMORY EXCEPTION RUNNING RECIPE" + er.getMessage());
                    LogScreen.enableLog = false;
                }
            }

            // Once connected, non-admins go to the control screen and admins to goBack, and only
            // then does the countdown start.
            if (!isAdmin) {
                Connect2Car.setDisplay(Connect2Car.mainScreen.controlScreen);
            } else {
                Connect2Car.setDisplay(goBack);
            }
            activateTimeouts();
        }

    }

    public void notifyException(Exception ex) {
    }

    public void connectionEstablished() {
        LogScreen.enableLog = true;
        LogScreen.log(LogScreen.TYPE_INFO, "MFC CONNECTION ESTABLISHED ");
        LogScreen.enableLog = false;


        // A new connection starts the inactivity countdown from its full length.
        activateTimeouts();
    }

    public void connectionFailed(Exception ex) {
        LogScreen.enableLog = true;
        LogScreen.log(LogScreen.TYPE_INFO, "MFC CONNECTION FAILED: " + ex.getMessage());
        LogScreen.enableLog = false;

        // The countdown stops on failure, and the notice replaces the display only while this
        // screen is visible, so another screen is not interrupted.
        cancelTask();


        if (this.isShown()) {
            Connect2Car.setDisplay(SearchUi2.createNotificationScreen("NOTIFICATION", "CONNECTION TO MFC FAILED " + ex.getMessage()));
        }
    }

    public void statusUpdate(String message) {
    }

    public void deviceDiscovered(String deviceName) {
    }

    public void closedConnection() {
        // On close the user in currentUser is logged out; non-admins are locked again when
        // protection is on, and the password screen is brought up with the control screen as its
        // return target unless it already shows. Admins and unprotected setups stay unlocked.
        cancelTask();

       
        LogScreen.enableLog = true;
        LogScreen.log(LogScreen.TYPE_ACCESS, "USER LOG OUT: " + currentUser.firstName + " " + currentUser.lastName);
        LogScreen.enableLog = false;

        System.out.println("IS ADMIN == " + isAdmin);

        if (!isAdmin && Connect2Car.userPrefs.isPasswordProtected) {
            Connect2Car.isPasswordLocked = true;

            if (!this.isShown()) {
                Connect2Car.showPasswordScreen(Connect2Car.mainScreen.controlScreen);
            }
        } else {

            Connect2Car.isPasswordLocked = false;

        }

    }

    public void searchTerminated(String message) {
    }

    public void searchError() {
    }

    public void resetTimers() {
        // Restarts the countdown from its full length.
        activateTimeouts();
    }

    private void activateTimeouts() {
        // Any running task and timer are cancelled before new ones are made, so at most one
        // countdown is pending. Timer.schedule throws IllegalArgumentException for a negative
        // delay, which is logged and cleared.
        cancelTask();
        try {
            timerClient = new TimerClient(this);
            timerService = new Timer();
            timerService.schedule(timerClient, Connect2Car.userPrefs.passwordTimeOut);
        } catch (IllegalStateException e) {
            LogScreen.log(LogScreen.TYPE_DEBUG, e.getMessage());
            cancelTask();
        } catch (IllegalArgumentException e) {
            LogScreen.log(LogScreen.TYPE_DEBUG, e.getMessage());
            cancelTask();
        }
    }

    /**
     * Timer.cancel also ends that timer's background thread, so each replaced countdown releases
     * its thread.
     */
    private void cancelTask() {
        if (timerClient != null) {
            timerClient.cancel();
            timerClient = null;
        }
        if (timerService != null) {
            timerService.cancel();
            timerService = null;
        }
    }

    /**
     * One-shot task run on the Timer's thread once passwordTimeOut has elapsed.
     */
    static class TimerClient extends TimerTask {

        private final PasswordScreen passwordScreen;

        TimerClient(PasswordScreen passwordScreen) {
            this.passwordScreen = passwordScreen;
        }

        public final void run() {
            LogScreen.enableLog = true;
            LogScreen.log(LogScreen.TYPE_ACCESS, "ACCESS TIMED OUT FOR: " + currentUser.firstName + " " + currentUser.lastName);
            LogScreen.enableLog = false;

            // The time-out is logged either way, but only with protection on is the current screen
            // kept as goBack and the password screen shown.
            if (Connect2Car.userPrefs.isPasswordProtected) {
                passwordScreen.setGoBack(Connect2Car.currentDisplay);
                Connect2Car.setDisplay(passwordScreen);
            }


        }
    }
}
