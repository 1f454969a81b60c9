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
  private static final byte[] sBytesSent = "p".getBytes();
  private static final byte[] sRetransmitted = "q".getBytes();
  private static final byte[] sResets = "r".getBytes();
  private static final byte[] sUnAcked = "s".getBytes();
  private static final byte[] sPacketsSent = "t".getBytes();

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
   * interface's binding adapter), the clients connected and what it has sent
   */
  public nMulticastStatus(String aInterfaceName, int aStatus, long aRx, long aTx, fMulticastServer aServer)
  {
    super(aInterfaceName, aStatus, aRx, aTx, null);
    if (aServer != null)
    {
      String resource = aServer.getConfig().getLocalBindingAdapter();
      myData.put(sResource, resource == null ? "" : resource);
      myData.put(sClients, aServer.getSize());
      myData.put(sBytesSent, aServer.getBytesSent());
      myData.put(sRetransmitted, aServer.getRetransmittedPackets());
      myData.put(sResets, aServer.getResetsSent());
      myData.put(sUnAcked, aServer.getUnAckedPacketCount());
      myData.put(sPacketsSent, aServer.getPacketsSent());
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
    return getInt(sClients);
  }

  public int getBytesSent()
  {
    return getInt(sBytesSent);
  }

  public int getRetransmittedPackets()
  {
    return getInt(sRetransmitted);
  }

  public int getResetsSent()
  {
    return getInt(sResets);
  }

  public int getUnAckedPacketQueueSize()
  {
    return getInt(sUnAcked);
  }

  public int getTotalPacketsSent()
  {
    return getInt(sPacketsSent);
  }

  private int getInt(byte[] aKey)
  {
    Object o = myData == null ? null : myData.get(aKey);
    return o instanceof Number ? ((Number) o).intValue() : 0;
  }
}
