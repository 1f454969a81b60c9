package com.zalvavio.nirvana.nAdminTool.gui.actionListeners;

import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.SwingWorker;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nCommandCompleteDialog;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.utils.Utils;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * This class handles copying of channels and queues
 */
public class nNodeCopy implements ActionListener
{
    private final nEnterpriseMainFrame myFrame;
    
    /**
     * @param aFrame the main enterprise frame
     */
    public nNodeCopy(nEnterpriseMainFrame aFrame)
    {
        myFrame = aFrame;
    }
    
    /**
     * The action works on the node the popup menu was opened on. Any node that is not a leaf is
     * ignored.
     */
    public void actionPerformed(ActionEvent e)
    {
        nNode aNode = myFrame.getPopupNode();
        if(aNode instanceof nLeafNode)
        {
            nLeafNode ln = (nLeafNode)aNode;
            Hashtable creationParams;
            if(ln.isChannel())
            {
                // A null result from the dialog ends the copy with no change. Otherwise the map
                // holds the CHANNEL_ATTRIBUTES, REALM and DEAD_EVENT_STORE entries read below.
                creationParams =  nDialogHelper.getChannelDialog(ln, true, myFrame.realmNodes.getRealmsList());
            }
            else
                creationParams =  nDialogHelper.getQueueDialog(ln, true, myFrame.realmNodes.getRealmsList());
            
            if(creationParams == null)
                return;
            
            // The wait cursor covers only the path and attribute preparation and the worker start.
            // The finally block resets it before the background copy completes.
            myFrame.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            
            nChannelAttributes na = (nChannelAttributes)creationParams.get("CHANNEL_ATTRIBUTES");
            try
            {
                nRealmNode realm = (nRealmNode) creationParams.get("REALM");
                String deadEventStorePath = (String) creationParams.get("DEAD_EVENT_STORE");
                startSwingWorker(realm, na, deadEventStorePath, ln);
            }
            catch (Exception ex)
            {
                // Only errors from preparing the path and attributes arrive here. Failures inside
                // the worker are reported by the worker and end with a null result.
                JOptionPane.showMessageDialog(myFrame, "Error while copying: " + ex.getMessage());
            }
            finally
            {
                myFrame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
            
        }
    }
   
    /**
     * Creates and executes a SwingWorker thread to copy the selected node.
     * @param realm The realm where this node should reside. 
     * @param newAttr The new channel attributes to apply to this node.
     * @param deadEventStorePath The path of the dead event store associated with this node.
     * @param oldLeaf The leaf node to be copied.  
     * @throws nBaseClientException
     * @throws nAdminIllegalArgumentException
     */
    private void startSwingWorker(final nRealmNode realm, final nChannelAttributes newAttr,
            String deadEventStorePath, final nLeafNode oldLeaf)
            throws nBaseClientException, nAdminIllegalArgumentException
    {
        // The full name of the copy is path + "/" + name. For example, path "a/b" and name "c"
        // give "a/b/c".
        String path = Utils.createNewPath(newAttr, oldLeaf, this.myFrame);
        
        final nChannelAttributes newAttrCopy = Utils.copyChannelAttributes(
                newAttr, path + "/" + newAttr.getName(), deadEventStorePath,
                realm);
        
        new SwingWorker()
        {
            @Override
            public Object doTheWork()
            {                
                nCommandCompleteDialog finishDialog = null;
                try
                {
                    // The same dialog is passed to copy() as its status target, and its cancel
                    // flag decides the result.
                    finishDialog = nNodeEdit.showCommandDialog("Copying from "+oldLeaf.getName()+" to "+newAttrCopy.getName());
                    
                    oldLeaf.copy(realm, true, newAttrCopy, oldLeaf.getACLs(), finishDialog);
                    // The dialog stays visible for half a second after copy() returns.
                    Thread.sleep(500);
                    nNodeEdit.hideDialog(finishDialog);
                    if( finishDialog.wasCancelled() )   //if the user hit cancel, don't expand the tree
                        return null;
                    
                    // A non-null result means success. A null result, on cancel or on any
                    // exception, leaves the tree unexpanded.
                    return new Object();
                }
                catch (final Exception e)
                {
                    if(finishDialog != null)
                        nNodeEdit.hideDialog(finishDialog);
                    // This runs on the worker thread, so the error dialog is posted to the event thread.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            JOptionPane.showMessageDialog(myFrame, "Error while copying: " + e.getMessage());
                        }
                    });
                    return null;
                }
            }
        }.startWorker();
    }
    
  
}
