package com.zalvavio.nirvana.server.interest;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nAddJoin;
import com.zalvavio.nirvana.base.events.nDelJoin;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nRealm;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

/**
 * Base for interest delegates. It builds add and delete join messages between a local source
 * channel and the channel of the same name on a remote realm, then passes them to the dispatcher.
 */
public abstract class nAbstractInterestDelegate
{

	/** A reference to the interest store of channel interest info */
	protected final nInterestStore interestStore;
	
	/** The join dispatcher to add and remove joins with */
	protected final nRemoteInterestJoinDispatcher dispatcher;
	
	public nAbstractInterestDelegate(final nInterestStore store, final nRemoteInterestJoinDispatcher disp)
	{
		this.interestStore = store;
		this.dispatcher = disp;
	}

	/**
	 * Add a dynamic join to this server.
	 * 
	 * @param aSourceChannel
	 *            the name of the source channel to join
	 * @param aTargetRealm
	 *            the remote destination realm for the join
	 * @throws nRemoteInterestException if the manager fails to add the join
	 */
	protected void addDynamicJoin(String aSourceChannel, String aTargetRealm) throws nRemoteInterestException
	{
		try
		{
			// If the realm lookup gives null, the NullPointerException that follows is wrapped by
			// the catch below.
			nSecureRealm realm = tlr.getInstance().get_nRealm(aTargetRealm);

			// Construct the destination realm for the join
			nRealm nRealm = new nRealm(realm.getName(), realm.getConnections());

			cChannelList aSource = tlr.getInstance().get_nChannel(aSourceChannel);
			if (aSource != null)
			{
				nChannelAttributes aSourceAtt = aSource.getAttributes();
				// Ok if the source and target are clustered together then we
				// dont need this dynamic join
				if(aSourceAtt.isClusterWide() && tlr.getInstance().getClusterConfig().isClusterRealm(realm.getName()))
				{
					if(fLogger.canLog(fLogger.sSuccess))
					{
						fLogger.log.report(fLogger.sSuccess , String.format("nRemoteInterestManager: realm %s shares channel %s with us on our local cluster, we do not need to create a join here", realm.getName(), aSourceChannel));
					}
					return;
				}
				// The target is the source channel's name on the remote realm. The other attribute
				// values are fixed.
				nChannelAttributes targetAtt = new nChannelAttributes(aSourceChannel, 0,
						0L, 1, nRealm);
				// Cluster-wide only when the remote realm reports a non-empty remote cluster name.
				targetAtt.setClusterWide(realm.getRemoteClusterName() != null && realm.getRemoteClusterName().length() > 0);
				nAddJoin aJoinMessage = new nAddJoin(aSourceAtt, targetAtt, 0, false, "", false, false);
				// Marks the join as requested by the interest manager.
				aJoinMessage.setRequestedFromInterestManager(true);
				if (fLogger.canLog(fLogger.sSuccess))
				{
					fLogger.log.report(
							fLogger.sSuccess,
							String.format("nRemoteInterestManager: send added join event for channel %s for realm %s",
									aSourceChannel, aTargetRealm));
				}
				this.dispatcher.dispatch(aJoinMessage);
			}
			else
			{
				// A missing source channel is only logged. No join is sent and no exception is
				// thrown.
				fLogger.println("nRemoteInterestManager: sourcechannel not found : " + aSourceChannel);
			}
		}
		catch (Exception e)
		{
			// Any failure, runtime ones included, is rethrown as nRemoteInterestException with the
			// original as cause.
			nRemoteInterestException ex = new nRemoteInterestException();
			ex.initCause(e);
			throw ex;
		}
	}

	/**
	 * Remove a dynamically created join to a remote server
	 * 
	 * @param aSourceChannel
	 *            the source channel
	 * @param aTargetRealm
	 *            the destination realm
	 * @throws nRemoteInterestException if the manager fails to remove the join
	 */
	protected void removeDynamicJoin(String aSourceChannel, String aTargetRealm) throws nRemoteInterestException
	{
		try
		{
			nSecureRealm realm = tlr.getInstance().get_nRealm(aTargetRealm);

			// Construct the destination realm for the join
			nRealm nRealm = new nRealm(realm.getName(), realm.getConnections());
			cChannelList aSource = tlr.getInstance().get_nChannel(aSourceChannel);
			if (aSource != null)
			{
				nChannelAttributes aSourceAtt = aSource.getAttributes();
				// There is no cluster check here. The delete is dispatched whenever the source
				// channel exists.
				nChannelAttributes targetAtt = new nChannelAttributes(aSourceChannel, 0,
						0L, 1, nRealm);
				// Arguments go target first, then source, the reverse of the nAddJoin order above.
				nDelJoin aJoinMessage = new nDelJoin(targetAtt, aSourceAtt);
				aJoinMessage.setRequestedFromInterestManager(true);
				this.dispatcher.dispatch(aJoinMessage);

				if (fLogger.canLog(fLogger.sSuccess))
				{
					fLogger.log.report(
							fLogger.sSuccess,
							String.format("nRemoteInterestManager: send join delete event for channel%s for realm %s",
									aSourceChannel, aTargetRealm));
				}
			}
			else
			{
				fLogger.println(fLogger.sLog, "nRemoteInterestManager: sourcechannel not found in remove"
						+ aSourceChannel);
			}
		}
		catch (Exception e)
		{
			nRemoteInterestException ex = new nRemoteInterestException();
			ex.initCause(e);
			throw ex;
		}
	}

}
