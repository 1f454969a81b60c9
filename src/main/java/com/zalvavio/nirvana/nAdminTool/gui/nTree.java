/*
 * Shows an admin node hierarchy as a Swing tree and deletes selected nodes after the user
 * confirms. The root container is wrapped in an nTreeNode, put in a DefaultTreeModel and shown
 * through an nFilteredTreeModel. A custom selection model keeps multi-selections to nodes whose
 * user objects share one class, so the delete handler can dispatch on the first item alone.
 * Expansion events maintain a list of expanded paths, and selection events keep track of the
 * current node for getSelectedNode. Deletions go through the owning realm's session, scheduler
 * manager or topic node, and failures are shown in dialogs.
 */
package com.zalvavio.nirvana.nAdminTool.gui;

import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nDataGroup;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nDataGroupNode;
import com.zalvavio.nirvana.nAdminAPI.nDataGroupsContainer;
import com.zalvavio.nirvana.nAdminAPI.nDurableNode;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nLinkNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nScheduler;
import com.zalvavio.nirvana.nAdminAPI.nTopicNode;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nClusters;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nEnterprise;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nRealms;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Tree Widget 
 *
 *
 */
public class nTree extends JTree implements TreeExpansionListener, TreeSelectionListener
{
	
	public nTree(nContainer root)
	{
		// The root tree node wraps the given container with a null third argument, and the default
		// model is only reachable through the filtered wrapper installed next.
		DefaultTreeModel model = new DefaultTreeModel(new nTreeNode(this, root, null));
		myModel = new nFilteredTreeModel(model);
		setModel(myModel);
		// The custom model has to be installed before the mode is set, because setSelectionMode
		// applies to whichever model is current.
		setSelectionModel(new SameKindOnlyTreeSelectionModel());
		getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		// This client property makes the Metal look and feel draw angled connector lines between
		// nodes.
		putClientProperty("JTree.lineStyle", "Angled");
		addTreeSelectionListener(this);
		addTreeExpansionListener(this);
	}
	
	/**
	 * @see javax.swing.event.TreeExpansionListener#treeExpanded(javax.swing.event.TreeExpansionEvent)
	 */
	public void treeExpanded(TreeExpansionEvent tee)
	{
		TreePath treePath = tee.getPath();
		// TreePath.equals compares path elements, so the contains check keeps one entry per
		// distinct expanded path.
		if(!myExpandedPaths.contains(treePath))
		{
			myExpandedPaths.add(treePath);
		}
	}

	/**
	 * @see javax.swing.event.TreeExpansionListener#treeCollapsed(javax.swing.event.TreeExpansionEvent)
	 */
	public void treeCollapsed(TreeExpansionEvent tee)
	{
		TreePath treePath = tee.getPath();
		// Descendants are pruned as well, so the list never keeps entries for paths hidden under a
		// collapsed ancestor.
		removeDescendantPaths(treePath);
		myExpandedPaths.remove(treePath);
	}
	
	/**
	 * Remove any paths that are this path's descendants.
	 * @param path
	 */
	private void removeDescendantPaths(TreePath path) 
	{
		// Removing through the iterator avoids a ConcurrentModificationException while the list is
		// being traversed.
		Iterator itr = myExpandedPaths.iterator();
		while(itr.hasNext())
		{
			TreePath eachPath = (TreePath)itr.next();
			if(path.isDescendant(eachPath))
			{
				itr.remove();
			}
		}
	}

	
	public void keyPressed(KeyEvent e)
	{
		// Both the key char and the key code are tested because typed events carry a char and
		// pressed events carry a code; VK_BACK_SPACE and VK_DELETE equal the backspace and delete
		// char values.
		if (e.getKeyChar()==KeyEvent.VK_BACK_SPACE || e.getKeyChar()==KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE || e.getKeyCode() == KeyEvent.VK_DELETE)
		{
			TreePath tp[] = getSelectionPaths();
			if(tp==null)
				return;
				
			// View-only mode blocks deletion, and this check comes only after a selection is known
			// to exist.
			if(nDefaultManager.isViewOnly)
			return;
			
			nNode items[] = new nNode[tp.length];
			for(int i=0;i<tp.length;i++)
			{
				DefaultMutableTreeNode node = ((DefaultMutableTreeNode)tp[i].getLastPathComponent());
				nNode tn = (nNode)node.getUserObject();
				items[i] = tn;
			}
			 // The first item selects the branch in parseObject, and the same-kind selection model
			 // makes the remaining items match its class.
			 parseObject(items[0], items);
		}else
		if (e.getKeyChar() == '*')
		{
			TreePath selectedPath = getSelectionPath();
			if (selectedPath != null)
			{
				if (isExpanded(selectedPath))
				collapsePath(selectedPath);
				else
				expandPath(selectedPath);
			}
		}
	}
	
