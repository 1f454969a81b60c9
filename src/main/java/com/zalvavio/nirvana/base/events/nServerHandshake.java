package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Called from the server to validate and authenticate a user
 */
public class nServerHandshake extends nSynchronous
{
    /** The class version */
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.34 $";

    /**
	 * Automatically constructed instance of this class
	 * @return  instance of this class
	 */
    public nEvent createInstance()
    {
        return new nServerHandshake();
    }
    
    protected long mySessionId; 
    protected long myTransactionTTL;
    protected long myMaxBufferSize;
    
    protected String myRealmName;
    protected String myClientHostname;
    protected String myClientUser;
    protected String myJavaVersion;
    protected String myOSVersion;
    protected String myOSName;
    protected String myBuildName;
    protected String myBuildDate; 
    protected String myServerRNames;

    protected String myDataStreamId;

    protected String myMasterRealmName;
    protected boolean myGetMasterRealm; // send master realm name
    
    protected boolean myRequestClusterClosure; // request to be disconnected if the cluster fails
    protected boolean myCompressedBuffers;
	protected boolean myEnableDataStream;
	protected boolean isMemberOfCluster;
	protected boolean requestPriorityConnection;
	protected boolean myMulticastSupport = false;
    protected boolean isAdmin = false;
    protected boolean followTheMaster = false;
    
    /**
     * Constructor
     */
    public nServerHandshake() 
    { 
        
    }

    /**
     * Constructor used to instantiate a new ServerHandshake
     * 
     * @param aSessionId unique session id
     * @param aTransactionTTL transaction time-to-live
     * @param aRealmName the name of this realm
     * @param aClientHostname name of the computer where the client is running 
     * @param aClientUser username of the client
     */
    public nServerHandshake(long aSessionId, long aTransactionTTL, String aRealmName, String aClientHostname, String aClientUser)
    {
        // Passes event type 66 to nSynchronous, which also takes a fresh request id from the
        // shared counter.
        super(nEventFactory.SERVER_HANDSHAKE);
        mySessionId = aSessionId;
        myTransactionTTL = aTransactionTTL;
        myRealmName = aRealmName;
        myClientHostname = aClientHostname;
        myClientUser = aClientUser;
        // Java and OS details come from the local JVM's system properties when the object is
        // built. A received handshake overwrites them in performRead, and clearServerDetails
        // blanks them.
        myJavaVersion = "Java "+System.getProperty("java.version");
        myOSName = System.getProperty("os.name");
        myOSVersion = System.getProperty("os.version");
        myBuildName = "9.9.0.19.92838";
        myBuildDate = "May 30 2017";
    }
    /**
     * Not part of the wire format. Neither performRead nor performWrite touches it, so it only
     * lives on the local instance.
     */
    private nRemoteClientStateEvent myOptionalData;
    public nRemoteClientStateEvent getOptionalData()
    {
        return myOptionalData;
    }

    public void setOptionalData(nRemoteClientStateEvent optionalData)
    {
        myOptionalData = optionalData;
    }
    
    /**
     * Set the build name for the client
     * 
     * @param buildName
     */
    public void setBuildName(String buildName){
        myBuildName = buildName;
    }

    /**
     * Set the build date for the client
     * 
     * @param buildDate
     */
    public void setBuildDate(String buildDate){
        myBuildDate = buildDate;
    }

    /**
     * Is the server requesting the channel to issue a disconnection in the event that the cluster fails
     * 
     * @return request disconnection?
     */
    public boolean getDisconnectIfClusterFails(){
        return myRequestClusterClosure;
    }
      
    /**
     * Set if the server must disconnect this channel if the cluster fails
     * 
     * @param disconnect boolean
     */
    public void setDisconnectIfClusterFails(boolean disconnect){
        myRequestClusterClosure = disconnect;
    }
    
    /**Sets if this event is a sync event or not
    *
    * @param isSync
    */
    public void setSyncMode( boolean isSync )
    {
        // Has the same effect as setSynchronous in nSynchronous.
        this.isSync = isSync;
    }
    
