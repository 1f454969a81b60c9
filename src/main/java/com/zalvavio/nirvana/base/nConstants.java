package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fConnectionSettings;
import com.zalvavio.foundation.utils.fEnvironment;

public class nConstants
{
	/** Logger of the base classes shared by client and server */
	public static final com.zalvavio.foundation.logger.fLogging logger = com.zalvavio.foundation.logger.fLoggingFactory.getLogger(nConstants.class.getPackage().getName());

	/**
	 * @param aDataDir the data directory of a realm server
	 * @return the lock file a running realm server keeps in that directory
	 */
	public static java.io.File getNewLockFileRef(String aDataDir)
	{
		return new java.io.File(aDataDir + java.io.File.separator + "RealmServer.lck");
	}

	static public String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.54 $";
	final static public String sRealmSpecific = "/RealmSpecific";
	final static public String sMyStatusChannelName = sRealmSpecific + "/NirvanaStatusChannel";
	final static public String sMyTXChannelName = sRealmSpecific + "/NirvanaTxChannel"; 
	final static public String sMyTXClusterChannelName = sRealmSpecific + "/NirvanaTxClusterChannel"; 
	public final static String sDefContextChannelName = "/naming/defaultContext";
	public static final int CHAN_RELIABLE = 1;
	public static final int CHAN_PERSISTENT = 2;
	public static final int CHAN_MIXED = 3;
	public static final int CHAN_SIMPLE = 4;
	public static final int CHAN_TRANSIENT = 5;
    public static final int CHAN_JDBC = 6;
    public static final int CHAN_OFF_HEAP = 7;
    public static final int CHAN_PAGED = 8;
	/**
	 * Indexed by the CHAN_* codes above. Slot 0 is unused ("N/A"), and slots 1 to 8 match
	 * CHAN_RELIABLE through CHAN_PAGED. A new type needs its name at the same index.
	 */
	public static final String[] CHAN_TYPES = { "N/A", "Reliable", "Persistent",
		"Mixed", "Simple", "Transient", "JDBC", "Off_Heap", "Paged" };
	public static final int CHAN_MODE_NORMAL = 100;
	public static final int CHAN_MODE_QUEUE = 101;
	
	public static final int DICTIONARY_STAMPING_ENABLED = 1;
	public static final int DICTIONARY_STAMPING_DISABLED = -1;
	public static final int DICTIONARY_STAMPING_DEFAULT = 0;

	
	/**
	 * The default time to live for this store.
	 * Messages which have remained in the store for longer than this value
	 * will be purged from the store automatically
	 */
	public static int DEFAULT_STORE_TTL = 0;
	
	
	public static int DEFAULT_STORE_CAPACITY = 0;
	
	private static long EVENTWAIT = 60000;
	private static long TXPUBWAIT = 20000;

	private static long SLEEP = 50;
	/**
	 * The low mark is meant to stay below the high mark (1000 vs 3000) so that blocking and
	 * resuming do not flip on every message.
	 */
	private static int sMySubLowWater = 1000;
	private static int sMySubHighWater = 3000;

	private static boolean sReconnectAfterAccessRevoked = true;
	private static boolean sReconnectImmediately = false;
    private static long sReconnectInterval = 2000;
	private static boolean sOldMergeBehaviour = false; //Use the old markup for multithreaded L2 and above subscriptions
	
	public static boolean debug = false;

	/**
	 * Sleep resolution used by api session update threads
	 */
	public static long getSLEEP()
	{
		return SLEEP;
	}

	/**
	 * Sleep resolution used by api session update threads
	 */
	public static void setSLEEP( long newSleep )
	{
		SLEEP = newSleep;
	}

	/**
	 * Get the maximum time to wait for session to flush a tx publish request out.
	 */
	public static long getTXPUBWAIT()
	{
		return TXPUBWAIT;
	}

