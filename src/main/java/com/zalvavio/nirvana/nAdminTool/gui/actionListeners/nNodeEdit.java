package com.zalvavio.nirvana.nAdminTool.gui.actionListeners;

import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannelAlreadyExistsException;
import com.zalvavio.nirvana.client.nChannelAlreadySubscribedException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zalvavio.nirvana.client.nUnknownRemoteRealmException;
import com.zalvavio.nirvana.nAdminAPI.nACL;
import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nCommandStatus;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.SwingWorker;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nCommandCompleteDialog;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.utils.Utils;
import com.zalvavio.nirvana.nAdminTool.gui.utils.nPkgLeafCopy;
import com.zalvavio.nirvana.nAdminTool.gui.utils.nPkgQLeafCopy;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * This class handles edit modification of channels and queues
 */
public class nNodeEdit implements ActionListener
{
    private final nEnterpriseMainFrame myFrame;
    /**
     * This field is overwritten on every action, so the listener holds only the most recent edit
     * target.
     */
    private nLeafNode leafNode;
    
    /**
     * @param aFrame the main enterprise frame
     */
    public nNodeEdit(nEnterpriseMainFrame aFrame)
    {
        myFrame = aFrame;
    }
    
    public void actionPerformed(ActionEvent e)
    {
        nNode aNode = myFrame.getPopupNode();
        // The popup node must be non-null, because getParent() is called on it at once.
        nNode myEnterprise = aNode.getParent();
        if(myEnterprise != null)
            while(myEnterprise.getParent()!=null)
                myEnterprise = myEnterprise.getParent();
                        
        if(aNode instanceof nLeafNode)
        {
            leafNode = (nLeafNode)aNode;
            Hashtable creationParams;
            if(leafNode.isChannel())
            {
                creationParams =  nDialogHelper.getChannelDialog(leafNode, false, myFrame.realmNodes.getRealmsList());
            }
            else
                creationParams = nDialogHelper.getQueueDialog(leafNode, false, myFrame.realmNodes.getRealmsList());
            
            //check if nothing was edited; the edit dialogs set no MODIFIED flag, so its absence means edited
            if(creationParams == null || Boolean.FALSE.equals(creationParams.get("MODIFIED")))
                return;
            
            // The wait cursor covers only the preparation, including the subscribed-channel check.
            // The finally block resets it while the worker may still be running.
            myFrame.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            
            try
            {
                nChannelAttributes newAttr = (nChannelAttributes)creationParams.get("CHANNEL_ATTRIBUTES");
                nRealmNode realm = (nRealmNode) creationParams.get("REALM");
                String deadEventStore = (String) creationParams.get("DEAD_EVENT_STORE");
                String path;
                
                if (leafNode.isChannel())
                {
                    // A channel takes its path from the edited attributes, so it may move to a new
                    // location.
                    path = Utils.createNewPath(newAttr, leafNode, myFrame);
                }
                else  //queue
                {
                    // A queue stays in its current folder: the relative path minus its last
                    // segment, so "a/b/q" gives "a/b". A path with no "/" makes substring throw,
                    // and the catch below reports it.
                    path = leafNode.getRelativePath(leafNode.getRealm());
                    path = path.substring(0, path.lastIndexOf("/"));
                }
                
                startSwingWorker(realm, newAttr, path, deadEventStore, leafNode);
                }
            catch (Exception ex)
            {
                // This also reports the exception thrown in startSwingWorker when a channel is
                // subscribed.
                JOptionPane.showMessageDialog(myFrame, "Error while editing: " + ex.getMessage());
            }
            finally
            {
                myFrame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
        }
    }

    /**
     * Creates and executes a SwingWorker thread to edit the selected node.  
     * @param realm The realm where this node should reside. 
     * @param newAttr The new channel attributes to apply to this node.
     * @param path The path under which the edited node is created.
     * @param deadEventStorePath The path of the dead event store associated with this node.
     * @param oldLeaf The leaf node to be edited.  
     * @throws nBaseClientException
     * @throws nAdminIllegalArgumentException
     */
    private void startSwingWorker(final nRealmNode realm, nChannelAttributes newAttr, 
            String path, String deadEventStorePath, final nLeafNode oldLeaf) 
            throws nBaseClientException, nAdminIllegalArgumentException
    {
        // The edit is made as two copies: first to a temporary name with a "tmp" suffix, then to
        // the final name. For path "a" and name "c", these are "a/ctmp" and "a/c". This lets the
        // final name equal the old one.
        final nChannelAttributes newAttrCopy = Utils.copyChannelAttributes(newAttr, path + "/" + newAttr.getName(), deadEventStorePath, realm);
        final nChannelAttributes newAttrTemp = Utils.copyChannelAttributes(newAttr, path + "/" + newAttr.getName() + "tmp", deadEventStorePath, realm);
    
        nNode parent = oldLeaf.getParent();
        // The leaf must have an nRealmNode ancestor, because its session is used for the
        // subscription check.
        while (!(parent instanceof nRealmNode)) //Traverse upwards through the enterprise until session can be obtained.
        {
            parent = parent.getParent();
        }
        
        //You cannot edit a subscribed channel
        if(oldLeaf.isChannel()) 
        {
            // The check runs before the worker starts, so the exception reaches the caller's error
            // dialog.
            Boolean isSubscribed = ((nRealmNode) parent).getSession().findChannel(
                oldLeaf.getAttributes()).isSubscribed();
            if (isSubscribed)
            {
                throw new nChannelAlreadySubscribedException("Cannot edit a channel while subscribed to it.");
            }
        } 
        
        new SwingWorker()
        {
            public Object doTheWork()
            {
                nLeafNode oldLeafCopy = null;
                nCommandCompleteDialog finishDialog = null;
                try
                {
                    //Copy from the current leaf to a temporary path.
                    finishDialog = showCommandDialog("Copying from "+oldLeaf.getName()+" to "+newAttrTemp.getName());
                    
                    // The copy helper releases the latch when the copy completes. The edit waits
                    // for that, or for the user to cancel, so it never goes on from a copy that
                    // has not finished, nor from a queue copy that failed (get() throws).
                    CountDownLatch countDownLatch = new CountDownLatch(1);
                    Future copy = copyNode(oldLeaf, realm, true, newAttrTemp, oldLeaf.getACLs(), finishDialog, countDownLatch);
                    while (!countDownLatch.await(getTimeout(oldLeaf), TimeUnit.MILLISECONDS) && !finishDialog.wasCancelled());
                    hideDialog(finishDialog);

                    if (finishDialog.wasCancelled()) //Don't continue if the user cancelled.
                        return null;
                    if (copy != null) copy.get();
                    
                    // The temporary copy may not be visible yet, so this polls up to 10 times at
                    // 100 ms intervals.
                    oldLeafCopy = getLeafNode(oldLeafCopy, realm, newAttrTemp); //Find the leaf copy we just made.
                    if (oldLeafCopy == null)             
                        return null;

                    // The original leaf is removed from the namespace only after the temporary
                    // copy has been found.
                    myFrame.getNameSpace().delLeaf(oldLeaf); //Remove the original leaf from the UI.

                    //Copy over from the temporary path to the real path/name.
                    finishDialog = showCommandDialog("Copying from "+oldLeafCopy.getName()+" to "+newAttrCopy.getName());

                    CountDownLatch countDownLatch1 = new CountDownLatch(1);
                    // This waits until events appear on the temporary copy, if the original has
                    // any. The loop allows at most 61 sleeps of 100 ms, about 6.1 s.
                    waitForEvents(oldLeaf, oldLeafCopy);
                    copy = copyNode(oldLeafCopy, realm, true, newAttrCopy, oldLeafCopy.getACLs(), finishDialog, countDownLatch1);
                    // Each wait is also based on the original's event count, not the temporary
                    // copy's.
                    while (!countDownLatch1.await(getTimeout(oldLeaf), TimeUnit.MILLISECONDS) && !finishDialog.wasCancelled());
                    hideDialog(finishDialog);
                    
                    if (finishDialog.wasCancelled())     
                        return null;
                    if (copy != null) copy.get();
                    
                    myFrame.getNameSpace().delLeaf(oldLeafCopy); //Remove the temporary copy from the UI.
                    
                    return new Object();    //Success
                }
                catch (Exception e)
                {                 	
                	// The error dialog is shown with invokeLater because this code runs on the
                	// worker thread.
                	if (finishDialog != null) hideDialog(finishDialog);
                    SwingUtilities.invokeLater(new Runnable()
                	{
                		public void run()
                		{
                			JOptionPane.showMessageDialog(myFrame, "Error while editing: " + e.getMessage());
                        }
                	});
                    return null;
                }
            }
        }.startWorker();
    }

    // Also used by nNodeCopy: the progress dialog is shown and hidden on the event thread.
    static nCommandCompleteDialog showCommandDialog(final String message)
            throws InterruptedException, InvocationTargetException
    {
        final nCommandCompleteDialog[] dialog = new nCommandCompleteDialog[1];
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                dialog[0] = nDialogHelper.getCommandCompleteDialog(message);
                dialog[0].setVisible(true);
            }
        });
        return dialog[0];
    }

    static void hideDialog(final nCommandCompleteDialog dialog)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                dialog.setVisible(false);
            }
        });
    }

    /**
     * The length of each wait for a copy to finish, between checks for a cancel.
     * @param aNode The node you are editing.
     * @return The amount of time to wait in milliseconds (100 more than double the current number of events).
     */
    private long getTimeout(final nLeafNode aNode)
    {
        //wait two milliseconds per current event, and at least 100
        return aNode.getCurrentNumberOfEvents() * 2 + 100;
    }
    
    /**
     * Wait for all events to filter from the old node/queue to appear on the test node/queue.
     * @param oldNode The old node to check for events in.
     * @param testNode The test node to check for events in.
     * @throws InterruptedException
     */
    private void waitForEvents(nLeafNode oldNode, nLeafNode testNode) throws InterruptedException
    {
        // x is tested before it is incremented, so the loop breaks when x reaches 61.
        int x = 0;
        int limit = 60;
        while (expectingEvents(oldNode, testNode))
        {
        	if (x++ > limit) break;
            Thread.sleep(100); //wait
        }
    }
    
    /**
     * A method to check state of old/new nodes regarding event count
     * @param oldNode The old node to check for events in.
     * @param testNode The test node to check for events in.
     * @return true when the old node has events and the test node has none yet.
     */
    private boolean expectingEvents(nLeafNode oldNode, nLeafNode testNode)
    {
        // An empty original means no wait. A count of zero or less on the test node means its
        // events have not arrived yet.
        return oldNode.getCurrentNumberOfEvents() > 0 && testNode.getCurrentNumberOfEvents() <= 0;
    }

    /**
     * Poll for the leaf node of a particular path.
     * @param inputCopy null on first use, populated later, returned.
     * @param realm realm node in question.
     * @param myAttr attributes of the node you want to return.
     * @return nLeafNode the leaf node that is found at the full name of myAttr in realm.
     * @throws nAdminIllegalArgumentException
     * @throws nBaseClientException
     */
    private nLeafNode getLeafNode(nLeafNode inputCopy, nRealmNode realm, nChannelAttributes myAttr) 
    			throws nAdminIllegalArgumentException,nBaseClientException
    {
        int x = 0;
        nLeafNode oldLeafCopy = inputCopy;
        // A non-null inputCopy skips polling. Each attempt sleeps 100 ms, even after a successful
        // find, and an interrupt is ignored.
        while (oldLeafCopy == null && x < 10) //Ten loops approx. 1 second
        {
            // The cast requires that the node found at this name is a leaf.
            oldLeafCopy = (nLeafNode) realm.findNode(myAttr.getFullName());
            x++;            
            try { Thread.sleep(100); } //poll for the new copy
            catch (InterruptedException e) {}
        }
        return oldLeafCopy;
    }

    /**
     * Copy the node from oldLeaf to newAttr.
     * @param oldLeaf the leaf you want to copy from.
     * @param realm the realm that contains oldleaf.
     * @param transmitEventSchema whether or not to transmit the event schema from oldleaf to newAttr.
     * @param newAttr the new attributes of the node you are copying to.
     * @param acl the ACL to apply to the copy.
     * @param finishDialog the progress dialog to update.
     * @param countDownLatch the latch released when the copy completes.
     * @return the queue copy's outcome, or null for a channel.
     * @throws nChannelAlreadyExistsException
     * @throws nUnexpectedResponseException
     * @throws nSessionPausedException
     * @throws nChannelAlreadySubscribedException
     * @throws nUnknownRemoteRealmException
     * @throws nIllegalArgumentException
     * @throws nSessionNotConnectedException
     * @throws nIllegalChannelMode
     * @throws nRequestTimedOutException
     * @throws nChannelNotFoundException
     * @throws nSecurityException
     */
    private Future copyNode(nLeafNode oldLeaf, nRealmNode realm, boolean transmitEventSchema, 
            nChannelAttributes newAttr, nACL acl, nCommandStatus finishDialog, CountDownLatch countDownLatch) 
    		throws nChannelAlreadyExistsException, nUnexpectedResponseException, nSessionPausedException, 
    				nChannelAlreadySubscribedException, nUnknownRemoteRealmException, nIllegalArgumentException, 
    				nSessionNotConnectedException, nIllegalChannelMode, nRequestTimedOutException, 
    				nChannelNotFoundException, nSecurityException
    {
        // If the leaf is neither a channel nor a queue, nothing is copied and the latch is never
        // released, so the caller waits out its full timeout.
        if (oldLeaf.isChannel())
        {        	
            // The helper is created only for the side effects of its constructor. The object is
            // not kept.
            new nPkgLeafCopy(realm, oldLeaf, newAttr.getName(), newAttr, transmitEventSchema, acl, finishDialog, countDownLatch);
        }
        else if (oldLeaf.isQueue())
        {          
            return new nPkgQLeafCopy(realm,oldLeaf,newAttr.getName(),newAttr, transmitEventSchema, acl, finishDialog, countDownLatch).getResult();
        }
        return null;
    }
}
