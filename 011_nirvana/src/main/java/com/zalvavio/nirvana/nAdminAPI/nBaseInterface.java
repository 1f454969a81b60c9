package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.security.fAclEntry;
import com.zalvavio.foundation.security.fAclGroup;
import com.zalvavio.foundation.security.fAclList;
import com.zalvavio.foundation.security.fPrincipal;
import com.zalvavio.foundation.security.fSubject;

import java.util.BitSet;
import java.util.Iterator;

/**
 * The <code>nBaseInterface</code> contains common methods and constructors for all nirvana interfaces.
 */
public abstract class nBaseInterface {

    /** The idenfier of the protocol in use. */
	protected  fConnectionDetails.PROTOCOL_IDENTIFIER protocolIdentifier;
    
    /** The name associated with the interface. */
	protected String      myName;

    /** The autostart flag. */
	protected boolean     myAutoStart = true;

    /** The adapter the interface is bound to. */
    protected String      myAdapter;

    /** The port the interface is listening on. */
	protected int         myPort;
	
	/**
	 * Creates an empty interface
	 * Defaulting the autostart to true
	 *
	 */
	protected nBaseInterface()
	{
	}
    
	/**
	 * Creates a representation of the interface for the specified driver configuration.
	 *
	 * @param aConfig the configuration to convert.
	 * @param man the interface manager.
	 * @throws nAdminIllegalArgumentException if the configuration is null.
	 */
	protected nBaseInterface(fDriverConfig aConfig, nInterfaceManager man)
        throws nAdminIllegalArgumentException
	{
		super();
		if (aConfig == null)
			throw new nAdminIllegalArgumentException("fDriverConfig Can not be NULL");
			
		myName          = aConfig.getName();
		protocolIdentifier        = aConfig.getProtocolIdentifier();
		myAdapter       = aConfig.getAdapter();
		myPort          = aConfig.getPort();
	}

    /**
     * Indicates if this interface will automatically start if the server is restarted.
     * 
     * @return true if this interface will auto start else false.
     */
	public boolean willAutostart()
	{
		return myAutoStart;
	}
    
    /**
     * Sets the flag to indicatre whether this interface will automatically start. This change will take effect on
     * restart of the server.
     * 
     * @param val the value to set.
     */
    public void setAutostart(boolean val)
    {
        myAutoStart = val;
    }
    
    /**
     * Retrieves the name of this interface.
     * 
     * @return the interface name.
     */
	public String getName()
	{
		return myName;
	}

    /**
     * Retrieves the URL address for this interface. For example trans://localhost:1010.
     * 
     * @return the url.
     */
	public String getURL()
	{
		return   protocolIdentifier + "://" + myAdapter + ":" + myPort;
	}
    
    /**
     * Retrieves the adapter the interface is bound to.
     * 
     * @return the adapter.
     */
	public String getAdapter()
	{
		return myAdapter;
	}
    
    /**
     * Retrieves the port the interface is bound to.
     * @return the port.
     */
	public int    getPort()
	{
		return myPort;
	}
	
    /**
     * Converts an nACL into an fACLList.
     *
     * @param ACL the acl to convert.
     * @param ac the resulting fAclList.
     * @throws nBaseAdminException if the conversion fails.
     * @throws nNodeException if the conversion fails.
     */
	protected void convertTofAclList (nACL ACL , fAclList ac ) throws nBaseAdminException, nNodeException
	{
		int i=0;		
		while ( i< ACL.myACL.size())
		{
			 Vector aPrincipals= new  Vector();
			 fSubject subject;
			 nACLEntry entry = (nACLEntry) ACL.myACL.elementAt(i);
			 if (entry.mySubject instanceof nSecurityGroup)
			 {
				 subject  = new fAclGroup(entry.getSubject());				
			 }
			 else
			 {
				fPrincipal aPrincipal =  new fPrincipal(entry.getSubject());
				aPrincipals.add(aPrincipal);
				subject = (fSubject)   new fSubject(aPrincipals);
			 }			
			BitSet  bitSet=((nACLEntry)ACL.myACL.elementAt(i)).getBitSet();
			try
			{
				ac.add(subject , convertBitMap(bitSet));
				i++;
			}
			catch (Exception e)
			{
				 if (e.getMessage() != null && (e.getMessage().equalsIgnoreCase("Elements not in order") || e.getMessage().equalsIgnoreCase("Duplicates not allowed")))
					 throw new nNodeException("Duplicate or not in order : " + getName());
				else
					throw new nBaseAdminException("Unknown exception thrown constructing the realm: " + getName() + " : ");
			}
		} /** End of while */
	} /** End of method convertTofAclList() */
	
