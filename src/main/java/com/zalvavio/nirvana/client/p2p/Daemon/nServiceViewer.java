/*
 * Command-line tool that opens a service factory with the arguments as session attributes and
 * prints, for each listed service, whether it is remote, its name and its description. Any startup
 * error is printed as a stack trace rather than thrown.
 */
package com.zalvavio.nirvana.client.p2p.Daemon;

import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.p2p.nServiceFactory;
import com.zalvavio.nirvana.client.p2p.nServiceInfo;

import java.util.Enumeration;

public class nServiceViewer
{
	public nServiceViewer( String[] args) throws Exception
	{
		nSessionAttributes attrs = new nSessionAttributes(args);
		nServiceFactory f = new nServiceFactory(attrs);
		Enumeration e = f.getAllServices();
		while( e.hasMoreElements() )
		{
			nServiceInfo info = (nServiceInfo)e.nextElement();
			System.out.println("Remote = " + info.isRemote());
			System.out.println("Name = " + info.getName());
			System.out.println("Desc = " + info.getDescription());
		}
	}
	public static void main( String[] args)
	{
		try
		{
			nServiceViewer viewer = new nServiceViewer(args);
		}
		catch( Exception E)
		{
			E.printStackTrace();
		}
	}
}
