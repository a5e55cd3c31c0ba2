/*
 * Gathers vehicle status and position into static fields and renders them as an XML report, a hex
 * form of that report or debug text. Controller callbacks feed it: input changes count toward an
 * alarm, and tach readings set rpm and engine state. GPS records arrive through the external GPS
 * listener and have their coordinates converted to signed decimal strings. The constructor stores
 * the instance and starts a thread that registers it with the GPS reader. Each toXml call may
 * clear a released alarm, so one report changes what the next one shows.
 */
package cymevel.lbs;

import java.util.Calendar;

import cymevel.ControllerListener;
import cymevel.LogScreen;
import cymevel.UserPrefs;
import cymevel.lbs.externalgps.ExternalGPSListener;
import cymevel.lbs.externalgps.GPS;
import cymevel.lbs.externalgps.datatypes.Record;
import cymevel.recipe.AccessoryControl;
import cymevel.recipe.InputControl;
import cymevel.recipe.RecipeButton;

public class EventNotify implements ControllerListener, ExternalGPSListener
{
	/**
	 * Read once from UserPrefs when the class loads; toXml reads UserPrefs.lbs_Imei_Id directly
	 * rather than this copy.
	 */
	public static String imei = UserPrefs.lbs_Imei_Id;
    public static final String EVENT_ALARM = "ALARM";
    public static final String EVENT_ENGINE = "ENGINE";
    /**
     * Latched by inputChange once alarmRate reaches alarmTrigger, and cleared only inside toXml.
     */
    public static boolean alarmActive = false;
    /**
     * Set when the input goes false, to ask the next toXml call to clear alarmActive after it
     * builds its report.
     */
    public static boolean turnOffAlarm = false;
    public static boolean engineStarted = false;
    public static int signalStrength = 3;
    public static int batteryLevel = 3;
    public static int rpm = 0;
    /**
     * Counts input states that are true in a row; a false state resets it to zero.
     */
    static int alarmRate = 0;
    /**
     * With a value of 2, two true input changes in a row activate the alarm.
     */
    static int alarmTrigger = 2;    //samples before alarm
    StringBuffer eventLogBuffer = new StringBuffer();
    private final static long BREAK = 2000;
    //Notification Tag Constants
    final static String TAG_IMEI = "imei";
    final static String TAG_CARNOTIFY = "CARNOTIFY";
    final static String TAG_NAME = "NAME";
    final static String TAG_VALUE = "VALUE";
    final static String TAG_PRIORITY = "PRIORITY";
    final static String TAG_EVENT = "event";
    final static String TAG_TIME = "TIME";
    final static String TAG_BATTERY =  "BATTERY_STRENGTH";
    final static String TAG_SIGNAL =  "SIGNAL_STRENGTH";
    final static String TAG_RPM =  "ENGINE_RPM";
    /**
     * Set by the constructor and handed to the GPS reader as its listener in startGps; it stays
     * null until an instance is built.
     */
    static EventNotify instance;
    //GPS Tag Constants
    final static String TAG_GPS_EVENT = "GPS_EVENT";
    final static String TAG_GPS_TIME = "GPS_TIME";
    final static String TAG_GPS_NO_SATS = "SATS";
    final static String TAG_GPS_LAT = "GPS_LAT";
    final static String TAG_GPS_LONG = "GPS_LONG";
    final static String TAG_GPS_TOWER_LAT = "GPS_T_LAT";
    final static String TAG_GPS_TOWER_LONG = "GPS_T_LONG";
    final static String TAG_GPS_RESPONSE = "GPS_RESPONSE";
    final static String TAG_GPS_STATE = "GPS_STATE";
    final static String TAG_GPS_VEL = "GPS_VEL";
    final static String TAG_GPS_HEADING = "GPS_HEAD";
    final static String TAG_GPS_ALT = "GPS_ALT";
    final static String TAG_GPS_ASSIST = "GPS_ASSIST";
    
    
    /**
     * Wraps an integer value in the given xml tag
     * @param tag
     * @param data
     * @return
     */
    static String tagWrap (String tag, int data) {
        // Example: tagWrap("SATS", 4) becomes tagWrap("SATS", "4") and returns "<SATS>4</SATS>".
        return tagWrap (tag, String.valueOf (data) );
    }
    
