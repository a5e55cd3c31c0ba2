/*
 * Keeps a static, process-wide list of users, writes it to a compact XML format, rebuilds it from
 * that format, and looks up enabled users by their ID string. When any of initializeList,
 * getUserListXML or parse finds the list empty, it adds a SYSTEM/ADMINISTRATOR user with ID
 * "0000". Parsing adds to whatever the list already holds rather than replacing it. The blank
 * constructor numbers each parsed user from the current list size, so users are built and added
 * one at a time in document order.
 */
package cymevel.access;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import cymevel.LogScreen;
import cymevel.Util;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/** 
 * User of CymeVel.
 * User IDs are stored and compared as plain text, no encryption is performed.
 */
public class User
{
    /**
     * Shared list of User objects; entries are cast back to User on read, and lookup and
     * serialization skip null entries.
     */
    public static Vector users;
    public boolean isEnabled=true;
    public String firstName="User"; 
    public String lastName="User";
    public String userID="0000";
    public int uniqueId=0;
    

    /**
     * Fills in placeholder values numbered from the current list size. With two users already
     * stored, this gives the names "User3", uniqueId 3 and userID "1002".
     */
    public User()//BLANK User
    {
    	if(users==null)
    	{
    		users=new Vector();
    	}
    	
    	firstName="User"+String.valueOf(users.size()+1);
    	lastName="User"+String.valueOf(users.size()+1);
    	this.uniqueId=users.size()+1;
    	this.userID=String.valueOf(1000+users.size());
    }
    
    public static void initializeList()
    {
    	if(users==null)
    	{
    		users=new Vector();
    	}
    	if(users.size()<=0)
    	{
    		users.addElement(new User("SYSTEM",ADMIN_LNAME,"0000"));
    	}
    }
    /**
     * Creates a user with the given names and ID.
     * @param fName first name
     * @param lName last name
     * @param userID user ID
     */
    public User(String fName,String lName,String userID)
    {
    	this.firstName=fName;
        this.lastName=lName;
        this.userID=userID;
        // uniqueId is one past the list size at construction, so it matches the user's position
        // only if the user is added right after being built.
        this.uniqueId=users.size()+1;
    }
    
    /**
     * Appends in call order and accepts duplicate IDs; getUser then returns the earliest enabled
     * match.
     */
    public static void addUser(String fName,String lName,String userID)
    {
    	User temp=new User(fName,lName,userID);
        users.addElement(temp);
    }
    /**
     * Linear scan that returns the first user who is enabled and whose userID equals the argument
     * exactly, case included. Disabled matches are passed over, and the method returns null when
     * nothing matches.
     */
    static public User getUser(String incomingPassword)
    {
    	for(int i=0;i<users.size();i++)
    	{
    		User temp=(User)users.elementAt(i);
    		if(temp!=null)
    		{
    			if(temp.userID.equals(incomingPassword) && temp.isEnabled)
    			return temp;
    		}
    	}
    	return null;
    }
    static final String TAG_USERLIST_HEADER="USR_LIST";
    static final String TAG_USER_HEADER="USR";
    static final String TAG_FNAME="FNM";
    static final String TAG_LNAME="LNM";
    static final String TAG_USERID="UID";
    static final String TAG_UQID="UQID";
    static final String TAG_ENABLED="EN";
    final static String ADMIN_LNAME="ADMINISTRATOR";
    /**
     * Emits one USR element with a child per field, each child followed by a newline. Only the two
     * names go through Util.escapeXml, and the boolean is written as "true" or "false", which is
     * the text parse compares against.
     */
    public String toXML()
    {
    	StringBuffer xmlString=new StringBuffer();
    	xmlString.append("<"+TAG_USER_HEADER+">");
        xmlString.append("<"+TAG_FNAME+">"+Util.escapeXml(firstName)+"</"+TAG_FNAME+">\n");
        xmlString.append("<"+TAG_LNAME+">"+Util.escapeXml(lastName)+"</"+TAG_LNAME+">\n");
        xmlString.append("<"+TAG_USERID+">"+userID+"</"+TAG_USERID+">\n");
        xmlString.append("<"+TAG_UQID+">"+uniqueId+"</"+TAG_UQID+">\n");
        xmlString.append("<"+TAG_ENABLED+">"+isEnabled+"</"+TAG_ENABLED+">\n");
        xmlString.append("</"+TAG_USER_HEADER+">");
        return xmlString.toString();
    }
    
    /**
     * Adds the administrator entry to an empty list, as initializeList does, so the result always
     * has at least one USR element inside USR_LIST.
     */
    public static String getUserListXML()
    {
    	if(users==null)
    	{
    		users=new Vector();
    	}
    	if(users.size()<=0)
    	{
    		users.addElement(new User("SYSTEM",ADMIN_LNAME,"0000"));
    	}
    	
    	StringBuffer xmlString=new StringBuffer();
    	xmlString.append("<"+TAG_USERLIST_HEADER+">");
    	for(int i=0;i<users.size();i++)
    	{
    		User temp=(User)users.elementAt(i);
    		if(temp!=null)
    		{
    			xmlString.append(temp.toXML());	
    		}
    	}
    	xmlString.append("</"+TAG_USERLIST_HEADER+">");
    	return xmlString.toString();
    }
    
