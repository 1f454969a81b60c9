package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.client.nChannelAttributes;

/**
 * Interface used to identify nodes that can be copied onto another realm.
 * <p>
 * <B>EXTEND THIS CLASS AT YOUR OWN RISK</B><BR>
 * The copy class should not be extended by clients.
 * </p>
 * 
 * @see nNode
 */
public interface nCopyable
{
	/**
	 * Copies the node's properties to the specified node.<BR>
	 * <BR>
	 * nUnsupportedCopyException is thrown if the node cannot be copied.
	 * @param dest The node where the content is to be sent
	 * @param persist if true, the meta data (i.e. Channel/Interface Group Attributes) for this channel is sent. 
	 * @param copyGroupProps the group attributes to apply to the resource
	 * @param copyGroupACLs the ACLs to apply to the resource
	 * @param commandStatus instance to be notified of the status of the copy operation
	 * @throws nUnsupportedCopyException if the object does not support the copy method
	 * @see nChannelAttributes
	 */
	public void copy(nNode dest, boolean persist, nChannelAttributes copyGroupProps, nACL copyGroupACLs, nCommandStatus commandStatus) throws nUnsupportedCopyException;
		
    /**
     * Copies the node's properties to the realm that this code is being run from.<BR>
     * <BR>
     * nUnsupportedCopyException is thrown if the node cannot be copied.
     * @param persist if true, the meta data (i.e. Channel/Interface Group Attributes) for this channel is sent. 
     * @param copyGroupProps the group attributes to apply to the resource
     * @param copyGroupACLs the ACLs to apply to the resource
     * @param commandStatus instance to be notified of the status of the copy operation
     * @throws nUnsupportedCopyException if the object does not support the copy method
     * @see nChannelAttributes
     */
    public void copy(boolean persist, nChannelAttributes copyGroupProps, nACL copyGroupACLs, nCommandStatus commandStatus) throws nUnsupportedCopyException;

}
