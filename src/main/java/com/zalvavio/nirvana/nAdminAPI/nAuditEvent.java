/*
 * Wraps one audit record held in an fEventDictionary, whose getters read fields stored under short
 * byte keys. Numeric TYPE and OP values index straight into the label tables below. For ACL types,
 * the stored OLD and NEW permission longs are rebuilt into entry objects. The timestamp is read
 * from a numeric field when present, otherwise parsed from its text form.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.base.fEventDictionary;

import java.text.SimpleDateFormat;
import java.util.Date;

public class nAuditEvent
{
    /**
     * Object type codes; the unused values 3, 8, 15 and 16 line up with empty strings in
     * objectStrings, so each code is also its label's index.
     */
    public static final int sRealm = 0;
    public static final int sChannel = 1;
    public static final int sQueue = 2;
    public static final int sJoin = 4;
    public static final int sRealmACL = 5;
    public static final int sQueueACL = 6;
    public static final int sChanACL = 7;
    public static final int sRealmSuccess = 9;
    public static final int sRealmFailure = 10;
    public static final int sChannelSuccess = 11;
    public static final int sChannelFailure = 12;
    public static final int sQueueSuccess = 13;
    public static final int sQueueFailure = 14;
    public static final int sJoinSuccess = 17;
    public static final int sJoinFailure = 18;
    public static final int sInterface = 19;
    public static final int sGroup = 20;
    public static final int sGroupMembers = 21;

    /**
     * Operation codes; getOperationString picks the label at this index in operationStrings, so
     * the table order is what callers see.
     */
    public static final int sModify = 0;
    public static final int sDelete = 1;
    public static final int sChange = 2;
    public static final int sAccess = 3;
    public static final int sStart = 4;
    public static final int sStop = 5;
    public static final int sAdd = 6;
    public static final int sRemove = 7;
    public static int sServerRemove = 8;

    private static final byte[] TS  = "TS".getBytes();
    private static final byte[] TSB = "TSB".getBytes();
    private static final byte[] SUB = "SUB".getBytes();
    private static final byte[] OBJ = "OBJ".getBytes();
    private static final byte[] TYPE = "TYPE".getBytes();
    private static final byte[] OP = "OP".getBytes();
    private static final byte[] OLD = "OLD".getBytes();
    private static final byte[] NEW = "NEW".getBytes();

    /**
     * Indexed directly by the TYPE value, e.g. sJoin = 4 gives "JOIN"; a value outside 0 to 21
     * throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] objectStrings = { "REALM", "CHANNEL", "QUEUE", "", "JOIN", "REALMACL", "QUEUEACL", "CHANACL", "", "REALM-SUCCESS", "REALM-FAILURE", "CHANNEL-SUCCESS", "CHANNEL-FAILURE", "QUEUE-SUCCESS", "QUEUE-FAILURE", "", "", "JOIN-SUCCESS", "JOIN-FAILURE", "INTERFACE", "GROUPS", "GROUP-MEMBERS"};
    private static final String[] operationStrings = { "CREATE", "DELETE", "MODIFY", "ACCESS", "START", "STOP", "ADD", "REMOVE", "SERVER-REMOVE"};

    /**
     * One formatter is shared by every instance, and SimpleDateFormat keeps parse state, so the
     * parse below locks on it.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat();

    protected fEventDictionary myDictionary;

    public String getSubject()
    {
        return myDictionary.getString(SUB);
    }

    public String getTimestamp()
    {
        return myDictionary.getString(TS);
    }

    public Date getTimestampDate()
    {
        // A numeric millisecond timestamp takes priority over parsing the text form.
        if (myDictionary.containsKey("TSB"))
        {
            return new Date(myDictionary.getLong(TSB));
        }

        try
        {
            synchronized (sdf)
            {
                return sdf.parse(myDictionary.getString(TS));
            }
        }
        catch(Exception e)
        {
            // A missing or unparseable text timestamp yields null rather than an exception.
            return null;
        }
    }

    public String getObjectName()
    {
        return myDictionary.getString(OBJ);
    }

    public int getObjectType()
    {
        return myDictionary.getInt(TYPE);
    }

    public int getOperation()
    {
        return myDictionary.getInt(OP);
    }

    public nACLEntry getOldValue()
    {
        nACLEntry al = null;

        // Only the three ACL types produce an entry, and queue ACLs reuse the channel entry class;
        // every other type returns null.
        switch (myDictionary.getInt(TYPE))
        {
            case sRealmACL: al = new nRealmACLEntry(); break;
            case sQueueACL: al = new nChannelACLEntry(); break;
            case sChanACL: al = new nChannelACLEntry(); break;
            default: return null;
        }
        // Each set bit of the stored long becomes a permission bit, e.g. 5 sets bits 0 and 2, add
        // and list.
        al.setPermissions(myDictionary.getLong(OLD));
        return al;
    }

    public nACLEntry getNewValue()
    {
        nACLEntry al = null;

        switch (myDictionary.getInt(TYPE))
        {
            case sRealmACL: al = new nRealmACLEntry(); break;
            case sQueueACL: al = new nChannelACLEntry(); break;
            case sChanACL: al = new nChannelACLEntry(); break;
            default: return null;
        }
        al.setPermissions(myDictionary.getLong(NEW));
        return al;
    }

    public String getObjectString()
    {
        return objectStrings[myDictionary.getInt(TYPE)];
    }

    public String getOperationString()
    {
        return operationStrings[myDictionary.getInt(OP)];
    }

    protected nAuditEvent()
    {
        // Starts with an empty dictionary, so getters return whatever the dictionary gives for
        // absent keys.
        myDictionary = new fEventDictionary();
    }
    protected nAuditEvent(fEventDictionary d)
    {
        myDictionary = d;
    }
}