    /**
     * Converts an fAclList into an nACL.
     *
     * @param acl the fAclList to convert.
     * @return the nacl equivalent.
     * @throws nBaseAdminException if the conversion fails.
     * @throws nNodeException if the conversion fails.
     */
	protected nACL convertToAdminAPI (fAclList acl)
		throws nBaseAdminException, nNodeException
	{
		SortedVector newVector = new SortedVector();
		fPrincipal principal;
		
		Iterator it     = acl.getIterator();
		while (it.hasNext())
		{
			fAclEntry entry = (fAclEntry)it.next(); 
			if ( !entry.getSubject().isGroup() )
			{
				principal = (fPrincipal)entry.getSubject().getPrincipals().elementAt(0);
				BitSet  bitSet = convertLong(entry.getPriv());
				try
				{
					newVector.add(createACLEntry(principal.getName(), bitSet));
				}
				catch(Exception e) 
				{
					 if (e.getMessage()!=null)
					{
						 if (e.getMessage().equalsIgnoreCase("Elements not in order") || e.getMessage().equalsIgnoreCase("Duplicates not allowed"))
							throw new nNodeException( getName() + " : " + principal.getName());
						else
							throw new nBaseAdminException("Unknown exception thrown create ACL Entry: " + getName() + " : " + principal.getName());
					}
					else
						throw new nBaseAdminException("Null pointer thrown constructing the ACL Entry :" + principal.getName());
				}
			}
			else // If the entry is for a group.
			{
				BitSet bitSet =convertLong(entry.getPriv());
				try
				{
					newVector.add(createACLEntry(new nSecurityGroup((fAclGroup)entry.getSubject()), bitSet));
				}
				catch (Exception e) 
				{
					 if (e.getMessage()!=null)
					{
						 if (e.getMessage().equalsIgnoreCase("Elements not in order") || e.getMessage().equalsIgnoreCase("Duplicates not allowed"))
							throw new nNodeException( getName() + " : ");
						else
							throw new nBaseAdminException("Unknown exception thrown create ACL Entry: " + getName() + " : ");
					}
					else
						throw new nBaseAdminException("Null pointer thrown constructing the ACL Entry :");
				}				
			}
		}
		return new nACL(newVector);
	} // End of method convertToAdminAPI()
	
    /**
     * Provides a method of creating nACLEntries. To be overriden in subclass.
     * 
     * @param name the name of the entry.
     * @param bitSet the bitset of values.
     * @return the entry.
     * @throws nAdminIllegalArgumentException if the name is invalid.
     */
	protected nACLEntry createACLEntry(String name, BitSet bitSet) throws nAdminIllegalArgumentException
	{
      return (nACLEntry) new nInterfaceViaEntry(name ,bitSet);
	}

    /**
     * Provides a method of creating nACLEntries. To be overriden in subclass.
     * 
     * @param grp the group for this entry.
     * @param bitSet the bitset of values.
     * @return the entry.
     * @throws nAdminIllegalArgumentException if the name is invalid.
     */
	protected nACLEntry createACLEntry(nSecurityGroup grp, BitSet bitSet) throws nAdminIllegalArgumentException
	{
        return (nACLEntry) new nInterfaceViaEntry(grp, bitSet);
    }
	
    /**
     * Converts a bitset to a long value.
     *
     * @param set the set to convert.
     * @return the long value.
     */
    protected long convertBitMap ( BitSet set ) {
        long retLong=0;
        long nSetter=1;
        for (int i=0; i<set.size(); i++)
        {
            if (set.get(i))
            {
                retLong |= nSetter ;           // | is bitwise OR
            }
            nSetter <<= 1 ;              // <<= is left shift assignment
        }
        return retLong ;

    }

    /**
     * Converts given long into a BitSet representation of the long. This is so that it can be compared with what the
     * user inputs.
     *
     * @param val The value to convert / convert from.
     * @return The bitset representation of the long that as passed in.
     */
    protected BitSet convertLong(long val) {
        long c = 1;

        BitSet set = new BitSet();
        // only the low 54 bits are converted
        for( int i=0;i<54;i++)
        {
            if( (val&c) != 0 )
            {

                set.set(i);
            }
            c*=2;
        }
        return set;
    }
    
    /**
     * Creates a representation of the interface for the specified attributes.
     *
     * @param aName the interface name.
     * @param aType the protocol identifer.
     * @param anAdapter the adapter to bind to.
     * @param aPort the port to bind to.
     * @param willAuto flag to indicate if the server will automatically start the interface.
     * @throws nAdminIllegalArgumentException if the supplied values were invalid.
     */
	protected nBaseInterface(String aName, fConnectionDetails.PROTOCOL_IDENTIFIER aType,
			String anAdapter, int aPort, boolean willAuto)
        throws nAdminIllegalArgumentException
	{
		super();
		if ((anAdapter == null) || (anAdapter.equals(" ")) || (anAdapter.equals("")) || (anAdapter.equals("\u00000")))
			throw new nAdminIllegalArgumentException("Adapter can not be " + anAdapter);
			
		if ((aPort<1) || (aPort>65535))
			throw new nAdminIllegalArgumentException("Port can not be " + aPort);
			
		myName       = aName;
		protocolIdentifier      = aType;
		myAutoStart     = willAuto;
		myPort          = aPort;
		myAdapter	= anAdapter.trim(); // Strip off surrounding whitespace
	}
	
    /**
     * Sets the name of the interface.
     * 
     * @param name the name to set for the interface.
     */
    protected void setName(String name)
    {
        myName = name;
    }
    
    /**
     * Abstract to be implemented in inheriting class.
     * <p>
     * For internal use only 
     * @return the converted fDriverConfig
     */
    protected abstract fDriverConfig convert();
    
    /**
     * Converts this nBaseINterface to a fDriverConfig.
     * 
     * @param config the config to set into.
     */
    protected void convert(fDriverConfig config)
    {
        config.setAdapter(myAdapter);
        config.setPort(myPort);
        config.setAutoStart(myAutoStart);
    }
    
}