	/**
	 * Set the maximum time to wait for session to flush a tx publish request out.
	 */
	public static void setTXPUBWAIT( long newTXPubWait )
	{
		TXPUBWAIT = newTXPubWait;
	}

	/**
	 * Get the maximum time to wait for publish request on the remote nirvana
	 */
	public static long getEVENTWAIT()
	{
		return EVENTWAIT;
	}

	/**
	 * Get the interval between auto reconnects
	 */
	public static long getReconnectInterval()
	{
		return sReconnectInterval;
	}

	/**
	 * Set the interval between auto reconnects
	 */
	public static void setReconnectInterval( long reconnectInterval )
	{
	    sReconnectInterval = reconnectInterval;
	}

	/**
	 * Should autoreconnect attempt reconnect as soon as disconnected, rather than using reconnect interval
	 */
	public static boolean getReconnectImmediately()
	{
		return sReconnectImmediately;
	}

	/**
	 * Should autoreconnect attempt reconnect as soon as disconnected, rather than using reconnect interval
	 */
	public static void setReconnectImmediately( boolean reconnectImmediately )
	{
	    sReconnectImmediately = reconnectImmediately;
	}

	/**
	 * Set the keep alive interval
	 */
	public static void setKeepAliveInterval( long keepAlive )
	{
		fConnection.setKeepAlive(keepAlive);
	}

	/**
	 * Get the keep alive interval
	 */
	public static long getKeepAliveInterval()
	{
		return fConnection.getKeepAlive();
	}

	/**
	 * Set the maximum time to wait for publish request on the remote nirvana
	 */
	public static void setEVENTWAIT( long newEventWait )
	{
		EVENTWAIT = newEventWait;
	}

	/**
	 * Get low water for Subscription thread buffer.
	 * When the subscribers buffer drops below this value, subscription resumes
	 */
	public static int getSubLowWater()
	{
		return sMySubLowWater;
	}

	/**
	 * Set low water for Subscription thread buffer.
	 * When the subscribers buffer drops below this value, subscription resumes
	 */
	public static void setSubLowWater( int subLowWater )
	{
		sMySubLowWater = subLowWater;
	}

	/**
	 * Get high water for the connection's publish buffer.
	 * When the connection's buffer is at or exceeds this value, it is permitted to block
	 * publishes
	 */
	public static int getConnectionQueueHighWater()
	{
		return fConnectionSettings.getHWMark();
	}
	
	/**
	 * Set high water for the connection's publish buffer.
	 * When the connection's buffer is at or exceeds this value, it is permitted to block
	 * publishes
	 */
	public static void setConnectionQueueHighWater( int newHighWater )
	{
		fConnectionSettings.setHWMark(newHighWater);
	}
	
	/**
	 * Get low water for the connection's publish buffer.
	 * When the connection's buffer is at or exceeds high water value, it is permitted to block
	 * publishes until the buffer has cleared back to this level
	 */
	public static int getConnectionQueueLowWater()
	{
		return fConnectionSettings.getLWMark();
	}
	
	/**
	 * Set low water for the connection's publish buffer.
	 * When the connection's buffer is at or exceeds high water value, it is permitted to block
	 * publishes until the buffer has cleared back to this level
	 */
	public static void setConnectionQueueLowWater( int newLowWater )
	{
		fConnectionSettings.setLWMark(newLowWater);
	}	

	/**
	 * Get block weighting for the connection's publish buffer.
	 * When the block weighting is zero only the connection's buffer
	 * is used to calculate if the api should block on  Async publish
	 */
	public static int getConnectionBlockWeighting()
	{
		return fConnectionSettings.getBlockWeighting();
	}

	/**
	 * Set block weighting for the connection's publish buffer.
	 * When the block weighting is zero only the connection's buffer
	 * is used to calculate if the api should block on  Async publish
	 */
	public static void setConnectionBlockWeighting( int newBlockWeight )
	{
		fConnectionSettings.setBlockWeighting(newBlockWeight);
	}


