/*
 * Shows a grid of cluster sites against realm nodes, so an operator can see and edit which nodes
 * belong to which site and which site is prime. setNode loads the cluster's realm nodes and site
 * names. getValueAt asks the cluster for each cell as it is drawn, while setValueAt confirms each
 * change with a dialog and then applies it through the site objects. Cluster listener callbacks
 * add or remove node columns on the Swing event thread, and updateTable gathers refreshes into one
 * delayed pass that rebuilds the column model and reloads the site list.
 */
package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import com.zalvavio.foundation.gui.table.fSortButtonRenderer;
import com.zalvavio.foundation.gui.table.fSortableTableModel;
import com.zalvavio.nirvana.nAdminAPI.nClusterEventListener;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nClusterSite;
import com.zalvavio.nirvana.nAdminAPI.nClusterStatus;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.nDefaultManager;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class nSiteTableModel extends fSortableTableModel implements nClusterEventListener
{
	/**
	 * Cluster being shown; null after setNode(null), in which case a refresh pass stops after
	 * rebuilding the columns.
	 */
	private nClusterNode myCluster;
	/**
	 * Realm nodes shown as columns 2 onward, kept sorted by name with no two of the same name;
	 * resortNodes replaces this list, so don't keep a reference to it.
	 */
	private ArrayList<nRealmNode> myNodes = new ArrayList<nRealmNode>();
	private static final String[] myStaticHeaders = { "Name", "IsPrime" };
	/**
	 * Site names, one per row; each read looks the name up in the cluster again, and a null result
	 * reads as false in every flag cell.
	 */
	private final ArrayList<String> mySites = new ArrayList<String>();

	/**
	 * Binds the model to the table both ways; getTable later supplies the dialog parent and the
	 * header renderer.
	 */
	public nSiteTableModel(JTable aTable)
	{
		super();
		setTable(aTable);
		aTable.setModel(this);
	}

	/**
	 * State is cleared before the null check, so setNode(null) leaves an empty table. Nodes go
	 * through memberAdded so they are deduplicated and sorted exactly as live events would be.
	 */
	public void setNode(nClusterNode aMember)
	{
		myCluster = aMember;
		myNodes.clear();
		mySites.clear();

		if (aMember == null)
		{
			return;
		}

		Enumeration myNodeEnum = myCluster.getNodes();

		while (myNodeEnum.hasMoreElements())
		{
			nNode myNode = (nNode) myNodeEnum.nextElement();

			if (myNode instanceof nRealmNode)
			{
				memberAdded((nRealmNode) myNode);
			}
		}
		Iterator<nClusterSite> iter = myCluster.getSites();
		while (iter.hasNext()) {
			nClusterSite member = iter.next();
			mySites.add(member.getName());
		}

		fireTableDataChanged();
	}

	@Override
	public int getRowCount()
	{
		return mySites.size();
	}

	@Override
	public int getColumnCount()
	{
		// Two fixed columns plus one per node; for example, three nodes give five columns.
		return myStaticHeaders.length + myNodes.size();
	}

	@Override
	public String getColumnName(int aCol)
	{
		switch (aCol)
		{
			case 0:
			case 1:
				return myStaticHeaders[aCol];
			default:
				// Column 2 maps to the first node in name order, column 3 to the second, and so
				// on.
				return myNodes.get(aCol - 2).getName();
		}
	}

	@Override
	public Class getColumnClass(int aCol)
	{
		if (aCol == 0)
		{
			return String.class;
		}
		return Boolean.class;
	}

	@Override
	public boolean isCellEditable(int aRow, int aCol)
	{
		// The name column is never editable; the prime and membership cells are editable unless
		// the tool is view-only.
		return !nDefaultManager.isViewOnly && aCol > 0;
	}

	@Override
	public Object getValueAt(int aRow, int aCol)
	{
		nClusterSite n = myCluster.getSite(mySites.get(aRow));
		switch (aCol)
		{
			case 0:
				return mySites.get(aRow);
			case 1:
				return (n!=null && n.isPrime());
			default:
				// The header text is the node name, which is then looked up in this row's site.
				String myName = getColumnName(aCol);
				if (n!=null) {
					return (n.findNode(myName) !=null);
				}
				return false;
		}

	}

	@SuppressWarnings("boxing")
    @Override
	public void setValueAt(Object aValue, int aRow, int aCol)
	{
		boolean changed = false;
		try
		{
			changed = false;
			nClusterSite site = myCluster.getSite( mySites.get(aRow));
			switch (aCol)
			{
				case 0:
					return;
				case 1:
					if (site!=null) {
		                if (site.isPrime()) {
		                    // Clicking a prime site's cell clears its flag after confirmation;
		                    // declining leaves it unchanged.
		                    if (confirmChange("Confirm clearing the prime flag for site "+site.getName()+" ")) {
		                        site.setPrime(false);
		                    } else {
		                        break;
		                    }
		                } else {
		                	// Before marking this site prime, each other prime site is cleared
		                	// after its own confirmation; declining any one of them ends the edit
		                	// without setting this site.
		                	Iterator<nClusterSite> iter = myCluster.getSites();
		                	while(iter.hasNext()) {
		                		nClusterSite otherSite = iter.next();
			                    if (otherSite.isPrime()) {
			                        if (confirmChange("Confirm clearing the prime flag for site "+otherSite.getName()+" ")) {
			                            otherSite.setPrime(false);
			                            changed = true;
			                        } else {
			                            return;
			                        }
			                    }
		                	}
	                        if (confirmChange("Confirm setting the prime flag for "+site.getName())) {
	                            site.setPrime(true);
	                        }
		                }
					}
					break;
				default:
					// A node is first offered for removal from every other site that holds it,
					// then toggled in this site: removed if present, added if not.
					String myName = getColumnName(aCol);
					if(site!=null) {
						Iterator<nClusterSite> iter = myCluster.getSites();
						while(iter.hasNext()) {
							nClusterSite other = iter.next();
							if(site!=other) {
								if (other.findNode(myName) != null) {
									if(confirmChange("Confirm delete node "+myName+" from site "+other.getName())) {
										other.delMember(myName);
									}
									// changed is set whether or not the user confirms, so the
									// table is always redrawn from the cluster's actual state.
									changed=true;
								}
							}
						}
						if (site.findNode(myName) != null){
							changed=true;
							if(confirmChange("Confirm delete node "+myName+" from site "+site.getName())) {
								site.delMember(myName);
							}
						} else {
							changed=true;
							if(confirmChange("Confirm add node "+myName+" to site "+site.getName())) {
								site.addMember(myName);
							}
						}
					}
					break;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any failure from the cluster calls is reported in a dialog, and the table is
			// refreshed so it shows what actually took effect.
			JOptionPane.showMessageDialog(getTable().getParent(), "The change could not be applied: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			changed = true;
		}

		if (changed)
		{
			updateTable();
		}
	}

	@Override
	public void addTableModelListener(TableModelListener arg0)
	{
	}

	@Override
	public void removeTableModelListener(TableModelListener arg0)
	{
	}

	public void memberAdded(nRealmNode aMember)
	{
		// Callbacks may arrive on other threads, so the call is reposted to the event thread and
		// myNodes and the columns are only changed there.
		if (!SwingUtilities.isEventDispatchThread())
		{
			final nRealmNode member = aMember;
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					memberAdded(member);
				}
			});
			return;
		}
		// Names already present are ignored, so setNode followed by a live add event doesn't
		// create two columns.
		for (nRealmNode n : myNodes)
		{
			if (n.getName().equals(aMember.getName()))
			{
				return;
			}
		}
		myNodes.add(aMember);
		resortNodes();
		updateTable();

	}

	public void memberDeleted(nRealmNode aMember)
	{
		if (!SwingUtilities.isEventDispatchThread())
		{
			final nRealmNode member = aMember;
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					memberDeleted(member);
				}
			});
			return;
		}
		// Removal matches by name, not identity; an unknown name does nothing and triggers no
		// refresh.
		for (int i = 0; i < myNodes.size(); i++)
		{
			nRealmNode n = myNodes.get(i);
			if (n.getName().equals(aMember.getName()))
			{
				myNodes.remove(i);
				resortNodes();
				updateTable();
				return;
			}
		}
	}

	/**
	 * Insertion sort by name: each node goes before the first placed node whose name sorts after
	 * it, else at the end. For b, a, c: [b], then a is inserted before b giving [a, b], then c is
	 * appended giving [a, b, c].
	 */
	private void resortNodes()
	{
		ArrayList<nRealmNode> nn = new ArrayList<nRealmNode>();

		while (myNodes.size() != 0)
		{
			nRealmNode n = myNodes.remove(0);
			for (int i = 0; i < nn.size(); i++)
			{
				nRealmNode no = nn.get(i);

				if (no.getName().compareTo(n.getName()) > 0)
				{
					nn.add(i, n);
					// Ends the inner loop; nulling n marks the node as placed so it is not
					// appended again.
					i = nn.size();
					n = null;
				}
			}

			if (n != null)
			{
				nn.add(n);
			}
		}
		myNodes = nn;
	}

	/**
	 * Non-null while a refresh pass is scheduled; read and cleared under this model's lock.
	 */
	private Runnable myRunnable = null;

	public void stateChange(nRealmNode aMember, String aMsg)
	{

	}

	/**
	 * Status changes may alter membership or prime flags, so the table is refreshed; the other
	 * callbacks change nothing.
	 */
	public void statusUpdate(nClusterStatus aMember)
	{
		updateTable();
	}

	public void report(String aNode, String aMsg)
	{

	}

	public void quorumLost()
	{

	}

	public void quorumReached(nRealmNode aNode)
	{
	}

	private boolean confirmChange(String aMessage)
	{
		// Returns true only for Yes; No or closing the dialog counts as declined.
		if(JOptionPane.showConfirmDialog(getTable().getParent(), aMessage, "Confirm", JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION)
		{
			return true;
		}
		return false;
	}

	/**
	 * At most one pass is pending at a time; calls made while one is pending are absorbed by it.
	 */
	private synchronized void updateTable()
	{
		if (myRunnable == null)
		{
			myRunnable = new Runnable()
			{
				@Override
				public void run()
				{

					JTable t = getTable();
					DefaultTableColumnModel myTableColumnModel = new DefaultTableColumnModel();
					// Column 0's header renderer is reused for every rebuilt column, so the table
					// must already have a column 0 whose header renderer is an
					// fSortButtonRenderer.
					fSortButtonRenderer sortButtonRenderer = (fSortButtonRenderer) t.getColumnModel().getColumn(0).getHeaderRenderer();

					for (int k = 0; k < getColumnCount(); k++)
					{
						TableColumn myCol = new TableColumn(k);
						myCol.setHeaderValue(getColumnName(k));
						myCol.setHeaderRenderer(sortButtonRenderer);
						myTableColumnModel.addColumn(myCol);
					}

					t.setColumnModel(myTableColumnModel);
					// The site list is re-read on each pass so sites added to or removed from the
					// cluster appear.
					mySites.clear();
					if(myCluster==null)
					{

						synchronized (nSiteTableModel.this)
						{
							// Clearing this under the lock lets the next updateTable call schedule
							// a fresh pass.
							myRunnable = null;
						}
						return;
					}
					Iterator<nClusterSite> iter = myCluster.getSites();
					while (iter.hasNext()) {
						nClusterSite site = iter.next();
						mySites.add(site.getName());
					}
					fireTableDataChanged();


					synchronized (nSiteTableModel.this)
					{
						myRunnable = null;
					}
				}
			};
			// The 100 ms timer delay lets a burst of changes be shown by this one pass,
			// since later calls are ignored until myRunnable is cleared.
			final Runnable myPass = myRunnable;
			Timer myTimer = new Timer(100, new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					myPass.run();
				}
			});
			// Runs once; Swing timers fire on the event thread, so the pass changes the table
			// there.
			myTimer.setRepeats(false);
			myTimer.start();
		}
	}
}
