package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.Observable;
import java.util.Vector;

/**
 * This class contains status information for Nirvana Channels
 */
public class nChannelStatus extends Observable implements fExternalable {

  // Static class version descriptor
  public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.32 $"; //$NON-NLS-1$

  /**
   * holds the list of subscribed connections to this channel
   */
  protected final Vector<String> myJoins = new Vector<String>();
  
  
  /**
   * These are slot indices into myLongData, so the array length must stay greater than the highest
   * index (11).
   */
  public static final  byte sId =0;  
  public static final byte sCurCon = 1;  
  public static final byte sTotCon = 2; 
  public static final byte sEvtPub = 3;  
  public static final byte sNoEvt = 4; 
  public static final byte sUsedSpace =5; 
  public static final byte sEvtCon =6; 
  public static final byte sLastEID=7;
  public static final byte sACLChange=8;
  public static final byte sPrcent=9; 	/**<- True free percentage*/
  /**
   * The slot holds the raw Float.floatToIntBits pattern, not the ratio itself. For example, 0.5f
   * is stored as 1056964608, and getCacheHitRatio converts it back.
   */
  public static final byte sRatio=10;    /**<- hit ratio as a float*/
  public static final byte sFanout=11;   /**<- fanout latency */
  public static final byte sMemory=12;   /**<- memory the store's events use, in bytes */
  
  /**
   * Its length is written as a single signed byte, so the array must stay below 128 slots.
   */
  public long[] myLongData=new long[13];
  

  
  
  /**
   * Starts true, so the first setChanged(false) notifies observers.
   */
  private boolean hasChanged = true;


  /**
   * Creates an empty channel status
   */
  public nChannelStatus() {
    super();
  }

  public nChannelStatus( nChannelAttributes ncaAttrs) {
    this(ncaAttrs, true);
  }

  public nChannelStatus( nChannelAttributes ncaAttrs, boolean create) {
    super();
    myLongData[sId]=ncaAttrs.getUniqueId();
  }
  public void setUniqueID(long id){
	  myLongData[sId]=id;
  }
  /**
   * returns the current acl update count
   */
  public int getACLUpdateCount() {
    return (int)myLongData[sACLChange];
  }
  
  public String toString(){
	  return "";
  }
  
  /**
   * @return the list of joined connections
   */
  public Vector<String> getJoins() {
    return myJoins;
  }

  
 
  /**
   * @return Returns the currentNoOfConnections.
   */
  public long getCurrentNoOfConnections() {
    return myLongData[sCurCon];
  }

  /**
   * @return Returns the totalNoOfConnections.
   */
  public long getTotalNoOfConnections() {
    return myLongData[sTotCon];
  }
/**
 * get the unique id of the channel 
 * @return Returns the uniqueId.
 */
public long getUniqueId() {
    return myLongData[sId];
  }
/**
 * Total Events Published On Channel
 * @return Returns the eventsPublished.
 */
public long getTotalPublished() {
    return myLongData[sEvtPub];
  }

/**
 * @return the memory, in bytes, the events of the channel use on the server
 */
public long getMemoryUsage() {
    return myLongData[sMemory];
  }

public void setMemoryUsage(long aUsage) {
    myLongData[sMemory] = aUsage;
  }

/**
 * Get Channel size in bytes
 * @return Returns the usedSpace.
 */
public long getUsedSpace() {
    return myLongData[sUsedSpace];
  }
/**
 * Total Events Subscribed to from Channel
 * @return Returns the eventsConsumed.
 */
public long getTotalConsumed() {
    return myLongData[sEvtCon];
  }

/**
 * @return the free percentage of the store
 */
public int getPercentageFreeInStore() {
    return (int)myLongData[sPrcent];
  }

  /**
   * get last accepted eid on this channel
   * @return the value of the last EID
   */
  public long getLastEID() {
    return myLongData[sLastEID];
  }
  
/**
 * gets the current number of events stored on this channel
 * @return -- number of events
 */
public long getCurrentNumberOfEvents() {
    return myLongData[sNoEvt];
  }


  /**
   * @return the hit cache ratio
   */
  public float getCacheHitRatio() {
    return Float.intBitsToFloat((int)myLongData[sRatio]);
  }

  /**
   * add to the total number of consumed events
   */
  public synchronized void updateEventsConsumed(long adds) {
    myLongData[sEvtCon] += adds;
    setChanged(true);
  }

