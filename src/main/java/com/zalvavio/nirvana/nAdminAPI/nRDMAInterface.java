package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fRDMAConfig;

/**
 * Configuration details for a RDMA interface.
 *
 */
public class nRDMAInterface extends nInterface
{
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - " +
                                         "$Revision: 1.2 $";
    
    /**
     * Creates an nRDMAInterface with the specified properties.
     * @param oAdapterName   The name adapter to use.
     * @param iPort     The port to use.
     * @param bOverrule Whether or not to ignore errors
     * @throws nAdminIllegalArgumentException If the details are incorrect.
     */
    public nRDMAInterface(String oAdapterName, int iPort, boolean bOverrule)
        throws nAdminIllegalArgumentException
    {
        // Name is fixed to "unassigned" and protocol to "rdma"; only adapter, port and overrule
        // come from the caller.
        super("unassigned", "rdma", oAdapterName, iPort, bOverrule);
    }


    /** 
     * Get the buffer size to use
     * @return the buffer size currently used.
     */
    public int getBufferSize()
    {
        // Buffer size is the receive buffer size; no separate send size is exposed here.
        return getRecvBufferSize();
    }

    /**
     * Override the RDMA Recv Buffer.
     * @param oBufferSize the buffer size to use
     */
    public void setBufferSize(int oBufferSize)
    {
        setRecvBufferSize(oBufferSize);
    }
    
    
    /**
     * Set the Authorisation timeout.
     * @param oAuthTimeOut the auth timeout to use
     */
    public void setTimeout(int oAuthTimeOut)
    {
        // The value is stored as given, with no range check.
        myAuthTimeOut = oAuthTimeOut;
    }
    
    /**
     * Get the Authorisation timeout.
     * @return the auth timeout to used
     */
    public int getTimeout()
    {
        return myAuthTimeOut;
    }
    
    /**
     * Leaves every field at its default value.
     */
    protected nRDMAInterface()
    {
    }
    /**
     * Creates a new interface
     * @param oName The name of the interface
     * @param oProtocolName The protocol name
     * @param oAdapterName The adapter name to use
     * @param iPort The port to use
     * @param bOverrule Whether or not to ignore errors
     * @throws nAdminIllegalArgumentException if the details are incorrect.
     */ 
    protected nRDMAInterface(String oName, String oProtocolName, String oAdapterName, int iPort, boolean bOverrule) throws nAdminIllegalArgumentException
    {
        super(oName, oProtocolName, oAdapterName, iPort, bOverrule);
    }


    /**
     * Creates a new RDMA interface object
     * @param oDriver The driver side config.
     * @param oManager The manager for this object.
     * @throws nAdminIllegalArgumentException if the details are incorrect.
     */
    protected nRDMAInterface(fRDMAConfig oDriver, nInterfaceManager oManager)
        throws nAdminIllegalArgumentException
    {
        super(oDriver,oManager);
    }

    /**
     * Converters this object to a RDMA driver config class.
     * @return The RDMA driver config details.
     */
    protected fDriverConfig convert()
    {
        // Only name, adapter and port go into the new config; buffer size and timeout are not
        // passed to this constructor.
        return new fRDMAConfig(getName(), "rdma", getAdapter(), getPort());
    }
    
}
