package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelImpl;

/**
 * This class wraps a com.zalvavio.nirvana.client.nChannel.
 */

public class nTXChannel extends nChannel
{
  static public String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.3 $";   //$NON-NLS-1$


    /**
     * Create a new nTXChannel instance.
     *
     * @param aChannel The channel implementation for the underlying transport
     */
	public nTXChannel(nChannelImpl aChannel) throws nBaseClientException
	{
	  // Unlike nStatusChannel, this constructor declares nBaseClientException, so callers have to
	  // handle it.
	  super(aChannel,false);
	}
}