    /**
     * Obtains the name of the receiving realm that this object is targeted for
     *
     * @return the name of the receiving realm that this object is targeted for
     */
    public String getRealmName()
    {
        return myRealmName;
    }
    /**
     * Send the master realm name
     *
     * @return send the master realm name
     */
    public boolean sendMasterRealm()
    {
        return myGetMasterRealm;
    }
    /**
     * Set if the master realm name should be sent
     *
     * @param doSend send mastr realm name
     */
    public void setSendMasterRealm( boolean doSend )
    {
        myGetMasterRealm = doSend;
    }
    /**
     * Returns if the buffers are compressed
     *
     * @return are the buffers compressed
     */
    public boolean isCompressedBuffers()
    {
        return myCompressedBuffers;
    }
    /**
     * Obtains the username of the client
     *
     * @return username of the client
     */
    public String getClientUser()
    {
        return myClientUser;
    }
    /**
     * Set the username of the client
     *
     * @param aClientUser the username of the client
     */
    public void setClientUser(String aClientUser)
    {
         myClientUser = aClientUser;
    }
    /**
     * Obtains the hostname of the client
     *
     * @return hostname of the client
     */
    public String getClientHostName()
    {
        return myClientHostname;
    }
    /**
     * Sets the hostname of the client
     *
     * @param aClientHostName the hostname of the client
     */
    public void setClientHostName(String aClientHostName)
    {
        myClientHostname = aClientHostName;
    }
    /**
     * Sets the name of the realm
     *
     * @param aRealmName the name of the realm
     */
    public void setRealmName(String aRealmName)
    {
        myRealmName = aRealmName;
    }
    /**
     * Obtains the session id for the client
     *
     * @return session id for the client
     */
    public long getSessionId()
    {
        return mySessionId;
    }
    /**
     * Sets the session id for the client
     *
     * @param aSessionId the session id for the client
     */
    public void setSessionId( long aSessionId )
    {
        mySessionId = aSessionId;
    }
    /**
     * Obtains the specified transaction TTL
     *
     * @return transaction TTL
     */
    public long getTransactionTTL()
    {
        return myTransactionTTL;
    }
    /**
     * Set the transaction time to live
     *
     * @param aTTL transaction time to live
     */
    public void setTransactionTTL(long aTTL)
    {
        myTransactionTTL = aTTL;
    }
    /**
     * Returns the version of Java that the user is running
     *
     * @return version of Java that the user is running
     */
    public String getJavaVersion()
    {
        return myJavaVersion;
    }
    
    /**
   	 * Returns the version of OS that the user is running
   	 *
   	 * @return version of OS that the user is running
   	 */
   	public String getOSVersion()
   	{
   		return myOSVersion;
   	}
   	
   	/**
   	 * Returns the name of OS that the user is running
   	 *
   	 * @return name of OS that the user is running
   	 */
   	public String getOSName()
   	{
   		return myOSName;
   	}
    
    
    /**
     * Is this a cluster member
     *
     * @return cluster member?
     */
    public boolean isMemberOfCluster()
    {
        return isMemberOfCluster;
    }
    /**
     * Set whether this is a cluster member
     *
     * @param isCluster is this a cluster member
     */
    public void setMemberOfCluster(boolean isCluster)
    {
        isMemberOfCluster = isCluster;
    }

    public void setMasterRealm(String name){
        myMasterRealmName = name;
    }

    public String getMasterRealm()
    {
        return myMasterRealmName;
    }
    /**
     * Sets the Java version
     *
     * @param aJavaVersion version of Java that the user is running
     */
    public void setJavaVersion(String aJavaVersion)
    {
        myJavaVersion = aJavaVersion;
    }

    /**
     * Sets the OS name
     *
     * @param aName name of OS that the user is running
     */
    public void setOSName(String aName)
    {
        myOSName = aName;
    }

