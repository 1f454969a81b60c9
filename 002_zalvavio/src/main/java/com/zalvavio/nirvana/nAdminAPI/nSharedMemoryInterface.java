package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fSharedMemoryConfig;

/**
 * Adapter used by Nirvana to receive inbound connections from Clients using the
 * shm:// protocol
 */
public class nSharedMemoryInterface extends nInterface {

	/**
	 * Default receive buffer size set by both public constructors.
	 */
	public static final int sDefaultBufferSize = 1024000;
	/**
	 * Default timeout used by the directory-name constructor.
	 */
	public static final int sDefaultTimeout = 20000;

	/**
	 * Adapter used by Nirvana to receive inbound connections from Clients using
	 * the shm:// protocol
	 * 
	 * @param aTimeout
	 *            the timeout
	 * @throws nAdminIllegalArgumentException
	 *             if the parameters are invalid
	 */
	public nSharedMemoryInterface(long aTimeout) throws nAdminIllegalArgumentException {
		// Adapter and port are fixed here; for shm the adapter is the directory path that
		// getDirectoryPath returns.
		super("unassigned", "shm", "localhost", 9000, true);
		// Clamped because the timeout field is an int: 3000000000 becomes 2147483647 instead of
		// wrapping.
		if (aTimeout > Integer.MAX_VALUE) myAuthTimeOut = Integer.MAX_VALUE;
		else myAuthTimeOut = (int) aTimeout;
		setBufferSize(sDefaultBufferSize);
	}

	/**
	 * Adapter used by Nirvana to receive inbound connections from Clients using
	 * the shm:// protocol
	 * 
	 * @param aInterfaceName
	 *            the directory
	 * @throws nAdminIllegalArgumentException
	 *             if the parameters are invalid
	 */
	public nSharedMemoryInterface(String aInterfaceName) throws nAdminIllegalArgumentException {
		super("unassigned", "shm", aInterfaceName, 9000, true);
		myAuthTimeOut = sDefaultTimeout;
		setBufferSize(sDefaultBufferSize);
	}

	/**
	 * Get the directory path
	 * 
	 * @return the path
	 */
	public String getDirectoryPath() {
		return myAdapter;
	}

	/**
	 * Sets the directory path
	 * 
	 * @param aDirectory
	 *            the path
	 */
	public void setDirectoryPath(String aDirectory) {
		myAdapter = aDirectory;
	}

	/**
	 * Get the buffersize
	 * 
	 * @return the buffersize
	 */
	public int getBufferSize() {
		// The buffer size is kept as the inherited receive buffer size, so this getter and
		// getRecvBufferSize always agree.
		return getRecvBufferSize();
	}

	/**
	 * Sets the buffersize
	 * 
	 * @param aBufferSize
	 *            the new buffersize
	 */
	public void setBufferSize(int aBufferSize) {
		setRecvBufferSize(aBufferSize);
	}

	/**
	 * Sets the timeout
	 * 
	 * @param aTimeout
	 *            the new timeout
	 */
	public void setTimeout(int aTimeout) {
		myAuthTimeOut = aTimeout;
	}

	/**
	 * Get the timeout
	 * 
	 * @return the timeout
	 */
	public int getTimeout() {
		return myAuthTimeOut;
	}

	/**
	 * Get the URL
	 * 
	 * @return the URL
	 */
	public String getURL() {
		return myProtocol + "://" + myAdapter;
	}

	// ////
	// package level constructors
	// ////

	protected nSharedMemoryInterface() {}

	protected nSharedMemoryInterface(String aName, String protocol, String anAdapter, int aPort, boolean aDfltNetwork) throws nAdminIllegalArgumentException {
		super(aName, protocol, anAdapter, aPort, aDfltNetwork);
	}

	/**
	 * Buffer size and timeout are taken from the config after the base constructor, so the config
	 * values always win.
	 */
	protected nSharedMemoryInterface(fSharedMemoryConfig anIdt, nInterfaceManager aManager) throws nAdminIllegalArgumentException {
		super(anIdt, aManager);
		setBufferSize(anIdt.getBufferSize());
		setTimeout(anIdt.getTimeout());
	}

	// ////
	// protected methods
	// ////

	protected fDriverConfig convert() {
		// Writes back the same four values the config constructor reads, so a config passed
		// through this class comes back unchanged.
		fSharedMemoryConfig cfg = new fSharedMemoryConfig(getName(), getDirectoryPath(), getBufferSize(), getTimeout());
		return cfg;
	}

}