    /**
     * Used to easy set the xml tags
     * @param tag
     * @param text
     * @return
     */
    static String tagWrap (String tag, String text) {
        // Builds the element by plain concatenation, so nested calls give flat strings such as
        // "<event><TIME>9:5:3</TIME></event>".
        return "<"+tag+">"+text+"</"+tag+">";
    }//
    
    /**
     * The instance is stored before startGps runs, because the GPS thread registers the static
     * instance as its listener.
     */
    public EventNotify() {
        instance = this;
        startGps();
    }
    
    //Implement event listener interface to catch the events
    public void outputChange (AccessoryControl control)
    {
    }
    
    /**
     * A true state adds one to the counter and cancels any pending release. A false state only
     * flags the release, so the alarm stays active until the next report. Example: true, true
     * gives alarmRate 2 and alarmActive true; a following false sets alarmRate 0 and turnOffAlarm
     * true while alarmActive stays true.
     */
    public void inputChange (InputControl control)
    {
        if ( control.state ) {
            alarmRate++;
            turnOffAlarm = false;
            if ( alarmRate >= alarmTrigger )
                alarmActive = true;
        } else {
            turnOffAlarm = true;
            alarmRate = 0;
        }
    }//
    
    /**
     * The threshold is 100 rpm: a value of 99 marks the engine off and a value of 100 marks it on,
     * and rpm always keeps the raw value.
     */
    public void tachChange ( int value )
    {
        rpm = value;
        if ( value >= 100 )
            engineStarted = true;
        else
            engineStarted = false;
    }//
    
    //stubs
    public void lostConnection (String reason) { }
    public void pingUpdate (int status) { }
    public void recipeStateChange ( RecipeButton pushed, int state ) { }
    
    // Define how the data is represented in the debug and status screen
    public String toString () {
        StringBuffer info = new StringBuffer(40);
        Calendar currentTime = Calendar.getInstance();
        // Time parts are not zero-padded, so 09:05:03 shows as "9:5:3".
        String timeNow = String.valueOf (currentTime.get( Calendar.HOUR_OF_DAY ));
        timeNow += ":"+String.valueOf (currentTime.get( Calendar.MINUTE ));
        timeNow += ":"+String.valueOf (currentTime.get( Calendar.SECOND ));
        info.append ("LATEST REPORT: "+ timeNow +"\n");
        info.append ("ALARM TRIGGER: "+ ( alarmActive? "ACTIVE":"INACTIVE")+" \n" );
        info.append ("ENGINE: "+ ( engineStarted? "ON":"OFF") +" | RPM: "+ rpm +" \n");
        info.append ("Cell Signal: "+ signalStrength + " | Batt: "+ batteryLevel +" \n" );
        return info.toString();
    }//
    
    public static void logEvent () {
        
    }//
    
    public static String getEventLog () {
        return toXml();
    }//
    
    /**
     * Builds one GPS_EVENT element whose time comes from gpsCalendar. That calendar holds the
     * receipt time of the last GPS record, or the class load time if none has arrived yet. Unlike
     * toXml, it adds no imei, replaces no spaces and adds no CARNOTIFY wrapper.
     */
    public static String gpsToXml () {
        StringBuffer info = new StringBuffer ( 485 );
        
        String timeNow = String.valueOf (gpsCalendar.get( Calendar.HOUR_OF_DAY ));
        timeNow += ":"+String.valueOf (gpsCalendar.get( Calendar.MINUTE ));
        timeNow += ":"+String.valueOf (gpsCalendar.get( Calendar.SECOND ));
        info.append ( tagWrap(TAG_GPS_EVENT,
                tagWrap( TAG_GPS_TIME, timeNow )+
                tagWrap( TAG_GPS_NO_SATS, numOfSatellites )+
                tagWrap( TAG_GPS_LAT, unit_Lat_Degrees )+
                tagWrap( TAG_GPS_LONG, unit_Long_Degrees )+
                tagWrap( TAG_GPS_TOWER_LAT, cell_unit_Lat_Degrees )+
                tagWrap( TAG_GPS_TOWER_LONG, cell_unit_Long_Degrees )+
                tagWrap( TAG_GPS_VEL, speed)+
                tagWrap( TAG_GPS_HEADING, travelDirection )+
                tagWrap( TAG_GPS_ALT, altitude)+
                tagWrap( TAG_GPS_ASSIST, String.valueOf (assistanceUsed) )+
                tagWrap( TAG_GPS_RESPONSE, postionResponse )+
                tagWrap( TAG_GPS_STATE, positionStateString )
                ) );
        
        return info.toString();
    }
    