  /**
   * update the acl count
   */
  public void updateAclCount() {
    myLongData[sACLChange] = myLongData[sACLChange] + 1;
    setChanged(true);
  }
  
  
  public void incrementConnectionCount(){
	  myLongData[sCurCon]=myLongData[sCurCon]+1;
	  setChanged(true);
  }
  public void decrementConnectionCount(){
	  myLongData[sCurCon]=myLongData[sCurCon]-1;
	  setChanged(true);
  }
  public void incrementPublishCount(){
	  myLongData[sEvtPub]=myLongData[sEvtPub]+1;
	  setChanged(true);
  }
  public void incrementSubscribedCount(){
	  myLongData[sEvtCon]=myLongData[sEvtCon]+1;
	  setChanged(true);
  }
  public void setLastEid(long value){
	  // Most setters mark the status changed only when the value differs. The increment and update
	  // methods always mark it, and setTotalNoOfConnections never does.
	  if(myLongData[sLastEID]!=value){
		  myLongData[sLastEID]=value;
		  setChanged(true);
	  }
  }
  
  public void setTotalNoOfConnections(long value){
	  myLongData[sTotCon]=value;
  }
  
  /**
   * Writes the same slot as the current connection count.
   */
  public void setCurrentQueueRequests(long value){
	  if(myLongData[sCurCon]!=value){
		  myLongData[sCurCon]=value;
		  setChanged(true);
	  }
  }
  
  public void setUsedSpace(long value){
	  if(myLongData[sUsedSpace]!=value){
		  myLongData[sUsedSpace]=value;
		  setChanged(true);
	  }
  }

  public void setCacheHit(float ratio){
	  // Values are compared as bit patterns, so 0.0f and -0.0f count as different while every NaN
	  // counts as the same.
	  if(myLongData[sRatio]!=Float.floatToIntBits(ratio)){
		  myLongData[sRatio]=Float.floatToIntBits(ratio);
		  setChanged(true);
	  }
  }
  
  public void setFree(long value){
	  if(myLongData[sPrcent]!=value){
		  myLongData[sPrcent]=value;
		  setChanged(true);
	  }
  }
  
  public void setNumberOfEvents(long value){
	  if(myLongData[sNoEvt]!=value){
		  myLongData[sNoEvt]=value;
		  setChanged(true);
	  }
  }
  public void setFanoutLatency(long latency){
	  if(myLongData[sFanout]!=latency){
		  myLongData[sFanout]=latency;
		  setChanged(true);
	  }
  }
  
  public long getFanoutLatency(){
	  return myLongData[sFanout];
  }
  
	public void readExternal(fEventInputStream eventInputStream) throws java.io.IOException, java.lang.ClassNotFoundException {
		// When the sender has more slots than this class, the extra values are read and discarded.
		// When it has fewer, the remaining slots keep their current values.
		byte len=eventInputStream.readByte(); 
		if(len>myLongData.length){
			for(int l=0;l<myLongData.length;l++)
				myLongData[l]=eventInputStream.readLong();
			// skip values this version does not know about
			for(int l=myLongData.length;l<len;l++){
				eventInputStream.readLong();
			}
			
		}else{
			
			for(int l=0;l<len;l++)
				myLongData[l]=eventInputStream.readLong();
	
		}
		// Joins are appended, so reading into an instance that already holds joins keeps the old
		// entries as well.
		int count = eventInputStream.readInt();
		for (int i = 0; i < count; i++) 
			myJoins.addElement(eventInputStream.readString());
	  
	}


	public void writeExternal(fEventOutputStream eventOutputStream) throws IOException {
		eventOutputStream.writeByte((byte)myLongData.length);
		for(long l:myLongData)
			eventOutputStream.writeLong(l);

		eventOutputStream.writeInt(myJoins.size()); 
		for (int i = 0; i < myJoins.size(); i++){
			eventOutputStream.writeString(myJoins.elementAt(i));
		}

	}    
 
  public int getSize() {
    return 1;
  }  

  public boolean hasChanged() {
    return hasChanged;
  }
  /**
   * Sets the changed flag; notifies observers when a set flag is cleared.
   */
  public void setChanged(boolean makeChanged){
    // Observers are told only when the flag goes from true to false. Observable's own flag must be
    // set first, otherwise notifyObservers does nothing.
    if (hasChanged && !makeChanged){
      super.setChanged();
      super.notifyObservers();
    }
    hasChanged = makeChanged; 
  }
}