	/**
	 * Get high water for Subscription thread buffer.
	 * When nConnection.size() exceeds this value the system blocks
	 * until the subscriber has caught up
	 */
	public static int getSubHighWater()
	{
		return sMySubHighWater;
	}

	/**
	 * Set high water for Subscription thread buffer.
	 * When nConnection.size() exceeds this value the system blocks
	 * until the subscriber has caught up
	 */
	public static void setSubHighWater( int subHighWater )
	{
		sMySubHighWater = subHighWater;
	}

	/**
	 * Set the number of millis publish will block while waiting for 
	 * connection to subside
	 */
	public static void setBlockLimit( int newBlockLimit )
	{
		fConnectionSettings.setBlockLimit(newBlockLimit);
	}
	
	/**
	 * This limit is used when the client is performing some action that will 
	 * affect the client connection itself and not really the nirvana Server. The 
	 * client still has to wait for the send queue to go below the LWM first before progressing
	 *   
	 * @param newBlockLimit milliseconds to wait
	 */
	public static void setAccessWaitLimit( int newBlockLimit )
	{
		fConnectionSettings.setAccessWaitLimit(newBlockLimit);
	}	
	
	/**
	 * When the client is waiting for a particular queue size to be reached on the client side
	 * 
	 * @param newBlockLimit milliseconds to wait
	 */
	public static void setPushWaitLimit( int newBlockLimit )
	{
		fConnectionSettings.setPushWaitLimit(newBlockLimit);
	}	
	
	/**
	 * The maximum number of millis a push operation will block for.
	 */
	public static int getPushWaitLimit()
	{
		return fConnectionSettings.getPushWaitLimit();
	}
	
	/**
	 * Milliseconds a client-side action waits for the send queue, as set by setAccessWaitLimit.
	 */
	public static int getAccessWaitLimit()
	{
		return fConnectionSettings.getAccessWaitLimit();
	}
	
	/**
	 * Get the number of millis publish will block while waiting for 
	 * connection to subside
	 */
	public static int getBlockLimit()
	{
		return fConnectionSettings.getBlockLimit();
	}

	/**
	 * Replace any :: and \ separators with the forward slash and collapse
	 * double slashes to permit a common form of channel names
	 */
	public static String validate( String channelname )  throws Exception
	{
		// The order matters. Separators are turned into '/' before doubles are collapsed, so
		// "test::folder" becomes "test/folder" and then "/test/folder".
		if (channelname.contains("\\"))
		{
			channelname = channelname.replace('\\', '/');
		}
		if (channelname.contains("::"))
		{
			// replaceAll takes a regex, but "::" has no special characters and so matches
			// literally.
			channelname = channelname.replaceAll("::", "/");
		}
		if (channelname.contains("//"))
		{
			channelname = channelname.replace("//", "/");
		}
		// check chars - should only be letters, digits, _ - # and / 
		checkName(channelname);
	
		// A multi-segment name gets a leading slash, for example "test/folder" becomes
		// "/test/folder".
		if (channelname.indexOf("/", 1) != -1)
		{
			if (channelname.charAt(0) != '/')
			{
				channelname = "/" + channelname;
			}
		}
		// An empty string throws StringIndexOutOfBoundsException here. Input "/" becomes "" and is
		// returned empty.
		if (channelname.charAt(channelname.length() - 1) == '/')
		{
			channelname = channelname.substring(0, channelname.length() - 1);
		}
		if (channelname.length() > 0)
		{
			// A single segment loses its leading slash, so "/abc" becomes "abc". "/a/b" keeps it.
			if (channelname.charAt(0) == '/')
			{
				if (channelname.length() > 1)
				{
					if (channelname.indexOf("/", 1) == -1)
					{
						channelname = channelname.substring(1);
					}
				}
			}
		}
		return channelname;
	}

