/*
 * Manages one shared link to a remote unit over Bluetooth, a serial port, or a simulated mode,
 * with all connection state held in static fields. A Bluetooth session runs in order: the
 * constructor gets the local device and discovery agent, searchDevices fills devices from the
 * known-device lists or a live inquiry, connectBluetoothSerialService looks up the Serial Port
 * service on one chosen device, and the inner Listener's serviceSearchCompleted opens the stream
 * and records the device in user preferences. Each step reports to registered
 * MFCConnectionListener objects through the fire methods. closeConnections closes the streams and
 * saves preferences.
 */
package cymevel;


import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class MFCConnection {
    
    public static final int CONN_BLUETOOTH = 2;
    public static final int CONN_SIMULATION= 0;
    public static final int CONN_SERIAL=1;
    public static final int CONN_SMS=2;
    public static final int CONN_HTTP=3;
    public static final String STRING_CONN_SERIAL="SERIAL_PORT";
    public static final String STRING_CONN_SIMULATION="SIMULATION";
    
    
    public static int connectionType =CONN_BLUETOOTH;//0=simul 1=serial 2=bluetooth
    
    /**
     * Remembered by openConnection(String,int) so openLastConnection can reopen the same target
     * with the same type.
     */
    private static String connectionURL="";
    public static MFCConnection instance=null;

    /**
     * Set together with in and con by openConnection for serial and Bluetooth links, and reset to
     * null by closeConnections.
     */
    public static DataOutputStream out=null;
    public static DataInputStream in=null;
    public static StreamConnection con=null;

    /**
     * Holds registered MFCConnectionListener objects; addListener rejects duplicates, so each
     * listener is notified once per event.
     */
    private static Vector listeners=new Vector();
    
    // BlueTooth stuff
    static LocalDevice device = null;
    static RemoteDevice currentDevice=null;
    public static DiscoveryAgent agent=null;
    public static Listener listener=null;
    
    
    /**
     * Filled with RemoteDevice entries in discovery order; connectBluetoothSerialService takes its
     * argument as an index into this Vector.
     */
    public static Vector devices = new Vector();
    /**
     * Only non-null classes are added, and devices replayed from the known-device lists pass null,
     * so an index here need not match the same index in devices.
     */
    public static Vector deviceClasses=new Vector();
    public static Vector services = new Vector();
    public static int selectedDevice =-1;
    /**
     * Guards searchDevices against a second inquiry or replay while one is still running; reset by
     * inquiryCompleted or at the end of the replay thread.
     */
    public static boolean inquiryStarted = false;
    /**
     * Once true, every later searchDevices call runs a live inquiry instead of replaying known
     * devices; no shown code sets it back to false.
     */
    static boolean serviceSearchFailed=false;
    
    public static boolean isConnected=false;
    /**
     * Transaction id from the latest searchServices call; serviceSearchCompleted ignores results
     * whose id differs.
     */
    private static int currentTransactionID=0;
    


    public static boolean ignoreBluetooth=false;
    

////////////////////////
// GPS variables
public static final int REMOTE_MFC_TYPE =0;
public static final int REMOTE_GPS1_TYPE =1;
public static final int REMOTE_GPS2_TYPE =2;
/**
 * Chooses what serviceSearchCompleted does with a found device: MFC makes it the main car, GPS1 or
 * GPS2 stores it as an external GPS and then resets this back to MFC.
 */
public static int remoteDeviceType=REMOTE_MFC_TYPE;

    
/**
 * Makes the local device discoverable with the general inquiry access code and keeps its
 * DiscoveryAgent for later searches; skipped entirely when ignoreBluetooth is set, in which case
 * agent stays null.
 */
public MFCConnection() throws Exception {
        instance=this;
        if(!ignoreBluetooth){
            device = LocalDevice.getLocalDevice();
            device.setDiscoverable(DiscoveryAgent.GIAC);

            agent = device.getDiscoveryAgent();

            String numBT=LocalDevice.getProperty("bluetooth.connected.devices.max");
            System.out.println("max number of bluetooth connections: "+numBT);
            // Logging is switched on only for this message and then left off, whatever its value
            // was before.
            LogScreen.enableLog=true;
            LogScreen.log(LogScreen.TYPE_INFO,"This device allows "+numBT+" bluetooth connections simultaneously");
            LogScreen.enableLog=false;
        }
        if(Connect2Car.userPrefs.defaultConfig.isSerial){
        }
    }


public void addListener(MFCConnectionListener cl){
    if (!listeners.contains(cl)){
        listeners.addElement(cl);
    }
}

public void removeListener(MFCConnectionListener cl){
    listeners.removeElement(cl);
}

void fireNotifyException(Exception ex){
    Enumeration elements=listeners.elements();
    MFCConnectionListener ml;
    while (elements.hasMoreElements()) {
        ml=(MFCConnectionListener)elements.nextElement();
        ml.notifyException(ex);
    }//END while
}//END

/**
 * isConnected is set before any listener runs, so listeners already see the link as open.
 */
void fireConnectionEstablished(){
    isConnected=true;
    Enumeration elements=listeners.elements();
    MFCConnectionListener ml;
    while (elements.hasMoreElements()) {
        ml=(MFCConnectionListener)elements.nextElement();
        ml.connectionEstablished();
    }//END while
}//END


void fireConnectionFailed(Exception ex){
    Enumeration elements=listeners.elements();
    MFCConnectionListener ml;
    while (elements.hasMoreElements()) {
        ml=(MFCConnectionListener)elements.nextElement();
        ml.connectionFailed(ex);
    }//END while
}//END

void fireStatusUpdate(String update){
    Enumeration elements=listeners.elements();
    MFCConnectionListener ml;
    while (elements.hasMoreElements()) {
        ml=(MFCConnectionListener)elements.nextElement();
        ml.statusUpdate(update);
    }//END while
}//END

void fireNotifyDeviceDiscovered(String name){
    Enumeration elements=listeners.elements();
    MFCConnectionListener ml;
    while (elements.hasMoreElements()) {
        ml=(MFCConnectionListener)elements.nextElement();
        ml.deviceDiscovered(name);
    }//END while
}//END


/**
 * Clears isConnected before notifying, so a listener that calls openConnection gets a real
 * reconnect rather than the already-connected shortcut.
 */
void fireClosedConnection(){
    isConnected=false;
    Enumeration elements=listeners.elements();
    MFCConnectionListener ml;
    while (elements.hasMoreElements()) {
        ml=(MFCConnectionListener)elements.nextElement();
        ml.closedConnection();
    }//END while
}//END

    void fireSearchTerminated(String reason){
        Enumeration elements=listeners.elements();
        MFCConnectionListener ml;
        while (elements.hasMoreElements()) {
            ml=(MFCConnectionListener)elements.nextElement();
            ml.searchTerminated(reason);
        }//END while
    }//END

    void fireSearchError(){
        Enumeration elements=listeners.elements();
        MFCConnectionListener ml;
        while (elements.hasMoreElements()) {
            ml=(MFCConnectionListener)elements.nextElement();
            ml.searchError();
        }//END while
    }//END

    /**
     * Receives JSR-82 discovery callbacks for both device inquiries and service searches; a new
     * instance is created per search.
     */
    class Listener implements DiscoveryListener {

        public void deviceDiscovered(RemoteDevice remoteDevice,
        DeviceClass deviceClass) {
            Util.printRemoteDevice(remoteDevice, deviceClass);
            devices.addElement(remoteDevice);
            if(deviceClass!=null)
                deviceClasses.addElement(deviceClass);

            // Stays as this placeholder if the name lookup throws; the device is still stored but
            // no deviceDiscovered notification is sent.
            String name="A DEVICE";
            try {
                // With false the stack may answer from its own known name instead of querying the
                // remote device again.
                name=remoteDevice.getFriendlyName(false);
                fireNotifyDeviceDiscovered(name);
            }
            catch (Exception e) {
                LogScreen.log(LogScreen.TYPE_DEBUG,"ERROR GETTING BT DEVICE NAME: "+e.getMessage());
            }
            LogScreen.log(LogScreen.TYPE_INFO,"Found BT device "+name);
        }

        public void inquiryCompleted(int discoveryType) {
            switch (discoveryType) {
                case DiscoveryListener.INQUIRY_COMPLETED: {
                    fireSearchTerminated("MFC SEARCH DONE");
                    break;
                }
                case DiscoveryListener.INQUIRY_TERMINATED: {
                    fireSearchTerminated("MFC SEARCH CANCELLED");
                    break;
                }

                case DiscoveryListener.INQUIRY_ERROR: {
                    fireSearchTerminated("MFC SEARCH ERROR");
                    break;
                }
            }//END switch
            // Cleared only after listeners are told, so a listener calling searchDevices from
            // searchTerminated still sees the flag set and returns without starting a search.
            inquiryStarted=false;
        }//END




    public void servicesDiscovered(int transId, ServiceRecord[] records) {
        //All services passed in the records array
        for (int i = 0; i < records.length; i++) {
            ServiceRecord record = records[i];
            // Records accumulate across callbacks of one search; connectBluetoothSerialService
            // empties the Vector before each new search.
            services.addElement(record);
        }
    }

    public void serviceSearchCompleted(int transId, int respCode) {
        //What to do when the service record search has finished
        if(transId!=currentTransactionID)return;  //wrong service call
        // Default text when respCode matches none of the five cases below.
        String responseCode="INVALID RESPONSE FROM DEVICE??";
        switch (respCode) {
            case DiscoveryListener.SERVICE_SEARCH_COMPLETED:
                //Certainly, a compatible Service has been found.
                responseCode="INQUIRED MFC";
                break;
            case DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE:
                //No available Service found. Target unreachable.
                responseCode="MFC NOT REACHABLE";
                break;
            case DiscoveryListener.SERVICE_SEARCH_ERROR:
                //An error occurred during the search process
                responseCode="INQUIRY ERROR";
                break;
            case DiscoveryListener.SERVICE_SEARCH_NO_RECORDS:
                //No available Service found. Target responding.
                responseCode="MFC NOT RESPONDING";
                break;
            case DiscoveryListener.SERVICE_SEARCH_TERMINATED:
                //The search has been voluntarily terminated.
                responseCode="INQUIRY TERMINATED";
                break;
        } //end case
        LogScreen.log(LogScreen.TYPE_DEBUG,"SS Completed R Code: "+responseCode+" | "+services.size()+" services discovered");

        /////////////////////////////////////////////////
        // Let's see what this thing has
        if(services.size()>0 &&respCode==SERVICE_SEARCH_COMPLETED){
            // Only the first record is used, even if the device offers several Serial Port
            // services.
            ServiceRecord r=(ServiceRecord)services.elementAt(0);
            // Asks for a URL without authentication or encryption and without requiring this
            // device to be master.
            String url=r.getConnectionURL(0, false);
            try{
                // For GPS1 or GPS2 types this call only shows the GPS screen and opens no stream,
                // but the device details are still saved below.
                openConnection(url, MFCConnection.CONN_BLUETOOTH);

                //connection conected
                // we need to get the device data...
                // i need its Address an friendly Name
                try{
                    // so lets do it!
                    String address=currentDevice.getBluetoothAddress();
                    // Fetched after the connection is open; if this throws, the exception reaches
                    // the inner catch and is reported as a failure to save, not as a failed
                    // connection.
                    String name=currentDevice.getFriendlyName(false);
                    CarConnection cc = new CarConnection(url, address,name);
                    if(remoteDeviceType==MFCConnection.REMOTE_MFC_TYPE){
                        Connect2Car.userPrefs.mainCar=cc;
                        Connect2Car.userPrefs.addConnectedCar(cc);
                    }else if(remoteDeviceType==MFCConnection.REMOTE_GPS1_TYPE){
                        LogScreen.enableLog=true;
                        LogScreen.log(LogScreen.TYPE_INFO, "EXT GPS 1 DEVICE SAVED:");
                        LogScreen.log(LogScreen.TYPE_INFO, "NAME : "+cc.btFriendlyName);
                        LogScreen.log(LogScreen.TYPE_INFO, "ADDRESS : "+cc.btAddress);
                        LogScreen.log(LogScreen.TYPE_INFO, "URL : "+cc.connectionURL);

                        Connect2Car.userPrefs.extGPSdevice1=cc;
                        try {
                            Connect2Car.userPrefs.savePrefs();
                        } catch (Exception ex) {
                            LogScreen.log(LogScreen.TYPE_ERROR, "Could not save preferences: " + ex.getMessage());
                        }
                        // Resetting here means the next service search is treated as an MFC
                        // connection again unless the caller sets the type first.
                        remoteDeviceType=MFCConnection.REMOTE_MFC_TYPE;
                        LogScreen.enableLog=false;
                    }else if(remoteDeviceType==MFCConnection.REMOTE_GPS2_TYPE){
                        Connect2Car.userPrefs.extGPSdevice2=cc;
                        remoteDeviceType=MFCConnection.REMOTE_MFC_TYPE;
                    }

                    
                }catch(Exception ex){
                    fireNotifyException(new Exception("Could not save Connected Car: "+ex.getMessage()));
                }

            }catch(Exception e){
                // Keeps the search outcome text in front of the open error, for example "INQUIRED
                // MFC | " followed by the error message.
                Exception failed=new Exception(responseCode + " | "+e.getMessage());
                fireConnectionFailed(failed);
            }
        }//END IF
        else{
            Exception e=new Exception(responseCode);
            fireConnectionFailed(e);
        }
} //end serviceSearchCompleted
}//END Listener

public void cancelSearch(){
    // Only a live inquiry can be cancelled; listener is also overwritten by
    // connectBluetoothSerialService, so after a service search this passes that listener instead.
    if(listener!=null)
        agent.cancelInquiry(listener);
}

public void cancelServiceSearch(int transId){
    agent.cancelServiceSearch(transId);
}

/**
 * Forces a fresh live inquiry and disables the known-device shortcut for every later search.
 */
public void refreshDevices(){
    serviceSearchFailed=true;
    searchDevices();
}

/**
 * Returns without any notification when Bluetooth is disabled in the default configuration or a
 * search is already running; otherwise it clears earlier results first.
 */
public void searchDevices(){
    if(!Connect2Car.userPrefs.defaultConfig.isBluetooth)return;
    if (inquiryStarted) return;
    devices.removeAllElements();
    deviceClasses.removeAllElements();

    if(serviceSearchFailed){
        if (!inquiryStarted) {
            try {
                // The listener is kept in the field so cancelSearch can stop this inquiry;
                // startInquiry's return value becomes the running flag.
                inquiryStarted=agent.startInquiry(DiscoveryAgent.GIAC, listener=new Listener());
            }
            catch (BluetoothStateException e) {
                fireNotifyException(e);
                fireSearchError();
            }
        }
    }

    else if(!inquiryStarted){
        // Set before the thread starts so a second call made meanwhile returns at the guard above.
        inquiryStarted=true;
        Thread t=new Thread(){
            public void run() {
                try{
                    // Pre-known devices come first; retrieveDevices returns null when a list is
                    // empty, so cached devices are the fallback.
                    RemoteDevice[] oldDevices = agent.retrieveDevices(DiscoveryAgent.PREKNOWN);
                    if(oldDevices==null){
                        oldDevices = agent.retrieveDevices(DiscoveryAgent.CACHED);
                    }
                    
                    if(oldDevices==null){
                        // With neither list available, the flag is cleared before the recursive
                        // call so it passes the inquiryStarted guard and starts a live inquiry
                        // instead.
                        serviceSearchFailed=true;
                        inquiryStarted=false;
                        searchDevices();
                        return; // the inquiry now runs and clears the flag when done
                    }else{
                        // Replays each known device through the normal discovery callback, with a
                        // null class, so listeners see them exactly like inquiry results.
                        Listener myListener=new Listener();
                        for(int i=0;i<oldDevices.length;i++){
                            myListener.deviceDiscovered(oldDevices[i], null);
                        }
                        myListener=null;
                    }
                }catch(Exception ex){
                    LogScreen.log(LogScreen.TYPE_DEBUG, "ILLEGAL ARGUMENT RETRIEVING DEVICES in retrieveDevices(DiscoveryAgent.PREKNOWN): " + ex.getMessage());
                }
                
                // Reached after a replay or a caught exception, but not on the return above, where
                // the started inquiry now owns the flag.
                inquiryStarted=false;
            }//END run
        }; //END thread
        t.start();
    }
}

public  void connectBluetoothSerialService(int selectedDevice ){
    services.removeAllElements();
    fireStatusUpdate("Connecting MFC");
    // An index outside devices makes elementAt throw an ArrayIndexOutOfBoundsException, which this
    // method does not catch.
    currentDevice=(RemoteDevice)devices.elementAt(selectedDevice);
    try {
        // 0x1101 = Serial Port Profile
        currentTransactionID=agent.searchServices(null, new UUID[]{new UUID(0x1101)}, currentDevice, listener=new Listener());
        fireStatusUpdate("Accessing device Services... ");
    }
    catch (BluetoothStateException ex) {
        fireNotifyException(ex);
    }
    
}

  public void openLastConnection(){
      openConnection(connectionURL, connectionType);
  }

  /**
   * Derives the link type from the saved car: a btAddress of SERIAL_PORT means serial, a URL of
   * SIMULATION means simulation, an empty URL fails at once, and anything else is treated as
   * Bluetooth.
   */
  public void openConnection(CarConnection theCar){
      if(theCar.btAddress.equals(STRING_CONN_SERIAL))
          connectionType=CONN_SERIAL;
      else if(theCar.connectionURL.equals(STRING_CONN_SIMULATION))
          connectionType=CONN_SIMULATION;
      else if(theCar.connectionURL.equals("")){
          fireConnectionFailed(new Exception("NO SAVED CAR TO CONNECT TO"));
          return;
      }
      else
          connectionType=CONN_BLUETOOTH;
      openConnection(theCar.connectionURL, connectionType);
  }//END 

  public void openConnection(String url, int type){
      //TODO this logic stuff needs to be reorganized
      if(remoteDeviceType==REMOTE_GPS1_TYPE||remoteDeviceType==REMOTE_GPS2_TYPE){
        Connect2Car.mainScreen.showGPSScreen();
        Connect2Car.mainScreen.changeLogo(0);
        return;
      }
      // While a link is open, callers get connectionEstablished again instead of a second
      // connection, and url and type are not stored.
      if(isConnected){
        System.out.println("REDIRECT TO ALREADY OPEN CONNECTION ");
        LogScreen.enableLog=true;
        LogScreen.log(LogScreen.TYPE_DEBUG, "SYSTEM REDIRECT TO OPEN CONNECTION");
        LogScreen.enableLog=false;
        fireConnectionEstablished(); //ir igual...
        return;
      }
      
      connectionURL=url;
      connectionType=type;
      
      // Simulation opens no stream; it sets the simulation flag and saves a placeholder car whose
      // URL is SIMULATION, so openConnection(CarConnection) picks simulation mode next time.
      if(type==CONN_SIMULATION){
          Connect2Car.simulated=true;

          try{
          String address="SIMULATION MFC";
          String name="SIMULATION MODE";
          CarConnection cc = new CarConnection(STRING_CONN_SIMULATION, address,name);
          Connect2Car.userPrefs.mainCar=cc;
          Connect2Car.userPrefs.addConnectedCar(cc);
          }catch(Exception ex){
                    fireNotifyException(new Exception("Could not save Connected SIMULATION MFC: "+ex.getMessage()));
          }
          fireConnectionEstablished();
      }else if(type==CONN_SERIAL){
        try{
            LogScreen.log(LogScreen.TYPE_DEBUG, "Attempting to Open Serial Port URL: " + url);
            con=(StreamConnection)Connector.open(url);
            out=con.openDataOutputStream();
            in=con.openDataInputStream(); //ready to receive bytes
            try{
                // so lets do it!
                String address=STRING_CONN_SERIAL;
                String name="SERIAL_MFC";
                CarConnection cc = new CarConnection(url, address,name);
                Connect2Car.userPrefs.mainCar=cc;
                Connect2Car.userPrefs.addConnectedCar(cc);
            }catch(Exception ex){
                        fireNotifyException(new Exception("Could not save Connected SERIAL Car: "+ex.getMessage()));
            }
            fireConnectionEstablished();
        }catch(Exception ex){
            fireConnectionFailed(ex);
        }
      }
      else if(type==CONN_BLUETOOTH){
          // Unlike the serial path, the car is not saved here; serviceSearchCompleted saves it
          // after this returns.
          if(remoteDeviceType==REMOTE_MFC_TYPE){
        try{
            LogScreen.log(LogScreen.TYPE_DEBUG, "Connecting to MFC Service...");
            con = (StreamConnection)Connector.open(url);
            out=con.openDataOutputStream();
            in=con.openDataInputStream(); //ready to receive bytes
            fireConnectionEstablished();
        }catch(Exception ex){
            fireConnectionFailed(ex);
        }
          }
      }

  }//END

  public void closeConnections(){
      // Any pending GPS selection is dropped so the next search and open behave as an MFC
      // connection.
      remoteDeviceType=REMOTE_MFC_TYPE;
      // Simulation keeps no streams, so it only notifies listeners and saves preferences.
      if(connectionType==CONN_SIMULATION){
        
        fireClosedConnection();
        try{
            Connect2Car.userPrefs.savePrefs();
        }catch(Exception ex){
            LogScreen.log(LogScreen.TYPE_ERROR, "Could not save preferences: " + ex.getMessage());
        }
        return;
      }
      try{
      // If one close throws, the remaining objects are not closed and keep their references, but
      // listeners are still told the link is closed.
      if (con != null) {con.close();con=null;}
      if (in != null) {in.close();in=null;}
      if (out != null) {out.close();out=null;}
        fireClosedConnection();
      }catch(Exception ex){
          LogScreen.log(LogScreen.TYPE_ERROR, "MFCconnection close connection BLUETOOTH: " + ex.getMessage());
        fireClosedConnection();
      }
        // Preferences are saved whether or not closing succeeded.
        try{
            Connect2Car.userPrefs.savePrefs();
        }catch(Exception ex){
            LogScreen.log(LogScreen.TYPE_ERROR, "Could not save preferences: " + ex.getMessage());
        }
  }

}
