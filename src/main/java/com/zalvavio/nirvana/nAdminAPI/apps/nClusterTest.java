/*
 * Connects to two realms given on the command line and, for each channel of the first realm, looks
 * up a channel under "/us/" plus the same full name in the second realm. Both realms' namespaces
 * are loaded before any lookup. When both channels are found as leaf nodes, and the first realm is
 * clustered, the first realm's cluster joins them as a remote cluster store. Any exception prints
 * its stack trace and exits with status 1; otherwise the program exits with status 0.
 */
package com.zalvavio.nirvana.nAdminAPI.apps;

import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;

/**
 * Example class that links to two realms and joins the channels of the first with the matching channels of the second
 */
public class nClusterTest {

	/**
	 * Link the two realms and join the channels
	 * @param args realm names
	 */
	public static void main(String[] args ) {

		// With fewer than two arguments the program prints usage and exits with status 1 before
		// connecting to anything.
		if( args.length < 2 ) {
			System.out.println("Usage :-");
			System.out.println("java com.zalvavio.nirvana.nAdminAPI.apps.nClusterTest <ClusterName> <realm1> [<realm2> .....] ");
			System.out.println("need at least two rnames, if one realms specified it deletes the named cluster");
			System.exit(1);
		}


		try 
		{
			if( args.length < 2 ) {
				System.out.println("Usage :-");
				System.out.println("java com.zalvavio.nirvana.nAdminAPI.apps.nClusterTest <ClusterName> <realm1> [<realm2> .....] ");
				System.out.println("need at least two rnames, if one realms specified it deletes the named cluster");
				System.exit(1);
			}

			// Only the first two arguments are read, and each is used directly as the session
			// attributes of one realm.
			nRealmNode realm = new nRealmNode(new nSessionAttributes(args[0] ));
			nRealmNode realmb = new nRealmNode(new nSessionAttributes(args[1] ));

            // Both realms are waited on before the channel loop so that findNode has each realm's
            // namespace to search.
            realm.waitForEntireNameSpace();
            realmb.waitForEntireNameSpace();

            System.err.println("We now have a link to both clusters");

            // cl1 is the cluster that receives every join call below; the second realm's
            // getCluster result is not kept.
            nClusterNode cl1 = realm.getCluster();
            realmb.getCluster();
            
            // Channel names come from the first realm's session, so channels that exist only in
            // the second realm are never joined.
            nChannelAttributes[] channels = realm.getSession().getChannels();
            for( int i=0;i<channels.length;i++ ) {
                if( realm.isClustered() ) {
                    nNode c1n = realm.findNode(channels[i].getName());
                    if( c1n != null  && c1n instanceof nLeafNode  ) {
                        // The second realm is searched under "/us/" plus the full name, so a
                        // channel with full name "a/b" is matched with "/us/a/b".
                        nNode c2n = realmb.findNode("/us/"+channels[i].getFullName());
                        if (c2n != null  && c2n instanceof nLeafNode) {
                            System.err.println("Joining channel "+c1n.getAbsolutePath()+" with "+c2n.getAbsolutePath());
                            // The first realm's leaf is passed first and the second realm's leaf
                            // second; the other arguments are fixed for every join.
                            cl1.joinRemoteClusterStore((nLeafNode)c1n, (nLeafNode)c2n, true, 10, null, true);
                        }
                    }
                }
            }
		}
		catch(Exception e ) {
			e.printStackTrace();
			System.exit(1);
		}

		System.exit(0);
	}
}
