/*
 * Keeps a realm node's status-broadcast interval and its config groups in step with configuration
 * changes. Changes arrive either as a batch of changed config objects through go, or as single
 * observed entries through update. When the realm reports it has closed, the realm reference is
 * dropped, and after that both paths do nothing.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigObjectItem;
import com.zalvavio.nirvana.nAdmin.nConfigListener;

import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

final class nPkgConfigListener implements nConfigListener, Observer, nPkgCloseListener
{
	private nRealmNode myRealm;

	nPkgConfigListener(nRealmNode aRealm)
	{
		myRealm =aRealm;
		// Registering as a close listener lets closed clear myRealm, so later updates stop
		// touching a closed realm.
		myRealm.addCloseListener(this);
	}
	
	public void go(Vector recentChanges)
	{
		configUpdate(recentChanges);
	}

	public void closed(nRealmNode aRealm)
	{
		if(aRealm.equals(myRealm))
			myRealm = null;
	}
	
	private void configUpdate(Vector aVec)
	{
		// Copied to a local so that a concurrent closed cannot null the field between the null
		// check and its use.
		nRealmNode realm = myRealm;
		if(realm ==null)return;
		

		for(int i = 0;i<aVec.size();i++)
		{
			fConfigObject s=(fConfigObject) aVec.elementAt(i);
			
			nConfigGroup grp = (nConfigGroup) realm.myConfigObjects.get(s.getGroupName());
			// Only the "Global Values" group carries StatusBroadcast; a failure to read it is
			// logged, and the group is still updated below.
			if(grp != null && "Global Values".equals(grp.getName())){
				try{
					fConfigObjectItem oItem	= s.find("StatusBroadcast");
					if(oItem != null)
					{
						realm.updateInterval = oItem.getValueAsLong();
					}
				}catch(Exception e){
					nConstants.logger.info(e);
				}
			}

			if(grp != null)
			{
				grp.update(s);
			}
		}
	}


	public void update(Observable o, Object arg)
	{

		if(o instanceof nConfigEntry)
		{
			nConfigEntry oEntry = (nConfigEntry) o;
			if(oEntry.getName().equals("StatusBroadcast")){
				try{
					nRealmNode realm = myRealm;
					if(realm!=null)
					realm.updateInterval = Long.parseLong(oEntry.getValue());
				}catch(Exception e){
					nConstants.logger.info(e);
				}
			}
		}
	}
}
