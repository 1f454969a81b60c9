package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * nConnectionUpdate holds the attributes for a connection update
 */
public class nConnectionUpdate extends nConnection
{
    /** version string */
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.16 $";

    /** connection is being added */
    public static final int add = 0;

    /** connection is being deleted */
    public static final int del = 1;

    /** connection is being closed */
    public static final int close = 2;
    
    /** the Id for the connection */
    protected String myId;

    /** the subject associated with the connection */
    protected fSubject mySubject;

    /** the selector associated with the connection */
    protected String mySelector;

    /** the protocol associated with the connection */
    protected String myProtocol;

    /** the state of the connection */
    protected int myState;

    /** the name used to identify the connection **/
    protected String myName;
 
    /** True if multicast has been enabled**/
    protected boolean isMulticastEnabled=false;
 
    /** True if a priority connection is required **/
    protected boolean requirePriorityConnection=false;
    
    /** holding varaible for connection attributes */
    protected String[] myAttributes;

    /** static placeholder for java version attribute */
    private static final int sJavaVersion = 0;

    /** static placeholder for OS Version attribute */
    private static final int sOSVersion = 1;

    /** static placeholder for OS Name attribute */
    private static final int sOSName = 2;

    /** static placeholder for build name */
    private static final int sBuildName = 3;

    /** static placeholder for build date */
    private static final int sBuildDate = 4;

    
    /**
     * creates a new fEvent
     * 
     * @return instance of fEvent
     */
    public nEvent createInstance()
    {
        return new nConnectionUpdate();
    }

    /**
     * Creates an empty instance
     */
    public nConnectionUpdate()
    {
        super();
    }

    /**
     * Constructor for nConnectionUpdate used to updating fSubject
     * 
     * @param anId
     *            the internal channel id
     * @param aProtocol
     *            the subscription protocol
     * @param aConnectionId
     *            the connection identifier
     * @param aSubject
     *            the subject
     * @param aSelector
     *            the selector for this subscription
     */
    public nConnectionUpdate(nChannelAttributes anId, String aProtocol, String aConnectionId, fSubject aSubject, String aSelector)
    {
        // Fills the name and all five attribute strings with empty strings, and both booleans with
        // false.
        this(anId, aProtocol, aConnectionId, aSubject, aSelector, "", "", "", "", "", "", false, false);
    }

    /**
     * Constructor for nConnectionUpdate with an empty connection name
     */
    public nConnectionUpdate(nChannelAttributes anId, String aProtocol, String aConnectionId, fSubject aSubject, String aSelector, String aJavaVersion, String aOSVersion, String aOSName, String aBuildName, String aBuildDate, boolean aMulticastEnabled, boolean aPriorityConnection)
    {
      // Inserts an empty connection name ahead of the attribute strings.
      this(anId, aProtocol, aConnectionId, aSubject, aSelector, "", aJavaVersion, aOSVersion, aOSName, aBuildName, aBuildDate, aMulticastEnabled, aPriorityConnection);
    }
    
    /**
     * Constructor for nConnectionUpdate used to updating fSubject
     * 
     * @param anId
     *            the internal channel id
     * @param aProtocol
     *            the subscription protocol
     * @param aConnectionId
     *            the connection identifier
     * @param aSubject
     *            the subject
     * @param aSelector
     *            the selector for this subscription
     * @param aName
     *            the connection name
     * @param aJavaVersion
     * @param aOSVersion
     * @param aOSName
     * @param aBuildName
     * @param aBuildDate
     * @param aMulticastEnabled
     *            true if multicast has been enabled
     * @param aPriorityConnection
     *            true if a priority connection is required
     */
    public nConnectionUpdate(nChannelAttributes anId, String aProtocol, String aConnectionId, fSubject aSubject, String aSelector, String aName, String aJavaVersion, String aOSVersion, String aOSName, String aBuildName, String aBuildDate, boolean aMulticastEnabled, boolean aPriorityConnection)
    {
        // This constructor always starts the update in state add. Only the delete/close
        // constructor sets another state.
        super(nEventFactory.CHANNEL_CONNECTION_UPDATE, anId.getUniqueId());
        myState = nConnectionUpdate.add;
        mySubject = aSubject;
        myId = aConnectionId;
        mySelector = aSelector;
        myProtocol = aProtocol;
        myName = aName;
        // The index constants run from 0 to 4, so the array built here always has exactly five
        // slots.
        myAttributes = new String[5];
        myAttributes[sJavaVersion] = aJavaVersion;
        myAttributes[sOSVersion] = aOSVersion;
        myAttributes[sOSName] = aOSName;
        myAttributes[sBuildName] = aBuildName;
        myAttributes[sBuildDate] = aBuildDate;
        isMulticastEnabled = aMulticastEnabled;
        requirePriorityConnection = aPriorityConnection;
    }

    /**
     * constructor for nConnectionUpdate used to either delete or close based if action is
     * delete or not
     * 
     * @param anId
     *            the internal channel id
     * @param aConnectionId
     *            the connectionId
     * @param isAction
     *            the delete flag
     */
    public nConnectionUpdate(nChannelAttributes anId, String aConnectionId, boolean isAction)
    {
        this(anId, aConnectionId, "", isAction);
    }

