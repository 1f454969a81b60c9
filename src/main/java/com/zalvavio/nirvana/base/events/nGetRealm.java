package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nRealm;

import java.io.IOException;

/**
 * Requests a single realm, or all realms, by name or flag.
 */

public class nGetRealm extends nSynchronous  
{
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.14 $";

    private String myRealmName;
    private nRealm myRealm;
    private boolean getAll = false;
    private boolean getZoneRealms = false;
    private Vector   myRealms = new Vector(); 
    private boolean isAdmin = false;
    
    public nEvent createInstance()
    {
        return new nGetRealm();
    }

    /**
     * Used by createInstance. It passes no value to the base class, and the fields are then set by
     * performRead.
     */
    public nGetRealm()
    {
    }

    /**
     * Create a new Get Realm event to request a specific realm 
     * be retrieved
     * @param aRealmName The name of the realm to retrieve
     */
    public nGetRealm( String aRealmName)
    {
        super(nEventFactory.GET_REALM ); 
        myRealmName = aRealmName;
        myRealm = null;
        getAll = false;
    }
    
    /**
     * Create a new Get Realm event to request either this, or 
     * all the realms, be returned.  This function will
     * set the {@link #getZoneRealms()} flag to false
     * @param getAll the getAll flag
     */
    public nGetRealm( boolean getAll)
    {
        this(getAll, false);
    }
    
    /**
     * Create a new Get Realm event to request either this, or 
     * all the realms, be returned.  
     * @param getAll the getAll flag
     * @param getZoneRealms the getZoneRealms flag
     */
    public nGetRealm( boolean getAll, boolean getZoneRealms)
    {
        super(nEventFactory.GET_REALM ); 
        myRealmName = null;
        myRealm = null;
        this.getAll = getAll;
        this.getZoneRealms = getZoneRealms;
    }
    
    /**
     * Returns the name of the Realm being manipulated.
     * 
     * @return the Realm's name
     */
    public String getName()
    {
        return myRealmName;
    }
    
    /**
     * Checks the getAll flag to see if this is a 
     * request for all realms
     * @return The getAll flag
     */
    public boolean getAll()
    {
        return getAll;
    }

    /**
     * Checks the getZoneRealms flag to see if this is a 
     * request for all zone realms
     * @return The getZoneRealms flag
     */
    public boolean getZoneRealms()
    {
        return getZoneRealms;
    }

    /**
     * Returns the current Realm being manipulated.
     * 
     * @return the Realm object for this event
     */
    public nRealm getRealm()
    {
        return myRealm;
    }
    
    public nRealm[] getRealms()
    {
        // An empty list yields null rather than an empty array, so callers must check for null.
        if (myRealms.size() > 0)
        {
            nRealm[] answer = new nRealm[myRealms.size()];
            for (int i=0;i < myRealms.size();i++)
            {
                answer[i] = (nRealm)myRealms.elementAt(i);
            }
            return answer;
        }
        else
        {
            return null;
        }
    }

    /**
     * Sets the current Realm being manipulated.
     * 
     * @param theRealm the Realm object being manipulated. 
     */
    public void setRealm( nRealm theRealm )
    {
        try 
        {
            myRealm = theRealm;
        } 
        catch( Exception e ) 
        {
            // ignored
        }
    }
    
    public void setIsAdmin(boolean isAnAdmin)
    {
        this.isAdmin = isAnAdmin;
    }
    
    /**
     * Determines if the user is an administrator
     * @return <code>true</code> if the user is an administrator
     */
    public boolean isAdmin() 
    {
        return isAdmin;
    }
    
    /**
     * Appends to the existing list instead of replacing it. Elements are not type-checked here, so
     * a non-nRealm element fails later with ClassCastException in getRealms or performWrite.
     */
    public void setRealms(Vector realms)
    {
        for (int i=0;i<realms.size();i++)
        {
            try 
            {
                myRealms.add(realms.elementAt(i));            
            } 
            catch( Exception e ) 
            {
                // ignored
            }
        }
    }

    protected void performRead( fEventInputStream anInput )
        throws IOException, ClassNotFoundException
    {
        super.performRead(anInput);        
        myRealmName = anInput.readString();
        
        // Flag bits: 1 means a realm body follows straight after this byte, 2 is the admin flag,
        // and 4 requests zone realms. getAll is not in this byte; it is read last.
        byte flags = anInput.readByte();
        if( (flags & 1) != 0 )
        {
            myRealm = new nRealm();
            myRealm.readExternal(anInput);
        }
        else
            myRealm = null;
        
        isAdmin = (flags & 2) != 0;   
        getZoneRealms = (flags & 4) != 0;
        
        int sz = anInput.readInt();
        
        // Realms read here are appended to any already held, so reading into a used instance keeps
        // the old entries.
        for (int i=0; i<sz; i++)
        {
            nRealm realm = new nRealm();
            realm.readExternal(anInput);
            myRealms.add(realm);
        }
        getAll = anInput.readBoolean();
    }

    protected void performWrite( fEventOutputStream anOutput )
        throws IOException
    {
        super.performWrite(anOutput);
        anOutput.writeString(myRealmName);
        
        // Each bit is added at most once, so the sum matches the bit tests in performRead.
        byte flags = 0;
        if( myRealm != null )
            flags += 1;
        if( isAdmin )
            flags += 2;         
        if ( getZoneRealms)
            flags += 4;
        
        anOutput.writeByte(flags);

        // The realm body must sit between the flags byte and the realm count, which is where
        // performRead expects it.
        if( myRealm != null )
            myRealm.writeExternal( anOutput );            
        
        anOutput.writeInt(myRealms.size());
        for (int i = 0;i < myRealms.size();i++)
        {
            ((nRealm)myRealms.elementAt(i)).writeExternal(anOutput);
        }
        anOutput.writeBoolean(getAll);
    }
}