    /**
     * This is the xml packet for general data
     * @return
     */
    public static String toXml () {
        // Builds a flat list of event elements, each holding a time, a name and a value. The imei
        // comes first, then the alarm, engine, signal, battery and rpm entries, then the GPS
        // entries, all inside one CARNOTIFY element.
        String timeNow = "";
        String data;
        Calendar myCal = Calendar.getInstance();
        timeNow = String.valueOf (myCal.get( Calendar.HOUR_OF_DAY ));
        timeNow += ":"+String.valueOf (myCal.get( Calendar.MINUTE ));
        timeNow += ":"+String.valueOf (myCal.get( Calendar.SECOND ));
        
        // The imei element sits at the top of the report, outside any event element.
        data = tagWrap(TAG_IMEI, UserPrefs.lbs_Imei_Id);
        
        data += tagWrap( TAG_EVENT,
                tagWrap( TAG_TIME, timeNow)+
                tagWrap( TAG_NAME, EVENT_ALARM )+
                tagWrap( TAG_VALUE, ( (alarmActive)? "ACTIVE" : "INACTIVE")));
        
        data += tagWrap( TAG_EVENT,
                tagWrap( TAG_TIME, timeNow)+
                tagWrap( TAG_NAME, EVENT_ENGINE )+
                tagWrap( TAG_VALUE, ((engineStarted)? "ONLINE" : "OFFLINE"))
                );
        data += tagWrap( TAG_EVENT,
                tagWrap( TAG_TIME, timeNow)+
                tagWrap( TAG_NAME, TAG_SIGNAL )+
                tagWrap( TAG_VALUE, String.valueOf (signalStrength)));
        data += tagWrap( TAG_EVENT,
                tagWrap( TAG_TIME, timeNow)+
                tagWrap( TAG_NAME, TAG_BATTERY )+
                tagWrap( TAG_VALUE, String.valueOf (batteryLevel)));
        data += tagWrap( TAG_EVENT,
                tagWrap( TAG_TIME, timeNow)+
                tagWrap( TAG_NAME, TAG_RPM )+
                tagWrap( TAG_VALUE, rpm)
                );
        // This adds a second ALARM event with the same value as the first one.
        data += tagWrap( TAG_EVENT,
                tagWrap( TAG_TIME, timeNow)+
                tagWrap( TAG_NAME, EVENT_ALARM )+
                tagWrap( TAG_VALUE, ( (alarmActive)? "ACTIVE" : "INACTIVE"))
                );
        
        //GPS DATA
        String gpsTime = String.valueOf (gpsCalendar.get( Calendar.HOUR_OF_DAY ));
        gpsTime += ":"+String.valueOf (gpsCalendar.get( Calendar.MINUTE ));
        gpsTime += ":"+String.valueOf (gpsCalendar.get( Calendar.SECOND ));
        // The satellite count carries the report time. The position, velocity, heading and
        // altitude entries below carry gpsTime, the receipt time of the last GPS record.
        data += tagWrap( TAG_EVENT,
                tagWrap( TAG_TIME, timeNow)+
                tagWrap( TAG_NAME, TAG_GPS_NO_SATS )+
                tagWrap( TAG_VALUE, numOfSatellites )
                );//
        
        data += tagWrap( TAG_EVENT,
                tagWrap( TAG_TIME, gpsTime)+
                tagWrap( TAG_NAME, TAG_GPS_LAT )+
                tagWrap( TAG_VALUE, unit_Lat_Degrees)
                );
        data += tagWrap( TAG_EVENT,
                tagWrap( TAG_TIME, gpsTime)+
                tagWrap( TAG_NAME, TAG_GPS_LONG )+
                tagWrap( TAG_VALUE, unit_Long_Degrees)
                );
        
        
        //Tower
        data += tagWrap( TAG_EVENT,
                tagWrap( TAG_TIME, timeNow)+
                tagWrap( TAG_NAME, TAG_GPS_TOWER_LAT )+
                tagWrap( TAG_VALUE, cell_unit_Lat_Degrees)
                );
        // The tower coordinates are copies of the GPS coordinates made in dataReceived, so they
        // match the GPS_LAT and GPS_LONG entries.
        data += tagWrap( TAG_EVENT,
                tagWrap( TAG_TIME, timeNow)+
                tagWrap( TAG_NAME, TAG_GPS_TOWER_LONG )+
                tagWrap( TAG_VALUE, cell_unit_Long_Degrees)
                );
        
        data += tagWrap( TAG_EVENT,
                tagWrap( TAG_TIME, gpsTime)+
                tagWrap ( TAG_NAME, TAG_GPS_VEL)+
                tagWrap( TAG_VALUE, speed)
                );
        data += tagWrap( TAG_EVENT,
                tagWrap( TAG_TIME, gpsTime)+
                tagWrap( TAG_NAME, TAG_GPS_HEADING )+
                tagWrap( TAG_VALUE, travelDirection)
                );
        
        data += tagWrap( TAG_EVENT,
                tagWrap( TAG_TIME, gpsTime)+
                tagWrap( TAG_NAME, TAG_GPS_ALT )+
                tagWrap( TAG_VALUE, altitude)
                );
        data += tagWrap( TAG_EVENT,
                tagWrap( TAG_TIME, timeNow)+
                tagWrap( TAG_NAME, TAG_GPS_ASSIST )+
                tagWrap( TAG_VALUE, String.valueOf (assistanceUsed))
                );
        data += tagWrap( TAG_EVENT,
                tagWrap( TAG_TIME, timeNow)+
                tagWrap( TAG_NAME, TAG_GPS_STATE )+
                tagWrap( TAG_VALUE, positionStateString )
                );
        data += tagWrap( TAG_EVENT,
                tagWrap( TAG_TIME, timeNow)+
                tagWrap( TAG_NAME, TAG_GPS_RESPONSE )+
                tagWrap( TAG_VALUE, postionResponse )
                );
        
        // Applied to the whole body before the outer wrapper is added; tag names contain no
        // spaces, so only values change, e.g. "GPS DATA ACTIVE" becomes "GPS_DATA_ACTIVE".
        data = data.replace( ' ', '_' );
        
        data = tagWrap( TAG_CARNOTIFY, data);
        
        //reset the alarms for another pass
        if ( turnOffAlarm ) {
            // Clearing runs after the report is built, so the first report after a release still
            // says ACTIVE and the one after it says INACTIVE.
            alarmActive = false;
            turnOffAlarm = false;
        }
        
        return data;
    }//
    
