/*
 * Deletes a channel or queue chosen from the tree popup once the user confirms. The handler reads
 * the frame's popup node and acts only on an nLeafNode, asking a Yes/No question that names it as
 * a channel or queue. On Yes, the delete is sent to the node's realm on a SwingWorker so the event
 * thread is not held. Any failure is shown in an error dialog posted back to the event thread.
 * Other node types are ignored.
 */
package com.zalvavio.nirvana.nAdminTool.gui.actionListeners;

import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminTool.gui.SwingWorker;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * This class handles deletion of a nNode
 */
public class nNodeDelete implements ActionListener
{

	private final nEnterpriseMainFrame myFrame;
	/**
	 * The labels are also the option values. The dialog returns the index of the chosen label in
	 * the choices list.
	 */
	private static final String DIALOG_YES = "Yes";
	private static final String DIALOG_NO = "No";
	
	/**
	 * @param aFrame the main enterprise frame
	 */
	public nNodeDelete(nEnterpriseMainFrame aFrame)
	{
	    myFrame = aFrame;
	}
	
	public void actionPerformed(ActionEvent e)
    {
        nNode aNode = myFrame.getPopupNode();
        nNode myEnterprise = aNode.getParent();
        if(myEnterprise != null)
	        while(myEnterprise.getParent()!=null)
	        {
	            myEnterprise = myEnterprise.getParent();
	        }
                
        if(aNode instanceof nLeafNode)
        {
        	final nLeafNode ln = (nLeafNode)aNode;
        	
        	List choices = new ArrayList();
            choices.add(DIALOG_YES);
            choices.add(DIALOG_NO);
            String msg = "Do you want to delete ";
            String type = ln.isChannel() ? "channel " : "queue ";
            // No is the initial choice, so pressing Enter does not delete. Closing the window
            // returns -1, which matches neither index.
            int confirm = JOptionPane.showOptionDialog(myFrame, msg+type+aNode.getAliasName()+"?", "Confirm Deletion", 
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, choices.toArray(), DIALOG_NO);
            
            // Yes sits at index 0 of choices, the value returned when that button is pressed.
            if(confirm == choices.indexOf(DIALOG_YES))
            {
                // The delete runs off the event thread. A failed delete is shown on the event
                // thread.
                new SwingWorker()
                {
                    public Object doTheWork()
                    {
                        try
                        {
                            // The delete is made through the realm that owns the leaf.
                            ln.getRealm().delLeafNode(ln);
                        }
                        catch(final Exception ex)
                        {
                            SwingUtilities.invokeLater(new Runnable()
                            {
                                public void run()
                                {
                                    JOptionPane.showMessageDialog(myFrame, ex.getMessage(), "Node Deletion Error", JOptionPane.ERROR_MESSAGE);
                                }
                            });
                        }
                        // The result is null whether or not the delete worked. A failure shows
                        // only as the dialog.
                        return null;
                    }
                }.startWorker();
            }
        }
        
    }
}
