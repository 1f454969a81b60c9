package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fSocketConfig;

/**
 * This class contains the details of the NSP socket driver
 */
public class nSocketInterface extends nInterface
{
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.13 $";

	/**
	 * Constructs a new instance
	 * 
	 * @param host the hostname to use for the interface
	 * @param port the port number to use for the interface
	 * @throws nAdminIllegalArgumentException if the instance cannot be initialised
	 */
	public nSocketInterface(String host, int port) throws nAdminIllegalArgumentException
	{
		// Defaults connectedNetwork to true.
		this(host, port, true);
	}

	/**
	 * Constructs a new instance
	 * 
	 * @param host the hostname to use for the interface
	 * @param port the port number to use for the interface
	 * @param connectedNetwork true if on the connected network
	 * @throws nAdminIllegalArgumentException if the instance cannot be initialised
	 */		
	public nSocketInterface(String host, int port, boolean connectedNetwork) throws nAdminIllegalArgumentException
	{
		// The name starts as "unassigned" and the protocol is fixed to "nsp".
		super("unassigned", "nsp", host, port, connectedNetwork);
	}

	/**
	 * Constructs an empty instance
	 */
	protected nSocketInterface()
	{
		super();
	}

	/**
	 * Constructs a new instance
	 * 
	 * @param name the name of the driver
	 * @param protocol the protocol to use
	 * @param host the host to use
	 * @param port the port to use
	 * @param connectedNetwork if on the connected network
	 * @throws nAdminIllegalArgumentException if the instance cannot be initialised
	 */		
	protected nSocketInterface(String name, String protocol, String host, int port, boolean connectedNetwork)
			throws nAdminIllegalArgumentException
	{
		super(name, protocol, host, port, connectedNetwork);
	}

	/**
	 * Constructs a new instance
	 * 
	 * @param config the information to construct the instance from
	 * @param manager the driver call that is constructing the instance
	 * @throws nAdminIllegalArgumentException if the instance cannot be initialised
	 */		
	protected nSocketInterface(fSocketConfig config, nInterfaceManager manager) throws nAdminIllegalArgumentException
	{
		super(config, manager);
        // Only this constructor copies the policy server flag. The other constructors leave the
        // inherited value.
        enablePolicyServer = config.isEnablePolicyServer();		
	}

	public boolean isPolicyServerEnabled() {
        return enablePolicyServer;
    }

    public void enablePolicyServer(boolean enablePolicyServer) {
        this.enablePolicyServer = enablePolicyServer;
    }

	/**
	 * Constructs a new instance of the corresponding 'server-side' instance
	 * 
	 * @return the new 'server-side' instance
	 */
	protected fDriverConfig convert()
	{
		// Builds the config from name, adapter and port, then copies the remaining settings
		// through convert(rep).
		fSocketConfig rep = new fSocketConfig(getName(), getAdapter(), getPort());
		convert(rep);
		return rep;
	}

	protected void convert(fSocketConfig rep)
	{
		// The base settings go first. The policy flag is set afterwards, so this node's flag is
		// the value left on rep.
		super.convert(rep);
		rep.setEnablePolicyServer(enablePolicyServer);
	}
}
