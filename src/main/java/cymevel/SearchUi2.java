/*
 * Presents a selectable list of connection targets and opens the chosen one through
 * Connect2Car.mfcConnection. Row 0 is always simulation, row 1 is serial when the default config
 * enables it, and the rows after those hold Bluetooth device names that collect in the options
 * vector as deviceDiscovered callbacks arrive. blueToothOffset maps a selected row back to a
 * device index. The refresh button and the right soft key both clear the list and ask the
 * connection to search again. Connection and search callbacks reset the logo and raise a
 * notification screen when this screen is visible.
 */
package cymevel;

import com.torlalin.ui.OButtonGroup;
import com.torlalin.ui.OCommandAction;
import com.torlalin.ui.OCompositeScreen;
import com.torlalin.ui.OLabel;
import com.torlalin.ui.OPushButton;
import com.torlalin.ui.ORadioButton;
import com.torlalin.ui.OScrollList;
import com.torlalin.ui.OSoftKey;
import com.torlalin.ui.OTextScreen;
import com.torlalin.ui.OUILook;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

public class SearchUi2 extends OCompositeScreen implements
        MFCConnectionListener {
    /**
     * The list of possible devices we can connect to.
     */
    private OScrollList scrollList;

    /**
     * Becomes 2 in init when serial is configured, and is used both as the first device row in
     * getOptions and as the amount subtracted from a selected row.
     */
    private int blueToothOffset = 1; // 0 = simulation, 1 = first bluetooth
                                     // device
    public static ControlScreen controlScreen;

    /**
     * The list of devices to populate the scrolllist with.
     */
    private Vector options = new Vector(2);

    /**
     * A radiobutton.
     */
    private ORadioButton radioButton1 = new ORadioButton(
            "ALL BLUETOOTH DEVICES", OUILook.TEXT_FONT);

    /**
     * A radiobutton.
     */
    private ORadioButton radioButton2 = new ORadioButton(
            "MFC DEVICES ONLY (SLOW)", OUILook.TEXT_FONT);

    /**
     * Just a label to describe the buttons.
     */
    private OLabel label = new OLabel("SEARCH SETTINGS", OUILook.BOLD_MEDIUM);

    /**
     * Its width is set to the scroll list's width in init, so the label lines up with the list.
     */
    private OLabel resultsLabel = new OLabel("DEVICES IN RANGE",
            OUILook.BOLD_MEDIUM);

    /**
     * A group to contain the buttons.
     */
    private OButtonGroup buttonGroup = new OButtonGroup(label, 0x10);

    /**
     * Shares searchAction with the right soft key, so both refresh the same way.
     */
    private OPushButton refereshButton = new OPushButton(" REFRESH SEARCH ",
            OUILook.BOLD_MEDIUM, "REFRESH");

    /**
     * Displayable to go back to.
     */
    private Displayable previousDisplay;

    private OSoftKey backKey;

    /**
     * Labelled REFRESH and bound to searchAction; the name does not mean it moves forward.
     */
    private OSoftKey nextKey;

    public static SearchUi2 instance;

    /**
     * Static, so only one notification screen is held at a time; it is cleared when its OK key is
     * pressed.
     */
    static OTextScreen notificationScreen;

    /**
     * Create a SearchUi2 object.
     */
    public SearchUi2() {
        super("MFC CAR SEARCH", OUILook.BOLD_MEDIUM, 1);

        init();
    }

    /**
     * Create a SearchUi2 object.
     */
    public SearchUi2(Displayable prevScreen) {
        // this() runs init first; backAction reads previousDisplay only when pressed, so setting
        // it afterwards still works.
        this();
        previousDisplay = prevScreen;
    }

    /**
     * Common initialization method.
     */
    private void init() {
        nextKey = new OSoftKey("REFRESH");
        addSoftKey(nextKey, RIGHT_SOFT_KEY);
        backKey = new OSoftKey("BACK");
        addSoftKey(backKey, LEFT_SOFT_KEY);

        // Controls the width and height of the scroll list
        scrollList = new OScrollList(getWidth(), getBodyHeight(),
                OUILook.BOLD_LARGE, OUILook.PLAIN_LARGE);
        // if serial port present then shift the offset by one
        if (Connect2Car.userPrefs.defaultConfig.isSerial)
            blueToothOffset++;
        // Populate the list.
        scrollList.populate(getOptions(options));

        // Command action used to connect to the selected device.
        OCommandAction selectAction = new OCommandAction() {
            public void performAction() {
                int i = scrollList.getSelectedIndex();
                System.out.println("scroll list selected index is " + i);

                // Row 0 is always the simulation entry, whatever else is configured.
                if (i == 0) {
                    changeLogo(2);
                    Connect2Car.mfcConnection.openConnection("SIM",
                            MFCConnection.CONN_SIMULATION);
                } else if (Connect2Car.userPrefs.defaultConfig.isSerial && i==1) {
                changeLogo(2);
                    // Stays 0 if the SerialPort property is missing or not a number, because the
                    // parse below then throws and is only logged.
                    int portNumber = 0;
                    try {
                        portNumber = Integer.valueOf(Connect2Car.instance
                                .getAppProperty("SerialPort")).intValue();
                    } catch (Exception e) {
                        LogScreen
                                .log(
                                        LogScreen.TYPE_DEBUG,
                                        e.getMessage()+" :NO SERIAL PORT NUMBER DEFINED FOR DEVICE, WILL ATTEMPT PORT 0");
                    }
                   // the device's serial port, port 0 when none is defined
                    Connect2Car.mfcConnection.openConnection("comm:com" + portNumber + ";baudrate=9600;blocking=off;autocts=off;autorts=off",
                            MFCConnection.CONN_SERIAL);

                } else {
                    // Stops any running inquiry before connecting. Example: serial on, so offset
                    // 2, and row 3 selected gives Bluetooth device index 1.
                    Connect2Car.instance.mfcConnection.cancelSearch();
                    changeLogo(2);
                    // Skip the simulation (and serial) entries at the top of the list
                    Connect2Car.mfcConnection
                            .connectBluetoothSerialService(i - blueToothOffset);
                }
            }
        };

        OCommandAction backAction = new OCommandAction() {
            public void performAction() {
                // With no previous screen, as after the no-argument constructor, BACK does
                // nothing.
                if (previousDisplay != null)
                    Connect2Car.setDisplay(previousDisplay);
            }
        };

        OCommandAction searchAction = new OCommandAction() {
            public void performAction() {
               
                LogScreen.log(LogScreen.TYPE_DEBUG, " INITIATING SEARCHING OF DEVICES ");
                if (Connect2Car.userPrefs.defaultConfig.isBluetooth)
                    changeLogo(1);
                // The list is only emptied if no inquiry is already running, so a refresh pressed
                // mid-search keeps the names found so far.
                eraseDeviceList();
                Connect2Car.instance.mfcConnection.refreshDevices();
            }
        };

        resultsLabel.setWidth(scrollList.getListWidth());

        add(refereshButton, 0, 1, 1);
        add(resultsLabel, 0, 2, 1); // resultsLabel
        add(scrollList, 0, 3, 1); // scroll

        scrollList.selectKey.setAction(selectAction);
        backKey.setAction(backAction);
        nextKey.setAction(searchAction);
        refereshButton.setAction(searchAction);

        // Registers this screen with the connection, which is what drives the callbacks below.
        Connect2Car.mfcConnection.addListener(this);
    }

    /**
     * Only the options vector is emptied; the scroll list keeps showing its old rows until the
     * next populate.
     */
    public void eraseDeviceList() {
        if (!MFCConnection.inquiryStarted) {
            options.removeAllElements();
        }
    }

    /**
     * Get the list of strings to display based on values in a vector.
     */
    private String[] getOptions(Vector options) {
        // Example: serial on and three devices give an array of 5, with the devices in rows 2 to
        // 4.
        String[] options2 = new String[options.size() + blueToothOffset]; // allows
        // extra
        // for
        // sim/serial
        // mfc
        options2[0] = "SIMULATION MODE";
        if (Connect2Car.userPrefs.defaultConfig.isSerial)
            options2[1] = "SERIAL MFC";
        Enumeration e = options.elements();
        int i = blueToothOffset;
        while (e.hasMoreElements()) {
            String s = (String) e.nextElement();
            // A null device name still takes a row, so the row-to-index mapping stays aligned.
            if (s == null) {
                options2[i] = "NO DEVICE";
            } else {
                options2[i] = s;
            }
            i++;
        }
        return options2;
    }

    /**
     * Default OK screen to shutdown notification screen just so we don't put
     * duplicate screens in instances!!
     */
    public static OTextScreen createNotificationScreen(String title, String msg) {
        // The display is captured when the screen is built, so OK goes back to whatever was
        // current then.
        final Displayable previousDisplay = Connect2Car.currentDisplay;
        notificationScreen = new OTextScreen(title, OUILook.PLAIN_SMALL, msg,
                OUILook.PLAIN_SMALL);
        notificationScreen.setEditable(false);
        OSoftKey okSoftKey = new OSoftKey("OK");
        OCommandAction okAction = new OCommandAction() {
            public void performAction() {
                Connect2Car.setDisplay(previousDisplay);
                notificationScreen = null;
            }
        };
        okSoftKey.setAction(okAction);
        notificationScreen.addSoftKey(okSoftKey, FIRE_SOFT_KEY);
        return notificationScreen;

    }

    public void notifyException(Exception e) {
        LogScreen.log(LogScreen.TYPE_DEBUG,
        "BLUETOOTH NOTIFY EXCEPTION: " + e.getMessage());
        // Only shown if this screen is visible; otherwise the exception is just logged.
        if (isShown())
            Connect2Car.setDisplay(createNotificationScreen("NOTIFICATION",
                    "BLUETOOTH SYSTEM BUSY..." + e.getMessage()));
    }

    /*
     * Implementation of the MFCConnectionListener interface.
     */

    public void connectionEstablished() {
        changeLogo(0);
    }

    public void connectionFailed(Exception e) {
        changeLogo(0);
        LogScreen.log(LogScreen.TYPE_DEBUG,
        "CONNECTION TO MFC FAILED: " + e.getMessage());
        // As in notifyException, the popup appears only while this screen is on display.
        if (isShown())
               
                     Connect2Car.setDisplay(createNotificationScreen("NOTIFICATION",
                            "CONNECTION TO MFC FAILED: " + e.getMessage()));
        
        
    }

    /**
     * Status text is ignored by this screen.
     */
    public void statusUpdate(String statusString) {
    }

    /**
     * The list is rebuilt from the whole options vector on each discovery and then laid out again,
     * because the number of rows changes.
     */
    public void deviceDiscovered(String name) {
        // a search started from the other search screen cleared the devices
        if (options.size() >= MFCConnection.devices.size())
            options.removeAllElements();
        options.addElement(name);
        scrollList.populate(getOptions(options));
        this.reLayoutContainer();
    }

    public void closedConnection() {
    }

    public void searchTerminated(String s) {
        LogScreen.log(LogScreen.TYPE_DEBUG, "SEARCH FINISHED: " + s);
        changeLogo(0);
    }

    public void searchError() {
        LogScreen.log(LogScreen.TYPE_DEBUG, "SEARCH ERROR");
        changeLogo(0);
    }

}
