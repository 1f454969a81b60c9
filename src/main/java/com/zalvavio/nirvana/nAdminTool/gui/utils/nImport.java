package com.zalvavio.nirvana.nAdminTool.gui.utils;

import com.zalvavio.nirvana.nAdminAPI.ImportExportParametersBuilder;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealm;
import com.zalvavio.nirvana.nAdminAPI.xml.NirvanaRealmParser;

import java.util.Observable;

/**
 * Imports a realm XML file, as written by the export, into a realm; the flags choose the parts
 * taken. Observers are told a status text when the import starts and when it ends.
 */
public class nImport extends Observable
{
	private final nRealmNode myRealm;
	private final String myFileName;
	private final ImportExportParametersBuilder myParameters;

	public nImport(nRealmNode aRealm, String aFileName, boolean aCluster, boolean aRealms, boolean aRealmAcl,
			boolean aRealmCfg, boolean aChannels, boolean aChannelAcls, boolean aJoins, boolean aDurables,
			boolean aQueues, boolean aQueueAcls, boolean aInterfaces, boolean aPlugins, boolean aVia,
			boolean aScheduler, boolean aDatagroups, boolean aJndi)
	{
		myRealm = aRealm;
		myFileName = aFileName;
		myParameters = ImportExportParametersBuilder.createParametersBuilder()
				.setClusterProcessing(aCluster)
				.setRealmsProcessing(aRealms)
				.setRealmAclProcessing(aRealmAcl)
				.setRealmCfgProcessing(aRealmCfg)
				.setChannelsProcessing(aChannels)
				.setChannelAclsProcessing(aChannelAcls)
				.setJoinsProcessing(aJoins)
				.setDurablesProcessing(aDurables)
				.setQueuesProcessing(aQueues)
				.setQueueAclsProcessing(aQueueAcls)
				.setInterfacesProcessing(aInterfaces)
				.setPluginsProcessing(aPlugins)
				.setViaProcessing(aVia)
				.setSchedulerProcessing(aScheduler)
				.setDatagroupsProcessing(aDatagroups)
				.setJndiProcessing(aJndi);
	}

	/**
	 * Reads the whole file first, so a file that cannot be read changes nothing on the realm.
	 */
	public void doImport() throws Exception
	{
		NirvanaRealm realm = NirvanaRealmParser.getNirvanaRealm(myFileName);
		tell("Importing " + myFileName + " into " + myRealm.getName());
		myRealm.importConfiguration(realm, myParameters);
		tell("Imported " + myFileName + " into " + myRealm.getName());
	}

	private void tell(String aStatus)
	{
		setChanged();
		notifyObservers(aStatus);
	}
}
