package com.zalvavio.foundation.utils;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fSocketDriver;
import com.zalvavio.foundation.drivers.fURLDriver;
import com.zalvavio.foundation.logger.fLogger;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class fResolveLocalInterface
{
	/**
	 * Returns a local interface for use with multicast communications, giving preference based on the supplied 
	 * driver interface towards IPv6 (else IPv4).
	 * <br><br>
	 * If the local interface supports IPv6/IPv4 (depending) it will be returned.
	 * otherwise the method will search for a bindable interface within this machine.
	 * @param aDriver driver interface
	 * @param aPreferIPv6 whether to prefer IPv6
	 * @return a bindable local interface or <font color="red">null</font> if one cant be found
	 * @throws SocketException
	 */
	public static NetworkInterface resolveLocalInterface(fDriver aDriver, boolean aPreferIPv6) throws SocketException
	{
        // Only a socket driver exposes a local address. Every other driver falls through to a scan
        // of all interfaces.
        if(aDriver instanceof fSocketDriver)
        {
        	InetAddress myAddress = ((fSocketDriver)aDriver).getLocalAddress();
        	NetworkInterface retNetworkInterface = NetworkInterface.getByInetAddress(myAddress);
        	return checkValidInterface(retNetworkInterface, aPreferIPv6);
        }
        else
        {
        	if (aDriver instanceof fURLDriver) {
        		fLogger.println(fLogger.sFailure, "Unable to resolve local interface whilst running NHP, please change protocol to NSP or set -DBindingInterface environment parameter.");
        	}
        	
    		return findPossibleValidInterface(aPreferIPv6);
        }
	}
	
	
	/**
	 * Returns a local interface for use with multicast communications, giving preference to IPv6 or IPv4
	 * @param aLocalIP IP
	 * @param aPreferIPv6 whether to prefer IPv6
	 * @return a bindable local interface of <font color="red">null</font> if one cant be found
	 * @throws SocketException if there are issues with the socket
	 * @throws UnknownHostException if the IP address is invalid
	 */
	public static NetworkInterface resolveLocalInterface(String aLocalIP, boolean aPreferIPv6) throws SocketException, UnknownHostException
	{
		InetAddress myAddress = InetAddress.getByName(aLocalIP);
    	NetworkInterface retNetworkInterface = NetworkInterface.getByInetAddress(myAddress);
    	return checkValidInterface(retNetworkInterface, aPreferIPv6);
	}
	
	private static NetworkInterface checkValidInterface(NetworkInterface aNic, boolean aPreferIPv6) throws SocketException
	{
    	// The interface is kept only if it supports multicast and has an address of the preferred
    	// family. Otherwise every interface is scanned.
    	if (aNic != null && aNic.supportsMulticast())
    	{
    		Enumeration<InetAddress> addrs= aNic.getInetAddresses();
    		while (addrs.hasMoreElements()) {
    			InetAddress x = addrs.nextElement();
    			// The preference is strict. With aPreferIPv6 set, a NIC with only IPv4 addresses
    			// is not accepted, and the reverse holds too.
    			if ( ((x instanceof Inet6Address) && aPreferIPv6) 
    				|| ((x instanceof Inet4Address) && !aPreferIPv6))
    					return aNic; 
    		}
    	}
    	
    	// if we get here then either the nic doesn't support multicast or it doesn't have a suitable inet address
    	
    	return findPossibleValidInterface(aPreferIPv6);
	}
	
	
	private static NetworkInterface findPossibleValidInterface(boolean aPreferIPv6) throws SocketException {
		
		// The first interface in enumeration order that meets the same multicast and family test
		// is returned.
		Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
		
		while (ifaces.hasMoreElements()) {
			NetworkInterface myNic = ifaces.nextElement();
			if (myNic.supportsMulticast()) {
				Enumeration<InetAddress> addrs= myNic.getInetAddresses();
				while (addrs.hasMoreElements()) {
        			InetAddress x = addrs.nextElement();
        			if ( ((x instanceof Inet6Address) && aPreferIPv6) 
        				|| ((x instanceof Inet4Address) && !aPreferIPv6))
        					return myNic;
				}
			}
		}

		// Null when no interface meets the test.
		return null;
	}
}
