package com.zalvavio.nirvana.server.plugins.modules.REST;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.server.plugins.modules.RealmAccess;

import org.restlet.representation.Representation;
import org.restlet.representation.Variant;
import org.restlet.resource.ResourceException;

/**
 * Holds the state of one request: its command, the channels it addresses and the realm access
 * built for its caller.
 */
class BaseRepresentationResource extends BaseResource {
	// Track information relating to this request
	protected String myCommand = null;
	protected Vector myChannels = null;
	protected RealmAccess myAccess = null;
		
	@Override
	public Representation options(Variant variants) {
	  return options();
	}
	
	/**
	 * Initialise this request
	 * @throws ResourceException If an error occurred during initialisation
	 */
	protected void doInit() throws ResourceException {
	  // Build the realm access
	  myAccess = new RealmAccess(getServer().getNamespaceRoot(),
		(getRequest().getChallengeResponse()!=null)?getRequest().getChallengeResponse().getIdentifier():null,
		getRequest().getClientInfo().getAddress());
		
	  // Locate the command
	  myCommand = this.getRequest().getResourceRef().getRemainingPart(true,false);
	  // An absent or empty remaining path addresses the namespace root.
	  if (myCommand==null || myCommand.equals("")) myCommand="/";
		
	  // Locate the channels addressed by the command
      myChannels = myAccess.locateChannel(myCommand, true);
	  // With no matching channel the resource is marked as not existing, so Restlet can answer not
	  // found.
	  setExisting((myChannels!=null && myChannels.size()>0));
	}
		
	/**
	 * An end of -1 purges only the event at start. Only the first located channel is purged, so
	 * myChannels must be non-empty.
	 */
	protected void purgeEvents(long start, long end, String regex, boolean isMatch) throws Exception {
	  if (end==-1) end=start;
	  nChannelList channel = (nChannelList)myChannels.elementAt(0);
	  myAccess.purgeEvents(channel, start, end, regex, isMatch);  
	}
}
