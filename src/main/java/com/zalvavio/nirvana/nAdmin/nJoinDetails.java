/*
 * Carries the realm, channel, selector and current event id of a channel join, and moves them
 * across the event stream. readExternal reads the fields in exactly the order writeExternal writes
 * them (realm, channel, selector, event id), so the two must change together. getSize estimates
 * the serialised length from the same fields.
 */
package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nJoinDetails implements fExternalable
{
    private String myRealmName;
    private String myChannelName;
    private String mySelector;
    private long myCurrentEid;
    
    public nJoinDetails() {    }

    public nJoinDetails(String realmName, String channelName, long currentEid, String selector){
        myRealmName = realmName;
        myChannelName = channelName;
        myCurrentEid = currentEid;
        mySelector = selector;
    }
    
    public String getRealmName() {
        return myRealmName;
    }
    
    public String getChannelName() {
        return myChannelName;
    }


    public long getCurrentEid() {
        return myCurrentEid;
    }
    
    public String getSelector() {
        return mySelector;
    }
            
    
    /**
     * Leaves the selector out of the text, even though it is serialised.
     */
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("Realm: ").append(myRealmName);
        sb.append(", Channel: ").append(myChannelName);
        sb.append(", Eid: ").append(myCurrentEid);
        return sb.toString();
    }

    public void readExternal(fEventInputStream i_in) throws IOException, ClassNotFoundException
    {
        myRealmName = i_in.readString();
        myChannelName = i_in.readString();
        mySelector = i_in.readString();
        myCurrentEid = i_in.readLong();
    }

    public void writeExternal(fEventOutputStream i_out) throws IOException
    {
        i_out.writeString(myRealmName);
        i_out.writeString(myChannelName);
        i_out.writeString(mySelector);
        i_out.writeLong(myCurrentEid);
    }

    public int getSize()
    {
        // Counts string characters via length() and needs realm and channel to be non-null. For
        // example, realm "r1", channel "ch" and a null selector give 12+2+2, then +8 for the event
        // id, which is 24.
        int size = 12 + myRealmName.length() + myChannelName.length(); // 4 bytes each for Realm & Channel names, 4 bytes for a Selector length
        // A null selector is allowed here and adds nothing beyond its 4-byte length slot.
        if( mySelector != null)
            size += mySelector.length();
        size += 8; // Current EID
        return size;
    }
}