    /**
     * Sets the OS version
     *
     * @param aVersion version of OS that the user is running
     */
    public void setOSVersion(String aVersion)
    {
        myOSVersion = aVersion;
    }
    /**
     * Returns the maximum buffer size for this session 
     *
     * @return the maximum buffer size in bytes
     */
    public long getMaxBufferSize()
    {
        return myMaxBufferSize;
    }
    /**
     * Sets the buffer size for this session
     * 
     * @param aSize the buffer size in bytes
     */
    public void setMaxBufferSize(long aSize)
    {
        myMaxBufferSize = aSize;
    }

    public String getBuildName(){
        return myBuildName;
    }
    
    public String getBuildDate(){
        return myBuildDate;
    }
    
    /**
     * Return the server rname(s)
     * @return
     */
    public String getServerRNames(){
    	return myServerRNames;
    }
    
    public String getDataStreamId(){
    	return myDataStreamId;
    }
    
    public void setDataStreamId(String aStreamName)
    {
    	myDataStreamId = aStreamName;
    }
    
    /**
     * Joins the names with commas, so {"a","b"} gives "a,b". An empty array leaves the previous
     * value unchanged, and a single name is stored as is.
     */
    public void setServerRNames(String[] names){
    	for (int i = 0; i < names.length; i++) {
			if (i > 0){
				myServerRNames = myServerRNames+","+names[i];
			}else{
				myServerRNames = names[i];
			}
		}
    }
    
    /**
     * Are multicast services supported?
     *
     * @return isMulticastSupport
     */
    public boolean isMulticastSupport()
    {
        return myMulticastSupport;
    }
    /**
     * Set mulitcast support
     *
     * @param multicastSupport set mulitcast support
     */
    public void setMulticastSupport(boolean multicastSupport){
        myMulticastSupport = multicastSupport;
    }

    public boolean isRequestPriorityConnection()
	{
		return requestPriorityConnection;
	}

	public void setRequestPriorityConnection(boolean requestPriorityConnection)
	{
		this.requestPriorityConnection = requestPriorityConnection;
	}

	/**
     * Supporting dataStreaming
     */
	public boolean isEnableDataStream()
	{
		return myEnableDataStream;
	}

	public void setEnableDataStream(boolean enableDataStream) 
	{
		this.myEnableDataStream = enableDataStream;
	}
    

    /**
     * Set if the client is running as an admin
     * 
     * @param b is the client an admin
     */
    public void setAdmin(boolean b){
        isAdmin = b;
    }

    /**
     * return if the client is running as an admin
     * 
     * @return if the client is running as an admin
     */
    public boolean isAdmin(){
        return isAdmin;
    }
    

    public boolean isFollowTheMaster()
    {
        return followTheMaster;
    }
    public void setFollowTheMaster(boolean followMe)
    {
        this.followTheMaster = followMe;
    }
    /**
     * Blanks the build, Java and OS details
     */
    public void clearServerDetails()
    {
        // The five fields become empty strings rather than null. performWrite still writes each of
        // them.
        myBuildDate = "";
        myBuildName = "";
        myJavaVersion ="";
        myOSName = "";
        myOSVersion = "";
    }