	/**
	 * Unlike validate, this does not convert "::" and keeps the leading slash on a single segment.
	 * It also collapses runs of slashes completely.
	 */
	public static String validateMountPoint( String channelname ) throws Exception
	{
		String s = channelname;
		if ((s.indexOf(' ') != -1) || (s.indexOf(' ') != -1))
		{
			throw new Exception("Illegal name");
		}
		s = s.replace('\\', '/');
		s = checkName(s);
		if (s.indexOf("/", 1) != -1)
		{
			if (s.charAt(0) != '/')
			{
				s = "/" + s;
			}
		}
		if (s.charAt(s.length() - 1) == '/')
		{
			s = s.substring(0, s.length() - 1);
		}
		// Removes one slash per pass, so "a///b" goes to "a//b" and then to "a/b".
		while (s.indexOf("//") != -1)
		{
			s = s.substring(0, s.indexOf("//"))
					+ s.substring(s.indexOf("//") + 1);
		}
		return s;
	}

	/**
	 * Returns the input unchanged or throws an Exception with the position of the first bad
	 * character. Allowed characters are Unicode letters and digits plus '/', '-', '_' and '#'. A
	 * '.' or ':' is rejected.
	 */
	private static String checkName( String s ) throws Exception
	{
		for (int x = 0; x < s.length(); x++)
		{
			char y = s.charAt(x);
			if (Character.isWhitespace(y))
			{
				throw new Exception("Illegal name : Illegal charater at pos : "
						+ x);

			}
			else if (Character.isIdentifierIgnorable(y))
			{
				throw new Exception("Illegal name : Illegal charater at pos : "
						+ x);

			}
			else if (!Character.isDefined(y))
			{
				throw new Exception("Illegal name : Illegal charater at pos : "
						+ x);

			}
			else if (Character.isISOControl(y))
			{
				throw new Exception("Illegal name : Illegal charater at pos : "
						+ x);

			}
			else if (Character.isSpaceChar(y))
			{
				throw new Exception("Illegal name : Illegal charater at pos : "
						+ x);

			}
			else if (!Character.isLetterOrDigit(y))
			{
				// Only these four punctuation characters pass. Everything else that is not a
				// letter or digit is refused.
				if ((y != '/') && (y != '-') && (y != '_') && (y != '#'))
				{
					throw new Exception("Illegal name : Illegal charater at pos : " + x);
				}
			}

		}
		return s;
	}

	public static boolean doReconnectAfterACLRevoked()
	{
		return sReconnectAfterAccessRevoked;
	}

	public static void setReconnectAfterACLRevoked( boolean newValue )
	{
		sReconnectAfterAccessRevoked = newValue;
	}

	public static int getInitialConnectionTimeout()
	{
		return fConnectionSettings.getSocketConnectTimeout();
	}

	public static void setInitialConnectionTimeout(int initialConnectionTimeout)
	{
		fConnectionSettings.setSocketConnectTimeout(initialConnectionTimeout);
	}
	
	public static void setPermittedKeepAlivesMissed(int AmountOfMissedKAs)
	{
		// Writes the settings field directly, with no range check. Zero and negative values pass
		// through.
		fConnectionSettings.sPermittedMissedKeepAlives = AmountOfMissedKAs;		
	}

	public static boolean isOldMergeBehaviour()
	{
		return sOldMergeBehaviour;
	}

	public static void setOldMergeBehaviour(boolean oldMergeBehaviour)
	{
		sOldMergeBehaviour = oldMergeBehaviour;
	}

	/**
	 * Read once when the class loads. A later change to the environment has no effect.
	 */
	public static final boolean sNamedPriorityDebug = fEnvironment.isDebugEnabled("NamedPriority");
	
	/**
	 * Prints validate results for sample separator styles to stderr. Failures print their stack
	 * trace and the loop continues.
	 */
	public static void main( String[] args ) 
	{
		String[] inputs = new String[]{"/test/folder/","\\test\\folder\\","/","test::folder","test/folder","test/folder/"};
		
		for (String string : inputs)
		{
			try
			{
				System.err.println("validate("+string+") = " + nConstants.validate(string));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
