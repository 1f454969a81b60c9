/*
 * Lists secure channels for a realm as a synchronous event and can carry the name of one requested
 * channel. A request is built with just a name; channels are added with addChannel. It serializes
 * by overriding readExternal and writeExternal around the superclass data: a presence flag, a
 * count and then each channel, followed by a presence flag and then the name.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.nAdmin.nSecureChannel;

import java.io.IOException;
import java.util.Vector;

/**
 * 
 * A map of channels associated with a realm.
 */

public class nChannelMap extends nSynchronous
{
  static public String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.9 $";   //$NON-NLS-1$


  private Vector myChannelList;
  private nSecureChannel myChannel;
	/**
	 * Null means no single channel was asked for; writeExternal then sends only a false flag.
	 */
	private String channelName = null;

  public nEvent createInstance()
  {
  	return new nChannelMap();
  }
  
  public nChannelMap()
  {
    super(nEventFactory.CHANNEL_MAP);
    myChannelList = new Vector();
  }

  /**
   * Create an instance of this class
   * @param s the name of the requested channel
   */
  public nChannelMap(String s)
  {
    super(nEventFactory.CHANNEL_MAP);
    myChannelList = new Vector();
	channelName = s;
  }

  /**
   * Add a channel to the list
   *
   * @param aChannel
   */
  public void addChannel(nSecureChannel aChannel)
  {
    // The list is created lazily because readExternal can leave it unset or replace it.
    if (myChannelList == null) myChannelList = new Vector();
    myChannelList.addElement(aChannel);
  }
  
  public Vector getChannels()
  {
  	return myChannelList;
  }

	public String getRequestChannel()
	{
		return channelName;
	}
  
  public void readExternal(fEventInputStream aInStream) throws IOException, ClassNotFoundException
  {
    super.readExternal(aInStream);
    // A false flag leaves the list as it was, which is the empty Vector from the constructor when
    // the event comes from createInstance.
    if (aInStream.readBoolean())
    {
      myChannelList = new Vector();
      int num = aInStream.readInt();
      // Each entry is rebuilt as a new nSecureChannel reading its own data, in the order
      // writeExternal wrote them.
      for (int i = 0; i < num; ++i)
      {
		nSecureChannel t = new nSecureChannel();
		t.readExternal(aInStream);
		myChannelList.addElement(t);
      }
    }
	if(aInStream.readBoolean())
	{
		channelName = aInStream.readString();
	}
	else
	{
		channelName = null;
	}
  }
  
  public void writeExternal(fEventOutputStream aOutStream) throws IOException
  {
    super.writeExternal(aOutStream);
    // A null list is sent as a single false, while an empty list sends true and a count of 0. For
    // example, two channels and the name "x" give true, 2, channel, channel, true, "x".
    if (myChannelList != null)
    {
      aOutStream.writeBoolean(true);
      aOutStream.writeInt(myChannelList.size());
      for (int i = 0; i < myChannelList.size(); ++i)
      {
		// myChannel is only a scratch variable here and holds the last channel written afterwards.
		myChannel = (nSecureChannel) myChannelList.elementAt(i);
		myChannel.writeExternal(aOutStream);
      }
    }
    else
      aOutStream.writeBoolean(false);
	if(channelName != null)
	{
		aOutStream.writeBoolean(true);
		aOutStream.writeString(channelName);
	}
	else
	{
		aOutStream.writeBoolean(false);
	}
  }
}
