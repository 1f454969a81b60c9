/*
 * Turns a published event into a bean holding its event id, tag string, data bytes and a Hashtable
 * copy of its dictionary, for return to SOAP callers. sChannel.publish reads only the tag and
 * data, the two settable properties.
 */
package com.zalvavio.nirvana.server.plugins.modules.SOAP;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.nirvana.base.events.nPublished;

import java.util.Enumeration;
import java.util.Hashtable;

public class sEvent {

    private long myEID;
    private Hashtable myTable;
    private byte[] myData;
    private String myTag;

    public sEvent() {
       // Empty for bean
    }

    /**
     * @return the myEID
     */
    public long getEID() {
        return myEID;
    }

    /**
     * @return the myData
     */
    public byte[] getData() {
        return myData;
    }

    /**
     * @param aData the data to set
     */
    public void setData(byte[] aData) {
        myData = aData;
    }

    /**
     * @return the myTag
     */
    public String getTag() {
        return myTag;
    }

    /**
     * @param aString the tag to set
     */
    public void setTag(String aString) {
        myTag = aString;
    }

    /**
     * @return the myTable
     */
    public Hashtable getDictionary() {
        return myTable;
    }

    /**
     * @param aPublished
     */
    protected sEvent(nPublished aPublished) {
        myData = aPublished.getData();
        // Decodes the tag bytes with the platform default charset, the same one sChannel.publish
        // uses to encode it.
        myTag = new String(aPublished.getTag());
        myEID = aPublished.getEID();
        
        // An event without a dictionary still gets an empty table, so getDictionary is non-null
        // for events converted here.
        myTable = new Hashtable();
        fEventDictionary dict = aPublished.getDictionary();
        
        if (dict != null) {
            Enumeration keys = dict.getKeysAsStrings();
            
            while (keys.hasMoreElements()) {
                String key = keys.nextElement().toString();
                Object val = dict.get(key);
                
                // Hashtable.put throws NullPointerException on a null value, so every listed key
                // must map to a value.
                myTable.put(key, val);
            }
        }
    }
    
}
