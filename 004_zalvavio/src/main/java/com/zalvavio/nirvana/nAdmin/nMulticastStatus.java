package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.drivers.multicast.server.fMulticastServer;

/**
 * Status of a multicast interface. It travels as an nInterfaceStatus (the admin side reads every
 * interface status the same way) with the multicast values added to the same dictionary under
 * keys of their own, and the connected client count as its current vended count.
 */
public class nMulticastStatus extends nInterfaceStatus
{
  private static final byte[] sResource = "k".getBytes();
  private static final byte[] sClients = "l".getBytes();

  public nMulticastStatus()
  {
  }

  /**
   * Reads the multicast values of a status received as a plain nInterfaceStatus.
   */
  public nMulticastStatus(nInterfaceStatus aStatus)
  {
    myData = aStatus.myData;
  }

  /**
   * True if the status carries multicast values, i.e. was sent as an nMulticastStatus.
   */
  public boolean isMulticast()
  {
    return myData != null && myData.get(sClients) != null;
  }

  /**
   * @param aServer the multicast server bound to the interface; it gives the resource (the
   * interface's binding adapter) and the clients connected
   */
  public nMulticastStatus(String aInterfaceName, int aStatus, long aRx, long aTx, fMulticastServer aServer)
  {
    super(aInterfaceName, aStatus, aRx, aTx, null);
    if (aServer != null)
    {
      String resource = aServer.getConfig().getLocalBindingAdapter();
      myData.put(sResource, resource == null ? "" : resource);
      myData.put(sClients, aServer.getSize());
    }
  }

  /**
   * Name of the resource (adapter) the multicast instance is bound to, or null if not known.
   */
  public String getResourceName()
  {
    Object o = myData == null ? null : myData.get(sResource);
    return o == null ? null : o.toString();
  }

  /**
   * Number of clients connected to the multicast instance
   */
  public int getClientCount()
  {
    Object o = myData == null ? null : myData.get(sClients);
    return o instanceof Number ? ((Number) o).intValue() : 0;
  }
}
