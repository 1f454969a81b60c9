/*
 * Builds an in-process pair of loop connections from the first connection detail of loop type in
 * the driver factory's list, and falls back to the inherited default when no detail has that type.
 * The user name comes from the detail's file part, then the factory's user name, then "anonymous".
 * A "?disableQueueing" suffix on that name turns queueing off on both ends. The inner end is
 * registered with a new user request manager, and the outer end is returned.
 */
package com.zalvavio.nirvana.server.api.support;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fDriverFactory;
import com.zalvavio.foundation.drivers.fLocalDriver;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fDefaultConnectionFactory;
import com.zalvavio.foundation.io.fLoopConnection;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.server.cUserRequestManager;
import com.zalvavio.nirvana.server.tlr;

public class nConnectionFactory extends fDefaultConnectionFactory
{
	@Override
	public fConnection establishConnection(fDriverFactory driverFactory, fBaseEventFactory eventFactory, int methodTries, boolean login, int connect) throws Exception
	{
		Vector cd=driverFactory.getConnectionList();
		for (int i=0;i<cd.size();i++)
		{
			fConnectionDetails details=(fConnectionDetails) cd.elementAt(i);
			// type 6 is an in-process loop connection
			if (details.getType()==fConnectionDetails.s_loop)
			{
				boolean queueOn = true;
				// getUsername gives null for a null, blank or one-character file, so only a real
				// path such as "/bob" (giving "bob") is used before the fallbacks.
				String username=getUsername(details.getFile());
				if (username==null)
				{
					username=driverFactory.getUserName();
					if (username==null) username="anonymous";
				}
				// Strips a leading slash again, because the factory's user name has not passed
				// through getUsername.
				if (username.startsWith("/")) username=username.substring(1);
				// Only the first '?' splits the name: "bob?disableQueueing" gives user "bob" with
				// queueing off, while "bob?other" gives "bob" with queueing left on.
				if (username.indexOf("?")!=-1)
				{
					String name = username;
					username=username.substring(0,username.indexOf("?"));
					name=name.substring(username.length()+1);
					if (name.equalsIgnoreCase("disableQueueing"))
					{
						queueOn=false;
					}
				}
				fSubject sb= new fSubject(username, details.getHost());
				fDriver driver = new fLocalDriver(details.getHost(), details.getPort());
				fLoopConnection tail = new fLoopConnection(sb, driver, eventFactory);
				fLoopConnection root = new fLoopConnection(sb, tail, driver, eventFactory);
				tail.setEnableQueueing(queueOn);
				root.setEnableQueueing(queueOn);
				cUserRequestManager.allowLoopConnection(tail);
				driver.updateResource("SERVERIP", new Object[]{details.getHost(), username});
				cUserRequestManager um = new cUserRequestManager(tail,tlr.getInstance().allocateSessionId(),"loop",driver);
				try
				{
					// A failure to register the handler is only logged, and the outer connection
					// is still returned.
					tail.registerHandler(um.getHandler());
				} catch (Exception e)
				{
					fLogger.println(e);
				}
				return root;
			}
		}
		return super.establishConnection(driverFactory, eventFactory, methodTries, login, connect);
	}

	/**
	 * Trims the file, then drops one leading slash, so "  /x " gives "x" and "/" gives null.
	 */
	private String getUsername(String file)
	{
		String username=file;
		if (username!=null)
		{
			username=username.trim();
			if (username.length()>1)
			{
				if (username.startsWith("/")) username=username.substring(1);
				if (username.length()==0) username=null;
			}
			else username=null;
		}
		return username;
	}
}
