package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fSharedMemoryConfig;

/**
 * This class contains the details of the shared memory driver.
 */
public class nSharedMemoryInterface extends nInterface
{
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.4 $";
	/**
	 * 1000 * 1024 = 1,024,000, used as the receive buffer size.
	 */
	public static final int sDefaultBufferSize = 1000 * 1024;
	/**
	 * 20 * 1000 = 20,000, stored as the auth timeout.
	 */
	public static final int sDefaultTimeout = 20 * 1000;

	/**
	 * Constructs a default instance
	 * 
	 * @param  timeOut the timeout to use for the interface, capped at Integer.MAX_VALUE
	 * @throws nAdminIllegalArgumentException if the instance cannot be initialised
	 */
	public nSharedMemoryInterface(long timeOut) throws nAdminIllegalArgumentException
	{
		super("unassigned", "shm", "localhost", 9000, true);
		// Values above Integer.MAX_VALUE are capped. For example, 3,000,000,000 becomes
		// 2,147,483,647.
		if (timeOut > Integer.MAX_VALUE)
		{
			myAuthTimeOut = Integer.MAX_VALUE;
		}
		else
		{
			myAuthTimeOut = (int) timeOut;
		}
		setBufferSize(sDefaultBufferSize);
	}

	/**
	 * Constructs a default instance
	 * 
	 * @param  host the path of the interface
	 * @throws nAdminIllegalArgumentException if the instance cannot be initialised
	 */	
	public nSharedMemoryInterface(String host) throws nAdminIllegalArgumentException
	{
		super("unassigned", "shm", host, 9000, true);
		myAuthTimeOut = sDefaultTimeout;
		setBufferSize(sDefaultBufferSize);
	}

	/**
	 * @return the value of myAdapter
	 */
	public String getDirectoryPath()
	{
		// The directory path is held in the inherited adapter field.
		return myAdapter;
	}

	/**
	 * Sets the value for myAdapter
	 * 
	 * @param adapter value to set for myAdapter
	 */
	public void setDirectoryPath(String adapter)
	{
		myAdapter = adapter;
	}

	/**
	 * @return the value of myBufferSize
	 */
	public int getBufferSize()
	{
		// The buffer size is stored as the receive buffer size.
		return getRecvBufferSize();
	}

	/**
	 * Sets the value for myBufferSize
	 * 
	 * @param bufferSize value to set for myBufferSize
	 */
	public void setBufferSize(int bufferSize)
	{
		setRecvBufferSize(bufferSize);
	}

	/**
	 * Sets the value for timeOut
	 * 
	 * @param timeOut value to set for timeOut
	 */
	public void setTimeout(int timeOut)
	{
		myAuthTimeOut = timeOut;
	}

	/**
	 * @return the value of timeOut
	 */
	public int getTimeout()
	{
		return myAuthTimeOut;
	}

	public String getURL()
	{
		return myProtocol + "://" + myAdapter;
	}

	/**
	 * Constructs an empty instance
	 */
	protected nSharedMemoryInterface()
	{
		super();
	}

	/**
	 * Constructs a new instance
	 * 
	 * @param name the name for the driver
	 * @param protocol the protocol to use for the driver
	 * @param host the host to use for the driver
	 * @param port the port to use for the driver
	 * @param connectedNetwork true if on the connected network
	 */
	protected nSharedMemoryInterface(String name, String protocol, String host, int port, boolean connectedNetwork)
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
	protected nSharedMemoryInterface(fSharedMemoryConfig config, nInterfaceManager manager)
			throws nAdminIllegalArgumentException
	{
		super(config, manager);
		// The buffer size and timeout from the config override whatever the superclass set.
		this.setBufferSize(config.getBufferSize());
		this.setTimeout(config.getTimeout());
	}

	/**
	 * Constructs a new instance of the corresponding 'server-side' instance
	 * 
	 * @return the new 'server-side' instance
	 */
	protected fDriverConfig convert()
	{
		String path = getDirectoryPath();
		// The buffer size and timeout written here are the values the config constructor reads
		// back.
		return new fSharedMemoryConfig(getName(), path, getBufferSize(), getTimeout());
	}

}