    /**
     * constructor for nConnectionUpdate used to either delete or close or based if action is
     * delete or not
     * 
     * @param anId
     *            the internal channel id
     * @param aConnectionId
     *            the connectionId
     * @param isAction
     *            the delete flag
     * @param aName
     *            Connection name
     */
    public nConnectionUpdate(nChannelAttributes anId, String aConnectionId, String aName, boolean isAction)
    {
        // isAction true gives close (2); false gives del (1).
        super(nEventFactory.CHANNEL_CONNECTION_UPDATE, anId.getUniqueId());
        if (isAction)
        {
            myState = nConnectionUpdate.close;
        }
        else
        {
            myState = nConnectionUpdate.del;
        }
        // initialise for later object call
        myId = aConnectionId;
        mySubject = null;
        mySelector = null;
        myProtocol = null;
        // No attributes are held, so performWrite sends an attribute count of 0 for these updates.
        myAttributes = null;
        myName = aName;
    }

    /**
     * gets the connection id
     * 
     * @return String
     */
    public String getConnectionId()
    {
        return myId;
    }

    /**
     * gets the subject
     * 
     * @return fSubject
     */
    public fSubject getSubject()
    {
        return mySubject;
    }

    /**
     * overriding superclass
     */
    public boolean isSynchronous()
    {
        // Always returns false, whatever the superclass holds.
        return false;
    }

    /**
     * gets the selector
     * 
     * @return String the selector
     */
    public String getSelector()
    {
        return mySelector;
    }

    /**
     * gets the state
     * 
     * @return int
     */
    public int getState()
    {
        return myState;
    }

    /**
     * gets the protocol
     * 
     * @return String
     */
    public String getProtocol()
    {
        return myProtocol;
    }

    /**
     * get the user specifed name
     * 
     * @return The name
     */
    public String getName()
    {
        return myName;
    }

    /**
     * gets the java version attribute
     * 
     * @return String
     */
    public String getJavaVersion()
    {
        return myAttributes[sJavaVersion];
    }

    /**
     * gets the os version attribute
     * 
     * @return String
     */
    public String getOSVersion()
    {
        return myAttributes[sOSVersion];
    }

    /**
     * gets the os name
     * 
     * @return String
     */
    public String getOSName()
    {
        return myAttributes[sOSName];
    }

    /**
     * gets the build name attribute
     * 
     * @return String
     */
    public String getBuildName()
    {
        return myAttributes[sBuildName];
    }

    /**
     * gets the date attribute
     * 
     * @return String
     */
    public String getBuildDate()
    {
        return myAttributes[sBuildDate];
    }
    
    /**
     * Does this client have multicast enabled?
     * @return True if multicast support has been enabled
     */
    public boolean isMulticastEnabled()
    {
        return isMulticastEnabled;
    }
    
    /**
     * Does this client require a priority connection?
     * @return True if a priority connection is required
     */
    public boolean requirePriorityConnection()
    {
        return requirePriorityConnection;
    }
   

    /**
     * Performe the read operation
     * 
     * @param aStream
     *            The fEventInputStream
     * @exception java.io.IOException
     *                Propogated from superclass
     * @exception java.lang.ClassNotFoundException
     *                Propogated from superclass
     */
    protected void performRead(fEventInputStream aStream) throws IOException, ClassNotFoundException
    {
        super.performRead(aStream);
        // The order mirrors performWrite: state, id, selector, name, then the subject marker and
        // subject, protocol, attribute count and strings, and finally the multicast and priority
        // booleans.
        myState = aStream.readInt();
        myId = aStream.readString();
        mySelector = aStream.readString();
        myName = aStream.readString();
        // A false marker leaves mySubject unchanged, which is null for an instance from
        // createInstance.
        if (aStream.readBoolean())
        {
            mySubject = new fSubject();
            mySubject.readExternal(aStream);
        }
        myProtocol = aStream.readString();

        // read the attributes
        int theLength = aStream.readInt();
        // performWrite only ever writes an array length or 0. A negative count is rejected before
        // any list is built.
        if (theLength < 0)
        {
            throw new IOException("Invalid attribute count: " + theLength);
        }
        // A zero count leaves myAttributes unchanged. Otherwise the array takes the length that
        // was read, which need not be five.
        if (theLength != 0)
        {
            List<String> theAttributes = new ArrayList<String>();
            for (int i = 0; i < theLength; i++)
            {
                theAttributes.add(aStream.readString());
            }
            // Example: a count of 5 from an add update restores Java version, OS version, OS name,
            // build name and build date at indexes 0 to 4.
            myAttributes = theAttributes.toArray(new String[theAttributes.size()]);
        }
        isMulticastEnabled=aStream.readBoolean();
        requirePriorityConnection=aStream.readBoolean();
    }

    /**
     * Perform the write
     * 
     * @param aStream
     *            The stream
     * @exception java.io.IOException
     *                Propagated from superclass
     */
    protected void performWrite(fEventOutputStream aStream) throws IOException
    {
        super.performWrite(aStream);
        aStream.writeInt(myState);
        aStream.writeString(myId);
        aStream.writeString(mySelector);
        aStream.writeString(myName);
        // The boolean tells the reader whether a subject follows. Delete and close updates carry
        // none.
        if (mySubject != null)
        {
            aStream.writeBoolean(true);
            mySubject.writeExternal(aStream);
        }
        else
        {
            aStream.writeBoolean(false);
        }
        aStream.writeString(myProtocol);

        // now write the attributes
        if (myAttributes == null)
        {
            // A null array and an empty one both go out as 0, and both read back with myAttributes
            // left as it was.
            aStream.writeInt(0);
        }
        else
        {
            aStream.writeInt(myAttributes.length);
            for (int i = 0; i < myAttributes.length; i++)
            {
                aStream.writeString(myAttributes[i]);
            }
        }
        // These two booleans follow the attribute list and are the final fields of this layout.
        aStream.writeBoolean(isMulticastEnabled);
        aStream.writeBoolean(requirePriorityConnection);
    }
}