    public static String toHexCodedXml () {
        // Calls toXml again, so this also clears a released alarm; the report is turned into bytes
        // with the platform default charset before going to HexCodec.bytesToHex.
        return new String( HexCodec.bytesToHex( toXml().getBytes() ) );
    }//
    
    
    
    /**
     * Position-request strings; startGps chooses one of them for currentPositionType based on
     * signalStrength.
     */
    static String POS_CELL_TOWER = "delay=no";
    static String POS_ASSIST = "delay=low";
    static String POS_GPS = "delay=high";
    static final String POS_VELOCITY = ";fix=extended";
    
    static String currentPositionType = POS_ASSIST;
    
    public static boolean gpsActive = true;
    static String positionStateString = "GPS OFFLINE";
    static String postionResponse = "PENDING...";
    
    /**
     * These keep the "00.0000" default until a record parses; a failed parse leaves the previous
     * value in place.
     */
    static String unit_Lat_Degrees = "00.0000";
    static String unit_Long_Degrees = "00.0000";
    
    static String cell_unit_Lat_Degrees = "00.0000";
    static String cell_unit_Long_Degrees = "00.0000";
    
    static String speed = "0";
    static String travelDirection = "0";
    static String altitude = "0";
    static int numOfSatellites = 0;
    static boolean assistanceUsed = false;
    
