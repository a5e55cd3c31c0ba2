package cymevel;

/*
 * XML Structure
 * <sw id="0"></sw> 
 * 
 *  then within the node we have
 *  
 *  <name></name> default = (Blank) ACC
 *  <tmins></tmins>, <tsecs></tsecs> and <DOD></DOD>
 *  
 *  ID = SWITCH NUMBER
 * */

public class Switch {
  public boolean isOn = false;
  public String name ="(Blank) ACC"; 
  public byte[] onCommand;
  public byte[] offCommand;
  public int id =0;
  public int timeOutSecs = 15;
  public int timeOutMins = 0;
  public boolean disableOnDisconnect = true;

  public static final String switchHeader = "sw";
  public static final String headerSecs = "tsecs";
  public static final String headerMins = "tmins";
  public static final String nameHeader = "name";
  public static final String ID_ATTRIBUTE = "id"; 
  public static final String TAG_DISCONNECT = "DOD";
  
  public Switch(int id, byte[] onCommand, byte [] offCommand){
    this.id = id;
    this.onCommand = onCommand;
    this.offCommand = offCommand;
  }
  
  /*
   * Time out is applied as a direct onCommand modification.
   */
  public void applyTimeOut(){
    // Only MFC version 2 and above take timeouts inside the on command; older versions keep it
    // unchanged.
    if(Connect2Car.userPrefs.mfcVersion >= 2){
    
      try{
        //modify command to take timeouts
        onCommand[4] = (new Integer(timeOutSecs)).byteValue();
        onCommand[5] = (new Integer(timeOutMins)).byteValue();
      }
      catch(Exception e){
        LogScreen.log(LogScreen.TYPE_DEBUG, e.getMessage());
      }
    }
  }
  
  /**
   * The name is XML-escaped. Numbers and the boolean need no escaping. Example: <sw
   * id="1"><name>...</name> followed by tmins, tsecs and DOD.
   */
  public String toXML(){
    StringBuffer xmlString = new StringBuffer();
    // e.g. <sw id="1">
    xmlString.append("<"+switchHeader +" "+ID_ATTRIBUTE+"=\""+id+"\">");
    xmlString.append( "<"+nameHeader+">"+Util.escapeXml(name)+"</"+nameHeader+">\n");
    xmlString.append( "<"+headerMins+">"+timeOutMins+"</"+headerMins+">\n");
    xmlString.append( "<"+headerSecs+">"+timeOutSecs+"</"+headerSecs+">\n");
    xmlString.append( "<"+TAG_DISCONNECT+">"+disableOnDisconnect+"</"+TAG_DISCONNECT+">\n");  
   
    xmlString.append("</"+switchHeader+">"); 
    return xmlString.toString();
  }
}