    public static void loadListFromXML(String listData) throws Exception
    {
    	ByteArrayInputStream dataReader=new ByteArrayInputStream(listData.getBytes());
    	parse(dataReader);
    }
    
     static void parse(InputStream dataReader) throws Exception
     {
		if(users==null)
		{
			users=new Vector();
		}
		
    	KXmlParser parser = new KXmlParser();
        try{
        	 parser.setInput(new InputStreamReader(dataReader));
        }
        catch (Exception ex)
        {
            throw new IOException("Inputstream of installer wiring loader fails: \n"+ex.getMessage());
        }
        // Each outer pass expects a USR_LIST start tag; the inner loop then walks its children
        // until USR_LIST closes.
        while (parser.next() != XmlPullParser.END_DOCUMENT)
        {
        	parser.require(XmlPullParser.START_TAG,null,TAG_USERLIST_HEADER);
            while (parser.nextTag() != XmlPullParser.END_TAG)
            {
            	parser.require(XmlPullParser.START_TAG,null,null);
            	String name=parser.getName();
            	if(name.equals(TAG_USER_HEADER))
                {
            		// Built before its fields are read, so the placeholder names and ID remain
            		// only for fields the element leaves out. uniqueId always comes from the list
            		// size, because UQID has no branch below and goes to foundInvalidTag.
            		User myUser=new User();
                    while (parser.nextTag() != XmlPullParser.END_TAG)
                    {
                		parser.require(XmlPullParser.START_TAG, null, null);
                		String tagName=parser.getName();
                		if (tagName.equals(TAG_FNAME)) 
                    	{
                    		try
                    		{
                    			String uName=parser.nextText();
                    			if(uName!=null)
                    				myUser.firstName=uName;	
                    		}
                    		catch(Exception ex)
                    		{
                    			LogScreen.log("User firstname in userList xml packet is null or invalid "+ex.getMessage());
                    		}
                    	}
                		else if (tagName.equals(TAG_LNAME)) 
                    	{
                    		try
                    		{
                    			String uName=parser.nextText();
                    			if(uName!=null)
                    				myUser.lastName=uName;	
                    		}
                    		catch(Exception ex)
                    		{
                    			LogScreen.log("User lastname in userList xml packet is null or invalid "+ex.getMessage());
                    		}
                    	}
                    	else if (tagName.equals(TAG_USERID)) 
                    	{
                    		try
                    		{
                    			String uid=parser.nextText();
                    			if(uid!=null)
                    			myUser.userID=uid;
                    		}
                    		catch(Exception ex)
                    		{
                    			LogScreen.log("User ID in userList xml packet is null or invalid "+ex.getMessage());
                    		}
                    	}
                    	else if (tagName.equals(TAG_ENABLED)) 
                    	{
                    		// Only the exact text "true" enables the user; "TRUE", "1" or an empty
                    		// element all disable it.
                    		String enabledState=parser.nextText();
                    		if(enabledState!=null)
                    		{
                    			if(enabledState.equals("true"))
                    				myUser.isEnabled=true;
                    			else
                    				myUser.isEnabled=false;
                    		}
                    	}
	            
	                    else {
	                        foundInvalidTag(parser);
	                    }
                   	// nextText leaves the parser on the field's end tag, and this check confirms
                   	// that the end tag closes the tag that was opened.
                   	parser.require(XmlPullParser.END_TAG,null,tagName);
	                }//END PARSING USER
                    // Appended, not replaced, so loading into a list that already holds users adds
                    // the parsed ones after them.
                    users.addElement(myUser);
                }//END USER OBJECT
            }//DONE PARSING USER LIST OF OBJECTS
        }
        
        if(users.size()<=0)
		{
			users.addElement(new User("SYSTEM",ADMIN_LNAME,"0000"));
		}
     }
     /**
      * Skips an unknown element by reading its text and logs its name and position at debug level.
      * An element with child elements makes nextText throw, which is rethrown as an Exception
      * naming the tag and position and stops the parse.
      */
     public static void foundInvalidTag(KXmlParser parser)
        throws Exception
    {
        try
        {
                parser.nextText();
                LogScreen.log(LogScreen.TYPE_DEBUG,
                                  "Unknown <" + parser.getName() + "> TAG at Line:" 
                                  + parser.getLineNumber() + " Column: "
                                  + parser.getColumnNumber()+"\nWRONG TAG OR LOCATION!");
        }
        catch(Exception ex)
        {
            throw new Exception("Wrong  Tag or Wrong Tag Location " + parser.getName() + " TAG at Line:" 
                                                                 + parser.getLineNumber() + " Column: \n"
                                                                 + parser.getColumnNumber()+" "+ex.getMessage());
        }
    
    }
}