    /**
     * Replaced by each GPS record, so it holds the time the record was handled, not the fix time
     * carried inside the record.
     */
    static Calendar gpsCalendar = Calendar.getInstance();
    static long repeatInterval = 2000;
    
    //GPS Debug
    static int fixFail = 0;
    static int goodFix = 0;
    static String gpsTime = "HH/MM/SS";
    
    static String gpsToString () {
        StringBuffer info = new StringBuffer ( 285 );
        
        info.append ( "GT: "+ gpsTime + " | FF: "+ fixFail +"\n" );
        info.append ( "GPS STATE: "+ positionStateString +" \n" );
        info.append ( "SATELLITES: "+ numOfSatellites + " | ASSIST: "+ assistanceUsed + " \n");
        info.append ( "LAT: "+ unit_Lat_Degrees +"\nLONG: "+ unit_Long_Degrees +" \n" );
        info.append ( "Tower LAT:"+ cell_unit_Lat_Degrees +"\nTower LONG:"+ cell_unit_Long_Degrees+"\n" );
        info.append ( "VEL: "+ speed + " | ALT: "+ altitude + " | HEAD: "+ travelDirection +"deg \n"  );
        info.append( "GRESPONSE: "+ postionResponse + " \n" );
        
        return info.toString();
    }//
    
    /**
     * fix the +-NSEW
     * @param data
     */
    static String adjustSigns (String data) {
        // Removes the character at index 1, cuts the text to 10 characters and maps the direction
        // letters to signs. Example: "N 45.1234567" loses its space to give "N45.1234567", is cut
        // to "N45.123456" and returns "+45.123456".
        StringBuffer temp = new StringBuffer ( data );
        if ( temp.length() > 1 )
            temp.deleteCharAt( 1 );
        if ( temp.length() > 10 )
            temp.setLength( 10 );
        String adjusted = new String ( temp );
        
        adjusted.trim();
        adjusted = adjusted.replace( 'N', '+' );
        adjusted = adjusted.replace( 'S', '-' );
        adjusted = adjusted.replace( 'W', '-' );
        adjusted = adjusted.replace( 'E', '+' );
        return adjusted;
    }//
    
    /**
     * Same as adjustSigns but keeps index 1; dataReceived puts the direction letter directly
     * before the number. Example: "S" plus "33.8688" gives "S33.8688" and returns "-33.8688".
     */
    static String adjustSigns2 (String data) {
        StringBuffer temp = new StringBuffer ( data );
        if ( temp.length() > 10 )
            temp.setLength( 10 );
        String adjusted = new String ( temp );
        
        adjusted.trim();
        adjusted = adjusted.replace( 'N', '+' );
        adjusted = adjusted.replace( 'S', '-' );
        adjusted = adjusted.replace( 'W', '-' );
        adjusted = adjusted.replace( 'E', '+' );
        return adjusted;
    }//
    