	/**
	 * Dispatches on the runtime type of comp and returns false when nothing is deleted or the user
	 * declines. Any exception thrown by a deletion is caught at the end and shown in an error
	 * dialog.
	 */
	private boolean parseObject(nNode comp,nNode items[])
	{
		try
		{
		    if (comp instanceof nLeafNode)
			{
				String msg = "";
				// For example, three selected leaves produce the message "Remove 3 channel / queue
				// items ?".
				if(items!=null && items.length==1)
				msg = "Remove "+comp.getName()+"?";
				else
				msg = "Remove "+((items==null)?0:items.length)+" channel / queue items ?"; 
				int Response = JOptionPane.showConfirmDialog(this,msg,"Confirm Deletion",JOptionPane.YES_NO_CANCEL_OPTION);
				if (Response!=JOptionPane.YES_OPTION)
				{
					return false;
				}
				
				// Each leaf is removed on a background worker, so this branch returns true before
				// those deletions finish.
				for(nNode tn :items)
				{
					delLeaf((nLeafNode)tn);
				}
				return true;
			}else
			if (comp instanceof nRealmNode || comp instanceof nLinkNode)
			{
				boolean found = false;
				nRealmNode owningRealm = null;
				nNode node = comp;
				// Walks up the parents to the nearest enclosing realm; a realm with no realm
				// ancestor leaves owningRealm null and returns false without a prompt.
				while(!found)
				{
					node = node.getParent();
					if(node==null)
					{
						break;
					}
					if(node instanceof nRealmNode)
					{
						found = true;
						owningRealm = (nRealmNode)node;
					}
				}
				if(owningRealm == null)
				{
					return false;
				}
                		int Response = JOptionPane.showConfirmDialog(this,"Remove the Realm "+comp.getName()+"?","Confirm Deletion",JOptionPane.YES_NO_CANCEL_OPTION);
		                if (Response!=JOptionPane.YES_OPTION)
        		        {
                		        return false;
                		}
				
				if(comp instanceof nLinkNode)
				{
					// For a link node, the realm it refers to is deleted through the owning
					// realm's session.
					owningRealm.getSession().deleteRealm(((nLinkNode)comp).getRealmNode().getRealm());
					return true;
				}
		
				nRealmNode delComp = (nRealmNode)comp;				
				owningRealm.getSession().deleteRealm(delComp.getRealm());
                		return true;				
			}else
			if(comp instanceof nDataGroupsContainer)
			{
				return false;
			}else 
			if (comp instanceof nDataGroupNode)
			{				
				String msg = "";
				if(items!=null && items.length==1)
				msg = "Confirm removal of data group "+comp.getName()+"?";
				else
				msg = "Confirm removal of "+items.length+" data groups ?"; 
				int Response = JOptionPane.showConfirmDialog(this,msg,"Confirm Deletion",JOptionPane.YES_NO_CANCEL_OPTION);
				if (Response!=JOptionPane.YES_OPTION)
				{
					return false;
				}
				
				// Casting every item assumes the whole selection is data group nodes, which the
				// same-kind selection model provides.
				nDataGroup[] dgs = new nDataGroup[items.length];					
				for( int i=0;i<items.length;i++)
				{
					dgs[i] = ((nDataGroupNode)items[i]).getDataGroup();
				}
				
				delDataGroups((nDataGroupNode) comp,dgs);
				return false;
			}
			else if (comp instanceof nContainer && !(comp instanceof nRealms || comp instanceof nClusters || comp instanceof nEnterprise || comp instanceof nClusterNode))
			{
				// Counts are summed over all selected containers. For example, containers holding
				// 3 and 1 leaves plus 1 realm give "Confirm removal of 4 channels/queues and 1
				// realms".
				int chanCount = 0;
				int realmCount = 0;
				for (nNode tn : items)
				{						
					chanCount = chanCount+countChannels((nContainer)tn,0);
					realmCount = realmCount+countRealms((nContainer)tn,0);
				}
				String msg = "";
				if(chanCount!=0)
				{
					msg = "Confirm removal of "+chanCount+" channels/queues";
					if(realmCount!=0)
					msg=msg+ " and "+realmCount+" realms";
				}else
				msg = "Confirm removal of "+realmCount+" realms";
			
				int Response = JOptionPane.showConfirmDialog(this,msg,"Confirm Deletion",JOptionPane.YES_NO_CANCEL_OPTION);
				if (Response!=JOptionPane.YES_OPTION)
				{
					return false;
				}
				for (nNode tn : items)
				{
					delContainer((nContainer)tn);
				}									

				return true;
			}
			else if (comp instanceof nScheduler)
			{
				// This branch returns true whether or not the user confirmed.
				int Response = JOptionPane.showConfirmDialog(this,"Confirm removal of scheduler "+comp.getName(),"Confirm Deletion",JOptionPane.YES_NO_CANCEL_OPTION);
				if (Response == JOptionPane.YES_OPTION)
				{
					delScheduler((nScheduler)comp);
				}
				return true;
			}
			else if(comp instanceof nDurableNode)
			{
				// Assumes the durable's parent is a topic node, which performs the deletion.
				if(JOptionPane.showConfirmDialog(this, "Are you sure you want to delete the durable " + ((nDurableNode)comp).getDurable().getName(), "Confirm delete", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
				{
					((nTopicNode)comp.getParent()).deleteDurable((nDurableNode)comp);
				}
				return true;
			}
			else{
				return true;
			}
		}
		catch(Exception e)
		{
			// Exceptions thrown on this thread land here; leaf deletion errors are reported
			// separately inside the worker.
			JOptionPane.showMessageDialog(this,e.getMessage(),"Deletion Error",JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
	}
	

	/**
	 * Recursive count with an accumulator: each level adds its leaves and passes the running total
	 * down. A node that is both a leaf and a container is counted and also descended into.
	 */
	private int countChannels(nContainer cont,int cc)
	{
		Enumeration<nNode> enu = cont.getNodes();
		nNode n;
		while (enu.hasMoreElements())
		{
			n = enu.nextElement();
			if (n instanceof nLeafNode)
			{
				cc++;
			}
			if (n instanceof nContainer)
			{
				cc = countChannels((nContainer) n,cc);
			}
		}
		return cc;
	}
	
	/**
	 * Counts the number of realms associated with a container
	 * @param cont the container the count.
	 * @param rc the current realm count
	 * @return the realm count
	 */
	private int countRealms(nContainer cont,int rc)
	{
		Enumeration<nNode> enu = cont.getNodes();
		nNode n;
		while (enu.hasMoreElements())
		{
			n = enu.nextElement();
			if (n instanceof nRealmNode)
			{
				rc++;
			}
			if (n instanceof nContainer)
			{
				// Realms nested inside other realms or containers are included in the total.
				rc = countRealms((nContainer) n,rc);
			}
		}
		return rc;
	}
	
	private void delContainer(final nContainer cont) throws Exception
	{
	    // Asks the container's realm session for the channel attributes under the container's
	    // absolute path, then deletes them all in one session call.
	    String contName = cont.getAbsolutePath();
	    nChannelAttributes[] channels = cont.getRealmNode().getSession().getChannels( contName);
	    cont.getRealmNode().getSession().delete(channels);
	}
	
	public void delLeaf(final nLeafNode dChan) throws Exception
	{
	    
	    // The removal runs in doTheWork, started by startWorker, so the realm call does not block
	    // the caller.
	    SwingWorker w = new SwingWorker() {
		public Object doTheWork()
        	{
        		try
        		{
                	dChan.getRealm().delLeafNode(dChan);
            	}
				catch(final nBaseClientException e)
				{
				    // The message is copied to a final local so the Runnable can capture it, and
				    // invokeLater shows the dialog on the event dispatch thread.
				    final String errorMessage = e.getMessage();
                    SwingUtilities.invokeLater( new Runnable() { public void run() { JOptionPane.showMessageDialog(nTree.this,errorMessage,"Node Deletion Error",JOptionPane.ERROR_MESSAGE); } } );										   
				}
        		return null;
        	}
	    };
	    w.startWorker();
	}

	void delDataGroups(nDataGroupNode node, nDataGroup[] dataGroups) throws Exception
	{
		// Every group is deleted in one call through the session of the first node's realm.
		node.getRealmNode().getSession().deleteDataGroup(dataGroups);
	}
	
	void delScheduler(nScheduler scheduler) throws Exception
	{
		nNode node = scheduler.getParent();
		// Only ancestors above the scheduler's parent are tested, and if none of them is a realm
		// node nothing is deleted.
		while (node.getParent() != null)
		{
			node = node.getParent();
			if (node instanceof nRealmNode)
			{
				((nRealmNode)node).getSchedulerManager().delete(scheduler);
				break;
			}
		}
	}
	
	/**
	 * @see javax.swing.event.TreeSelectionListener#valueChanged(javax.swing.event.TreeSelectionEvent)
	 */
	public void valueChanged(TreeSelectionEvent tse)
	{
		// When there is no new lead path, such as after a clear, getPath returns the first path
		// the event changed, which may be one that was just deselected.
		TreePath tp = tse.getNewLeadSelectionPath();
		if (tp==null)
		{
			tp = tse.getPath();
			if (tp!=null)
			{
				SelectedNode = (nTreeNode) tp.getLastPathComponent();
			} else
			{
				SelectedNode=null;
			}
		} else
		{
			SelectedNode = (nTreeNode) tp.getLastPathComponent();
		}
	}
	
	public nTreeNode getSelectedNode()
	{
		return SelectedNode;
	}
	
	/**
	 * Updated only by valueChanged; null when the event carries no path.
	 */
	private nTreeNode SelectedNode = null;

	/**
	 * The filtered model installed by the constructor, visible within the package.
	 */
	final nFilteredTreeModel myModel;
	/**
	 * Expanded paths in expansion order, with no duplicates, pruned when an ancestor collapses.
	 */
	final ArrayList<TreePath> myExpandedPaths = new ArrayList<TreePath>();

	private static class SameKindOnlyTreeSelectionModel extends DefaultTreeSelectionModel
	{

        /**
         * The paths whose user object has the given class, or, for null, the class of the first
         * path; none for a null array.
         */
        private static TreePath[] sameKind(TreePath[] paths, String firstClassName)
        {
            // Example: for user objects of classes A, B, A and a null class name, A is taken from
            // the first path, so the first and third paths are returned. The reassigned parameter
            // only affects this call.
            ArrayList<TreePath> filteredPaths = new ArrayList<TreePath>();
            if(paths != null)
            {
                for (TreePath treePath : paths)
                {
                    nTreeNode nTreeNode = (nTreeNode) treePath.getLastPathComponent();
                    if( firstClassName == null)
                        firstClassName = nTreeNode.getUserObject().getClass().getName();
                    
                    if( nTreeNode.getUserObject().getClass().getName().equals(firstClassName))
                        filteredPaths.add(treePath);
                }
            }
            return filteredPaths.toArray(new TreePath[filteredPaths.size()]);
        }

        /* (non-Javadoc)
         * @see javax.swing.tree.DefaultTreeSelectionModel#setSelectionPaths(javax.swing.tree.TreePath[])
         */
        @Override
        public void setSelectionPaths(TreePath[] paths)
        {
            // When nothing survives, including null or empty input, the call is ignored and the
            // current selection is kept rather than cleared.
            TreePath[] filteredPaths = sameKind(paths, null);
	        if(filteredPaths.length != 0)
	            super.setSelectionPaths(filteredPaths);
        }

        /* (non-Javadoc)
         * @see javax.swing.tree.DefaultTreeSelectionModel#addSelectionPaths(javax.swing.tree.TreePath[])
         */
        @Override
        public void addSelectionPaths(TreePath[] paths)
        {
            TreePath current = getSelectionPath();
            // With no current selection, the paths are added unfiltered, so that call can add
            // mixed kinds.
            if(current == null || paths == null)
            {
                super.addSelectionPaths(paths);
                return;
            }
            // Otherwise new paths must match the class of the current lead path's user object.
            TreePath[] filteredPaths = sameKind(paths, ((nTreeNode) current.getLastPathComponent()).getUserObject().getClass().getName());
            if(filteredPaths.length != 0)
                super.addSelectionPaths(filteredPaths);
        }
	    
	    
	}

}
