package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fSocketConfig;
import com.zalvavio.foundation.drivers.fConnectionDetails;

/**
 * Represents an interface to Enterprise Server that utilises a Transmission Control Protocol (TCP/IP)
 * connection as its transport layer
 */
public class nSocketInterface extends nInterface
{

    /**
     * Create a socket interface using the default network cards name
     * @param anAdapter the adapter name of the default network card
     * @param aPort the interface port for this interface
     * @throws nAdminIllegalArgumentException thrown if values invalid
     */
    public nSocketInterface(String anAdapter, int aPort) throws nAdminIllegalArgumentException
    {
        this(anAdapter, aPort, true);
    }
    
    /**
     * Create a socket interface using the default network cards name
     * @param anAdapter the adapter name of the default network card
     * @param aPort the interface port for this interface
     * @param allowInterRealm allow joins with other realms
     * @throws nAdminIllegalArgumentException thrown if values invalid
     */
    public nSocketInterface(String anAdapter, int aPort, boolean allowInterRealm) throws nAdminIllegalArgumentException
    {
        // A plain socket interface uses the nsp protocol. Subclasses pass their own protocol
        // through the protected constructor below.
        this("unassigned", fConnectionDetails.PROTOCOL_IDENTIFIER.nsp, anAdapter, aPort, allowInterRealm);
    }

    protected nSocketInterface()
    {
        super();
    }

    protected nSocketInterface(String aName, fConnectionDetails.PROTOCOL_IDENTIFIER aProtocolIdentifier, String anAdapter, int aPort, boolean allowInterRealm)
            throws nAdminIllegalArgumentException
    {
        super(aName, aProtocolIdentifier, anAdapter, aPort, allowInterRealm);
    }

    protected nSocketInterface(fSocketConfig aConfig, nInterfaceManager aMgr) throws nAdminIllegalArgumentException
    {
        super(aConfig, aMgr);
        // The policy server flag is read from config here and written back in
        // convert(fSocketConfig). Both places must change together.
        enablePolicyServer = aConfig.isEnablePolicyServer();
    }

    public boolean isPolicyServerEnabled()
    {
        return enablePolicyServer;
    }

    public void enablePolicyServer(boolean enablePolicyserver)
    {
        this.enablePolicyServer = enablePolicyserver;
    }

    protected fDriverConfig convert()
    {
        fSocketConfig aCfg = new fSocketConfig(getName(), getAdapter(), getPort());
        convert(aCfg);
        return aCfg;
    }

    /**
     * Subclasses extend this overload and call it first. The base class fields are filled by
     * super.convert before the policy flag.
     */
    protected void convert(fSocketConfig aConfig)
    {
        super.convert(aConfig);
        aConfig.setEnablePolicyServer(enablePolicyServer);
    }
}