    /**
     * Parses one GPS record into the shared static fields. Coordinates are expected as ddmm.mmmm
     * for latitude and dddmm.mmmm for longitude. A float parse error only skips that coordinate.
     * Any other exception skips every field after the point where it was thrown.
     */
    public void dataReceived (Record record) {
        try {
            positionStateString = "GPS DATA ACTIVE";
            postionResponse = "W="+ record.warning +" Q="+ record.quality +" MV="+ record.magneticVariation;
            gpsTime = record.dateTimeOfFix;

            
            /*LatLon values are parsed out and converted back to valid floating points */
            //LATTITUDE Converts to decimal values
            String lat = record.lattitude;
            String lon = record.longitude;

            // degrees, whole minutes and fractional minutes
            String deg = lat.substring( 0, 2 );
            // Index 4, the decimal point, is skipped; a latitude shorter than 9 characters throws
            // outside the inner try, so the outer catch reports INVALID RECORD.
            String mm = lat.substring( 2, 4 );
            String mmmm = lat.substring( 5, 9 );
            try {
                // Degrees plus total minutes over 60. Example: "4807.0380" gives 48 + (7 + .0380)
                // / 60, about 48.1173, and with direction N the stored value is "+48.1173".
                float ans = Float.parseFloat( deg ) +
                        ( ( ( Float.parseFloat( mm ) + Float.parseFloat( "." + mmmm ) ) / Float.parseFloat( "60") ) );
                unit_Lat_Degrees = adjustSigns2 ( record.lattitudeDirection + String.valueOf ( ans ) );
            } catch( Exception ex ) {
                // Logging is switched on just for this message and then switched off, so it ends
                // disabled whatever its earlier state was.
                LogScreen.enableLog = true;
                LogScreen.log( LogScreen.TYPE_DEBUG, "exception in lat floating "+ ex.getMessage() );
                LogScreen.enableLog = false;
            }
            
            // Longitude has three degree digits. Example: "01131.0000" with direction E gives 11 +
            // 31/60, about 11.5167, stored as "+11.516...", cut to 10 characters.
            deg = lon.substring( 0, 3 );
            mm = lon.substring( 3, 5 );
            mmmm = lon.substring( 6, 10 );
            try {
                float ans = Float.parseFloat( deg ) +
                        ( ( ( Float.parseFloat( mm ) + Float.parseFloat( "." + mmmm ) ) / Float.parseFloat( "60" ) ) );
                unit_Long_Degrees = adjustSigns2( record.longitudeDirection + String.valueOf ( ans ) );
            } catch( Exception ex ) {
                LogScreen.enableLog = true;
                LogScreen.log( LogScreen.TYPE_DEBUG, "exception in long floating "+ ex.getMessage() );
                LogScreen.enableLog = false;
            }

            // This is reached even when both coordinate parses failed, so the GPS time can advance
            // while the coordinates stay stale.
            gpsCalendar = Calendar.getInstance();

            //DEBUG VALUES FORCED EQUAL
            cell_unit_Lat_Degrees = unit_Lat_Degrees;
            cell_unit_Long_Degrees = unit_Long_Degrees;
            
            //add altitude
            if ( !record.altitude.equals ( "" ) )
                altitude = record.altitude;
            
            // Speed and heading are copied as is, even when empty, while an empty altitude keeps
            // the previous value.
            speed= record.groundSpeed;
            travelDirection= record.courseMadeGood;
            try {
                // An empty count keeps the previous number; a non-numeric count replaces the
                // W/Q/MV response with an error message.
                if ( !record.satelliteCount.equals ( "" ) )
                    numOfSatellites = Integer.valueOf( record.satelliteCount ).intValue();
            } catch ( NumberFormatException ex  ) {
                postionResponse = "SAT Count Error: "+ ex.getMessage();
                ex.printStackTrace();
            }

        } catch (Exception ex) {
            // Fields assigned before the exception keep their new values; only the response text
            // reports the failure.
            postionResponse = "INVALID RECORD: "+ ex.getMessage();
        }
    }
    
    /**
     * The error message replaces the response shown in reports and debug text; the other fields
     * keep their last values.
     */
    public void gpsException (Exception ex) {
        postionResponse = ex.getMessage();
    }
    
    /**
     * The outer thread creates the GPS reader, registers the static instance, runs the reader on
     * its own thread and sets the status strings. The caller does not wait for any of this.
     */
    public static void startGps () {
        Thread gpsThread = new Thread() {
            public void run() {
                GPS externalGps = new GPS();
                externalGps.addListener( instance );
                Thread gpsThread = new Thread (externalGps);
                gpsThread.start();
                positionStateString = "EXT GPS STARTED";
                postionResponse = "NO GPS DATA";

                try {
                    // With a signal strength of 1 or more (the default is 3) assisted positioning
                    // is chosen; with 0 or less, plain GPS is chosen.
                    if ( signalStrength >= 1 )
                        currentPositionType = POS_ASSIST;
                    else
                        currentPositionType = POS_GPS;
                } catch ( Exception ex  ) {
                    LogScreen.log( LogScreen.TYPE_DEBUG, "exception starting GPS: "+ ex.getMessage() ) ;
                    ex.printStackTrace();
                }
            }
        };
        
        gpsThread.start();
        
    }//
 }
