package com.zalvavio.nirvana.server.join;

import com.zalvavio.foundation.base.fBaseTransportObject;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.join.ack.nJoinAckStrategy;
import com.zalvavio.nirvana.server.tlr;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Represents a remote join . A class that is stored in tlr for longer term storage so that is not removed when all local subscriptions
 * using the join exit.
 * 
 */
public final class cRemoteJoinInfo extends fBaseTransportObject implements SortedObject {

	/**
	 * Fixed CVS revision marker; nothing in this class reads it.
	 */
	public static final String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.6 $";
 
    
	private String mySource;/* The first token of the join key */
	private String myDest;/* The third token of the join key */
	private String myRealm;/* The second token of the join key */
	private String myKey;/* The full join key for this join */
	/**
	 * Handle from tlr.allocateRJoinHandle(); it indexes this join's persisted EID via updateRJoin
	 * and getRJoinData.
	 */
	private long myFilePos;
	private nJoinAckStrategy myAckStrategy;
	private nHandler myAckHandler;
	/**
	 * Volatile so a value stored by updatedEID or reloadEID is visible to threads calling
	 * getUpdateEid without a lock.
	 */
	private volatile long myRemoteEid;
	
	/**
	 * Leaves every field unset; readExternal fills in the key and the file position.
	 */
	public cRemoteJoinInfo(){
		
	}
	
	/**
	 * @param aKey The join key
	 */
	public cRemoteJoinInfo(String aKey){
		super();
		myKey = aKey;
		parseKey();
		// Allocates the persisted slot and writes the EID at once, so a new join starts at 0.
		myFilePos = tlr.getInstance().allocateRJoinHandle();
		tlr.getInstance().updateRJoin(myFilePos,myRemoteEid);
	}
	
	/**
	 * @return The key identifying this remote join
	 */
	public String getKey(){
		return myKey;
	}
	
	/**
	 * @return The realm used as the source of the join
	 */
	public String getRealm(){
		return myRealm;
	}
	/**
	 * Reload the current EID from the persisted state
	 */
	public void reloadEID(){
		this.myRemoteEid = tlr.getInstance().getRJoinData(myFilePos);
	}
	/**
	 * Stores the given EID and persists it
	 */
	public void updatedEID(long anEid){
		myRemoteEid = anEid;
		tlr.getInstance().updateRJoin(myFilePos,myRemoteEid);
	}
	
	/**
	 * @return The name of the account being used as the destination of the join
	 */
	public String getDestination(){
		return myDest;
	}
	
	/**
	 * @return The name of the account being used as the source of the join
	 */
	public String getSource(){
		return mySource;
	}

    /**
     * @return The ack strategy for this join
     */
    public nJoinAckStrategy getAckStrategy() {
        return myAckStrategy;
    }

    /**
     * @param anString The ack strategy for this join
     */
    public void setAckStrategy(nJoinAckStrategy anString) {
        myAckStrategy = anString;
    }
    
    /**
     * @return The ack handler for this join
     */
    public nHandler getAckHandler() {
        return myAckHandler;
    }

    /**
     * @param anHandler The ack handler for this join
     */
    public void setAckHandler(nHandler anHandler) {
        myAckHandler = anHandler;
    }

	/*
	 * Parse the join key and store the individual realm information 
	 */
	private void parseKey() {
		// Splits on either '@' or ':' and skips empty tokens, e.g. "src@realm:dst" gives src,
		// realm, dst. Fewer than three tokens throws NoSuchElementException; extra tokens are
		// ignored.
		StringTokenizer st = new StringTokenizer(myKey,"@:");
		/* Assume there key has 3 tokens */
		mySource = st.nextToken();
		myRealm = st.nextToken();
		myDest = st.nextToken();
	}

	/**
	 * Only the key and file position are restored. The EID needs reloadEID(), and the ack strategy
	 * and handler stay null.
	 */
	public void readExternal(fEventInputStream in) throws IOException, ClassNotFoundException {
		myKey = in.readString();
		parseKey();
		myFilePos = in.readLong();
	}

	/**
	 * Field order must match readExternal: key first, then file position.
	 */
	public void writeExternal(fEventOutputStream out) throws IOException {
		out.writeString(myKey);
		out.writeLong(myFilePos);
	}

	/**
	 * True when this key sorts after the other. Any other type compares as 1, so it also returns
	 * true.
	 */
	public boolean lessThan(Object aThatObj) {
		return compare(aThatObj) > 0;
	}
	
	/**
	 * Joins are never ordered or matched by a number.
	 */
	public boolean equals(long aThatObj) {
		return false;
	}
	public boolean lessThan(long aThatObj) {
		return false;
	}
	
	public boolean isMatch(Object aThatObj) {
		return compare(aThatObj) == 0;
	}
	
	/**
	 * Accepts another cRemoteJoinInfo or a bare key String, so lookups can pass the key directly.
	 * Any other type gives 1 and never matches.
	 */
	private int compare(Object aThatObj){
		int res = 1;
		if (aThatObj instanceof cRemoteJoinInfo) {
			cRemoteJoinInfo myTmp = (cRemoteJoinInfo) aThatObj;
			res = myKey.compareTo(myTmp.myKey);
			}
		else if(aThatObj instanceof String){
			String myStr=(String)aThatObj;
			res = myKey.compareTo(myStr);
		}
		return res;
	}
	
    /**
     * @deprecated
     */
    @Override
    @Deprecated
    public boolean equals(Object aThatObj) {
        // Delegates to isMatch, so this also equals a String holding the same key.
        return isMatch(aThatObj);
    }

    @Override
    public int hashCode() {
        // Hashes only the key, matching equals between two instances; a null key hashes to 0.
        return myKey == null ? 0 : myKey.hashCode();
    }
    /**
     * @return The most recent update EID for this remote source
     */
	public long getUpdateEid() {
		return myRemoteEid;
	}
}