    /**
     * @param str get the data from the stream
     * @throws IOException errr
     * @throws ClassNotFoundException error
     */
    protected void performRead(fEventInputStream str)
        throws IOException,
               ClassNotFoundException
    {
        // The field order must mirror performWrite exactly. The request id from nSynchronous comes
        // first, then three longs, nine strings and the flags byte.
        super.performRead(str);
        
        mySessionId = str.readLong();
        myTransactionTTL = str.readLong();
        myMaxBufferSize = str.readLong();      
        myRealmName = str.readString();
        myClientHostname = str.readString();
        myClientUser = str.readString();
        myJavaVersion = str.readString();
        myOSName = str.readString();
        myOSVersion = str.readString();
        myBuildName = str.readString();
        myBuildDate = str.readString();        
        myServerRNames = str.readString();

        // Flag bits: 0x1 master realm, 0x2 cluster closure, 0x4 compressed buffers, 0x8 data
        // stream enabled, 0x10 data stream id follows, 0x20 cluster member, 0x40 priority
        // connection, 0x80 extended long follows.
        byte bitwiseFlags = str.readByte();
        
        myGetMasterRealm = ((bitwiseFlags & 0x1) != 0);
        myRequestClusterClosure = ((bitwiseFlags & 0x2) != 0);
        myCompressedBuffers = ((bitwiseFlags & 0x4) != 0);
        myEnableDataStream = ((bitwiseFlags & 0x8) != 0);
        isMemberOfCluster = ((bitwiseFlags & 0x20) != 0);
        requestPriorityConnection = ((bitwiseFlags & 0x40) != 0);
        // the top bit signals a further set of flags held in a long
        boolean more = ((bitwiseFlags & 0x80) != 0);
        // The extended long is read only when 0x80 is set. This performWrite always sets it, but a
        // byte written by nServerHandshakeV5 never does, and then multicast, admin and
        // follow-the-master keep their current values.
        if (more)
        {
        	long bitwiseFlags1 = str.readLong();
        	// Extended bits: 0x1 multicast, 0x2 admin, 0x8 follow the master. 0x4 is not read
        	// here.
        	myMulticastSupport = ((bitwiseFlags1 & 0x1) != 0);
        	isAdmin = ((bitwiseFlags1 & 0x2) != 0);
            followTheMaster = ((bitwiseFlags1 & 0x8) != 0);
        }
        
        // Stream order after the flags byte is the optional long, then the optional data stream
        // id, then the optional master realm name. Reading them in any other order misaligns the
        // stream.
        if ((bitwiseFlags & 0x10) != 0) {
        	myDataStreamId = str.readString();
        }
        
        // The name is present only when both the cluster member and master realm bits were set.
        // This is the same condition performWrite uses.
        if (isMemberOfCluster && myGetMasterRealm)
        {        
            myMasterRealmName = str.readString();
        }
    }
    /**
     * @param str  write the object tothe stream
     * @throws IOException error
     */
    protected void performWrite(fEventOutputStream str)
        throws IOException
    {
        super.performWrite(str);
        
        str.writeLong(mySessionId);
        str.writeLong(myTransactionTTL);
        str.writeLong(myMaxBufferSize);  
        str.writeString(myRealmName);
        str.writeString(myClientHostname);
        str.writeString(myClientUser);
        str.writeString(myJavaVersion);
        str.writeString(myOSName);
        str.writeString(myOSVersion);
        str.writeString(myBuildName);
        str.writeString(myBuildDate);
        str.writeString(myServerRNames);

        // The bits never overlap, so each += acts as a bitwise OR. The first flag uses = only
        // because the byte is still zero.
        byte bitwiseFlags = 0;
        if (myGetMasterRealm)
            bitwiseFlags = 0x1;
        if (myRequestClusterClosure)
            bitwiseFlags += 0x2;
        if (myCompressedBuffers)
            bitwiseFlags += 0x4;
        if (myEnableDataStream)
            bitwiseFlags += 0x8;
        if (myDataStreamId != null)
        	bitwiseFlags += 0x10;
        if (isMemberOfCluster)
            bitwiseFlags += 0x20;
        if (requestPriorityConnection)
            bitwiseFlags += 0x40;
        //write another status byte
        bitwiseFlags += 0x80;
        
        str.writeByte(bitwiseFlags);
        
        long secondByte = 0;
        if (myMulticastSupport)
        	secondByte |= 1;
        if (isAdmin)
        	secondByte |= 2;
        if(followTheMaster)
            secondByte |= 8;
        // Always written, even when every extended flag is false, because 0x80 is always set
        // above.
        str.writeLong(secondByte);
        
        // Written only when non-null, matching the 0x10 bit set above.
        if (myDataStreamId != null)
        	str.writeString(myDataStreamId);
        
        if (isMemberOfCluster && myGetMasterRealm)
        {
            str.writeString(myMasterRealmName);
        }

    }
}
