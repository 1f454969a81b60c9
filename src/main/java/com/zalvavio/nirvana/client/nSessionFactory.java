/*
 * Creates, tracks and closes client sessions through one static registry. Each create path builds
 * an nSession from attributes, user name, password and an optional reconnect handler, then records
 * it in the registry. createMultiplexed first looks in the registry for a session that reaches the
 * same set of addresses. When multiplexing is on, it builds a child nSession from that session.
 * close and shutdown take sessions out of the registry and close them. The static initializer
 * reads the system properties that choose the write handler type and multiplexing before any
 * factory method can run.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.base.fRuntime;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.io.fConnectionSettings;
import com.zalvavio.foundation.io.fWriteHandlerFlushManager;
import com.zalvavio.foundation.utils.fEnvironment;

public class nSessionFactory 
{
        /**
         * Set from fEnvironment.isAnApplet() before setupEnv runs; when true, setupEnv reads no
         * system property.
         */
        private static boolean isApplet;
        
        /**
         * Set only in setupEnv from the EnableMultiplexed property, which defaults to "true" and
         * is compared ignoring case; in an applet it keeps the field default of false.
         */
        private static boolean sEnableMultiplexedSessions;
        
        /**
        *  Maximum write queue delay handed to fConnectionSettings when a session is created.
        */
        private static long writeDelay;

		private static final Vector<nSession> sessionList;

        /**
         * Holds the result of fJDKHelper.setupEnvironment(), which is called last in the static
         * initializer.
         */
        protected static boolean hasSetupEnv;

		static
		{
			// isApplet is set before setupEnv, which reads no property in a sandbox; sessionList is
			// assigned afterwards and is not used by setupEnv.
			isApplet = fEnvironment.isAnApplet();
			setupEnv();
			writeDelay = 1;
			sessionList = new Vector<nSession>();
			hasSetupEnv = fJDKHelper.setupEnvironment();
		}
		
	    /**
	     * Maps the WriteHandler property, ignoring case, to the standard, direct or queued write
	     * handler type. Any other value leaves the type unchanged, and an exception from the
	     * setter is ignored. The flush count step for non-server runtimes runs even in an applet.
	     * The method always returns true.
	     */
	    private static boolean setupEnv() {
			if(!isApplet)
			{
				String tmp = System.getProperty("WriteHandler");
				if (tmp != null)
				{
					try
					{
						if (tmp.equalsIgnoreCase("standard"))
						{
							nConstants.setWriteHandlerType(nConstants.sStandardWriteHandler);
						}
						else if (tmp.equalsIgnoreCase("direct"))
						{
							nConstants.setWriteHandlerType(nConstants.sDirectWriteHandler);
						}
						else if (tmp.equalsIgnoreCase("queued"))
						{
							nConstants.setWriteHandlerType(nConstants.sQueuedWriteHandler);
						}
					}
					catch(Exception e) {}
				}
				
				tmp = System.getProperty("EnableMultiplexed", "true");
				sEnableMultiplexedSessions = false;
				if (tmp != null)
				{
					sEnableMultiplexedSessions = tmp.equalsIgnoreCase("true");
				}
			}

			if (!fRuntime.isServer()) {
				// set msg write queue bundling threshold to one.
				fWriteHandlerFlushManager.getInstance().setFlushCount(1);
			}

			return true;

		}

		public static nSession createMultiplexed(nSession session) throws nIllegalArgumentException
		{
			return createMultiplexed(session,null,null);
		}
		
		public static nSession createMultiplexed(nSession session, String userName) throws nIllegalArgumentException
		{
			return createMultiplexed(session,userName,null);
		}

		public static nSession createMultiplexed(nSession session, String userName, String password) throws nIllegalArgumentException
		{
			if (session == null)
			{
				throw new nIllegalArgumentException("Null nSession supplied");
			}

			nSession rc = null;
			// When multiplexing is off, a separate session is built from the same attributes, with
			// the identity a multiplexed one gets: the given user name and password, or the
			// parent's when no user name is given.
			if (sEnableMultiplexedSessions)
			{
				// The parent session is locked while the child is built; it is registered after, as
				// a call by attributes holds the registry while it takes the parent.
				synchronized (session)
				{
					rc = new nSession(session, userName, password);
				}
				recordSession(rc);
			} else
			{
				rc = create(session.getAttributes(), (userName == null) ? session.myUsername : userName,
						(userName == null) ? session.myPassword : password);
			}

			return rc;

		}

		public static nSession createMultiplexed(nSessionAttributes attributes) throws nIllegalArgumentException,
		nSessionNotConnectedException
		{
			return createMultiplexed(attributes,null,null);
		}
		
		public static nSession createMultiplexed(nSessionAttributes attributes, String userName) throws nIllegalArgumentException,
		nSessionNotConnectedException
		{
			return createMultiplexed(attributes,userName,null);
		}
		
		public static nSession createMultiplexed(nSessionAttributes attributes, String userName, String password) throws nIllegalArgumentException,
		nSessionNotConnectedException
		{
			if (attributes == null)
			{
				throw new nIllegalArgumentException("Null nSessionAttributes supplied");
			}

			synchronized (sessionList)
			{

				for (int i = 0; i < sessionList.size(); i++)
				{

					nSession session = sessionList.elementAt(i);

					// A registered session matches when it has the same number of addresses and
					// each address of the new attributes equals, as a string, some address of that
					// session, in any order. For example, a,b matches b,a. An exception while
					// reading a detail counts as no match for that pair.
					if (attributes.getNumberOfConnections() == session.getAttributes().getNumberOfConnections())
					{
						boolean foundSession = true;
						for (int x = 0; x < attributes.getNumberOfConnections(); x++)
						{
							boolean foundAttribute = false;
							for (int y = 0; y < session.getAttributes().getNumberOfConnections(); y++)
							{
								try
								{
									if (session.getAttributes().getConnectionDetail(y).equals(attributes.getConnectionDetail(x)))
									{
										foundAttribute = true;
										break;
									}
								}
								catch (Exception e)
								{
								}
							}
							if (foundAttribute == false)
							{
								foundSession = false;
								break;
							}
						}

						if (foundSession == true)
						{
							// A match is reused only while it is connected; a matching session
							// that is not connected raises an exception, and no new session is
							// made. This call runs with sessionList still held, and recordSession
							// takes that lock again, which the same thread may do.
							if( session.isConnected() ) {
								return createMultiplexed(session,userName,password);
							} else {
								throw new nSessionNotConnectedException("session not connected");
							}
						}
					}
				}
			}
			
			// With no match and a null user name, create(attributes) is used, which takes
			// fEnvironment.getUsername() and a null password, so any password given here is
			// dropped.
			if( userName != null ){
				return create(attributes, userName, password);
			} else {
				return create(attributes);
			}
		}

		public static nSession create(nSessionAttributes attributes) throws nIllegalArgumentException
		{
			return nSessionFactory.create(attributes, fEnvironment.getUsername(), null);
		}

		public static nSession create(nSessionAttributes attributes, nReconnectHandler handler) throws nIllegalArgumentException
		{
			return nSessionFactory.create(attributes, handler, fEnvironment.getUsername(), null);
		}

		public static nSession create(nSessionAttributes attributes, nReconnectHandler handler, String userName) throws nIllegalArgumentException
		{
			return create(attributes, handler, userName, null);
		}

		public static nSession create(nSessionAttributes attributes, nReconnectHandler handler, String userName, String password) throws nIllegalArgumentException
		{
			return nSessionFactory.create(attributes, userName, password, handler, true);
		}
        
		public static nSession create(nSessionAttributes attributes, String userName) throws nIllegalArgumentException
		{
			return create(attributes, userName, null);
		}
		
		public static nSession create(nSessionAttributes attributes, String userName, String password) throws nIllegalArgumentException
		{
			return nSessionFactory.create(attributes, userName, password, null, false);
		}

		/**
		 * Shared by every public create overload. specifyHandler is true only for the overloads
		 * that take a handler, so only they reject a null handler; the others pass null. The
		 * static write queue delay is set on each call, before the arguments are checked.
		 */
		private static nSession create(nSessionAttributes attributes, String userName, String password, nReconnectHandler handler, boolean specifyHandler) throws nIllegalArgumentException
		{
			fConnectionSettings.writeQueueMaxDelay = writeDelay;
			
			if (attributes == null)
			{
				throw new nIllegalArgumentException("Null nSessionAttributes supplied");
			}

			if (specifyHandler && handler == null)
			{
				throw new nIllegalArgumentException("Null nReconnectHandler supplied");
			}
			
			nSession oSession = new nSession(attributes, handler, userName, password);
			nSessionFactory.recordSession(oSession);
			return oSession;
		}

		public static void close(nSession oSession) throws nIllegalArgumentException
		{
			if (oSession == null)
			{
				throw new nIllegalArgumentException("Null session supplied");
			}
			
			boolean rc = false;
			synchronized (sessionList)
			{
				rc = sessionList.remove(oSession);
			}
			// The session is closed even when it was not registered; the Unknown session exception
			// is raised only after that close.
			oSession.mainClose();											
			
			if (rc == true)
			{
				return;
			}
			else
			{
				throw new nIllegalArgumentException("Unknown session");				
			}	    	
		}

		
		/**
		 * Takes and closes registered sessions one at a time while holding sessionList, so
		 * concurrent create or close calls wait until the registry is empty. An error from one
		 * close is ignored so that the rest still close.
		 */
		public static void shutdown() {
			synchronized (sessionList) {
				while (sessionList.size() != 0) {
					nSession session = sessionList.elementAt(0);
					sessionList.remove(0);
					try {
						session.mainClose();						
					} catch (Exception e) {
						//eat any error here
					}
				}
			}
		}

		protected static void recordSession(nSession session) 
		{
			synchronized (sessionList)
			{
				sessionList.add(session);
			}
		}

		/**
		 * Counts sessions still in the registry, including multiplexed children, since they are
		 * recorded too.
		 */
		public static int getNoVended() {
			synchronized (sessionList) {
				return sessionList.size();
			}
		}

	}
