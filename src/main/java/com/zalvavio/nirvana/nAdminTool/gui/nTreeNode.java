/*
 * Mirrors a hierarchy of admin-API nodes as a sortable Swing tree and keeps it current by
 * observing those nodes. The constructor observes container and topic nodes and builds its
 * children through populateNodes, which decides by node type and cluster membership what gets
 * shown. Observer callbacks turn changes into nTreeUpdate records on a queue shared by every
 * instance, and a TreeUpdate runnable on the event dispatch thread drains it through updateTree,
 * then fires structure changes and restores selection and expanded paths. Realm namespace
 * completion and zone events repopulate or prune children directly on the event thread instead of
 * using the queue.
 */
package com.zalvavio.nirvana.nAdminTool.gui;

import com.zalvavio.foundation.gui.tree.fSortableMutableTreeNode;
import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nDataStreamNode;
import com.zalvavio.nirvana.nAdminAPI.nDurableNode;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nLinkNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nTopicNode;
import com.zalvavio.nirvana.nAdminAPI.nZoneNode;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nClusters;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nEnterprise;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nRealms;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nZones;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.tree.TreePath;

public class nTreeNode extends fSortableMutableTreeNode implements Observer {

	// myParent is normally null or the parent of this treenode.
	private nTreeNode myParent = null;
	private boolean isFiltered = false;
	/**
	 * The node given to the constructor, also the user object; for a link it stays the link, while
	 * observation and population use the link's realm node.
	 */
	private final nNode myNode;
	/**
	 * Static, so one queue is shared by all tree nodes; producers append under its lock and
	 * TreeUpdate removes from index 0, giving first-in first-out order.
	 */
	private static final ArrayList<nTreeUpdate> myChanges = new ArrayList<nTreeUpdate>();
	protected final nTree myTree;

	public nTreeNode(nTree tree, nNode obj, nTreeNode parent) {
		super(obj);
		myParent = parent;
		myTree = tree;
		myNode = obj;
		if (obj instanceof nContainer) {
			// From here obj is the link's realm node, so the link shows the realm's contents and
			// notifications come from the realm.
			if (obj instanceof nLinkNode)
				obj = ((nLinkNode) obj).getRealmNode();

			obj.addObserver(this);

			// An incomplete namespace leaves the node empty; update() calls populateNodes later,
			// when the realm reports a complete namespace.
			if (obj instanceof nRealmNode)
				if (((nRealmNode) obj).isNamespaceComplete() == false)
					return;

			populateNodes(obj);
		}
		// Topics are observed so durable additions and removals reach updateTopicNode.
		if (obj instanceof nTopicNode) {
			obj.addObserver(this);
		}
	}

	/**
	 * Adds a tree node for each child of the given container that is not yet present by name, so
	 * repeated calls from update() or zone events add only new entries.
	 */
	private void populateNodes(nNode node) {
		for (Enumeration<?> e = ((nContainer) node).getNodes(); e
		.hasMoreElements();) {
			nNode n = (nNode) e.nextElement();
			// Same lock as the synchronized updateTree, so population and queued edits do not
			// interleave on this node; the children null check comes first because getNode reads
			// children.
			synchronized (this) {
				if ((children == null) || (getNode(n) == null)) {

					// If the child is a leaf node, we don't want a container
					// for it,
					// just don't add cluster nodes or consider adding all other
					// path items.


					if (n instanceof nLeafNode) {

						nTreeNode tn = null;
						// Inside a cluster branch only cluster-wide leaves are shown; outside one
						// every leaf gets a tree node, and tn stays null when a leaf is skipped.
						if (isClusterBranch(this, n)) {
							if (((nLeafNode) n).getAttributes()
									.isClusterWide()) {
								tn = new nTreeNode(myTree, n, this);
								add(tn);
							}
						} else {
							tn = new nTreeNode(myTree, n, this);
							add(tn);
						}
						// If we are adding another treenode to contain a
						// leafnode, and the leafnode has durables
						// we should add a treenode per durables as a
						// leaf under that leafnode container node
						if (tn != null)
							if (n instanceof nTopicNode) {
								// Each durable becomes a child of the topic's tree node, which is
								// why isLeaf treats a topic with durables as a branch.
								List<nDurableNode> durables = (List<nDurableNode>) (List) ((nTopicNode) n).getDurableList();
								for (nDurableNode durable : durables) {
									tn.add(new nTreeNode(myTree, durable, tn));
								}
							}
					} else {
						/*
						 * we alter here so that the cluster nodes only exist at
						 * the top of the tree
						 */
						if (isClusterBranch(this, n)) {
							// In a cluster branch, a realm or link enumerated under a realm or
							// link is skipped; under any other container it is added.
							if (n instanceof nRealmNode  || n instanceof nLinkNode) {
								if (node instanceof nRealmNode  || node instanceof nLinkNode) {
									/*
									 * in a cluster, a realm or link under a
									 * realm is a top level realm and is not
									 * wanted here
									 */
								} else {
									add(new nTreeNode(myTree, n, this));
								}
							} else {
								add(new nTreeNode(myTree, n, this));
							}
						} else {
							// Outside clusters, a realm under a non-realm container is always
							// added, while a realm under a realm is added only when its mount
							// point is non-null and not "/".
							if (n instanceof nRealmNode) {
								if (!(node instanceof nRealmNode)) {
									add(new nTreeNode(myTree, n, this));
								} else {
									// second level contains only realm nodes
									// and we don't want the root / namespace
									if (!((((nRealmNode) n).getRealm()
											.getMountPoint() == null) ||
											(((nRealmNode) n).getRealm()
											.getMountPoint().length() < 0) ||
											(((nRealmNode) n).getRealm().
											getMountPoint().equals("/")))) {
										add(new nTreeNode(myTree, n, this));
									}
								}
							} else {
								// Returning here, rather than skipping, ends the whole
								// enumeration, so children listed after the first data stream node
								// are not added.
								if (n instanceof nDataStreamNode)
									return; // stop at datastreamnodes
								add(new nTreeNode(myTree, n, this));
							}
						}
					}
				}
			}
		}
	}

	void add(nTreeNode tn) {
		super.add(tn);
	}
	/**
	 * @return the isFiltered
	 */
	public boolean isFiltered()
	{
		return isFiltered;
	}

	/**
	 * @param isFiltered the isFiltered to set
	 */
	public void setFiltered(boolean isFiltered)
	{
		this.isFiltered = isFiltered;
	}

	/**
	 * This is to check if the nodes in the path exist in the same cluster or
	 * are on different clusters.
	 */
	public boolean isClusterBranch(nTreeNode nAdminTreeNode,
			com.zalvavio.nirvana.nAdminAPI.nNode nirvanaNode) {
		boolean isClusterNode = false;
		if (nirvanaNode instanceof nContainer) {
			if (nirvanaNode instanceof nClusterNode)
				return true;
			if (nirvanaNode instanceof nClusters)
				return true;
			if (nirvanaNode instanceof nRealms)
				return false;
			if (nirvanaNode instanceof nZones)
				return false;
			if (nirvanaNode instanceof nZoneNode)
				return false;
			nContainer parentNode = (nContainer) nAdminTreeNode
			.getUserObject();
			if (parentNode instanceof nClusterNode)
				return true; // If the parent is a cluster node
			if (parentNode instanceof nClusters)
				return true; // If the parent is the clusters container
			if (parentNode instanceof nRealms)
				return false;

			if (nirvanaNode instanceof nZones)
				return false;
			if (nirvanaNode instanceof nZoneNode)
				return false;
			// The walk starts from this node, whose user object is parentNode.
			nTreeNode parentTreeNode = this;
			// Climbs myParent links until an nClusterNode or nEnterprise user object; running out
			// of parents means no cluster was found, so false.
			while (!(parentNode instanceof nClusterNode) && !(parentNode instanceof nEnterprise)) {
				parentTreeNode = parentTreeNode.myParent;
				if (parentTreeNode == null)
					return false;
				parentNode = (nContainer) parentTreeNode.getUserObject();
			}
			// now we have the closest parent container node that is either
			// cluster node or
			// not part of cluster path.

			isClusterNode = (parentTreeNode.getUserObject() instanceof nClusterNode);
		} else if (nirvanaNode instanceof nLeafNode) // leaf nodes MUST have a
		// parent, they are added on
		// the container model
		{
			// Get the node parent
			nContainer parent = (nContainer) (nAdminTreeNode.myParent)
			.getUserObject();
			// A leaf takes the answer computed for its parent container, so it counts as clustered
			// exactly when that container does.
			isClusterNode = isClusterBranch(this.myParent, parent);
		}

		return isClusterNode;
	}

	/**
	 * Observer callback, possibly called off the event thread. Checks run in order: realm
	 * completion, zone events (which end processing), cluster removal, topic durables, then
	 * generic add/delete queuing for container nodes.
	 */
	public void update(Observable observable, Object obj) {

		if ((observable instanceof nRealmNode)) {
			nRealmNode realm = (nRealmNode) observable;
			if (!realm.isNamespaceComplete())
				return;
			final nRealmNode populated = realm;
			final Object arg = obj;
			// Population runs on the event thread; an argument of "update" also forces updateUI so
			// the new children are painted.
			SwingUtils.runOnEventDispatchThread(new Runnable() {

				public void run() {
					populateNodes(populated);
					if (arg != null && arg.equals("update")) {
						myTree.updateUI();
					}
				}
			});
		}

		if ((observable instanceof nZones) || (observable instanceof nZoneNode)) {
			updateZones(observable, obj);
			return;
		}

		if ((observable instanceof nClusterNode)){
			// A false result means the cluster was gone and its delete is already queued, so
			// nothing further is done.
			if (!updateCluster((nClusterNode) observable)) {
				return;
			}
		}

		if ((observable instanceof nTopicNode)){
			updateTopicNode((nTopicNode) observable, obj);
		}

		// A notification whose argument is the observable itself carries no child to add or
		// remove.
		if (obj == observable)
			return;


		nNode treeNode = (nNode) getUserObject();
		if ((obj instanceof nNode) && (treeNode instanceof nContainer)) {
			nContainer container = (nContainer) treeNode;

			if (observable instanceof nClusterNode) {
				nClusterNode cluster = (nClusterNode) observable;
				nNode no = (nNode) obj;
				if (no instanceof nRealmNode) {
					nRealmNode realm = (nRealmNode) no;
					// A realm not yet shown under this node is queued, with delete set when the
					// container no longer finds it; returning here skips the drain check at the
					// end, so the entry waits for the next TreeUpdate run.
					if (!containsNode(realm)) {
						try {
							nTreeUpdate update = new nTreeUpdate();
							update.nnode = realm;
							update.tnode = this;
							update.delete = (container.findNode((nNode) obj) == null);
							synchronized (myChanges) {
								myChanges.add(update);
							}
						} catch (nAdminIllegalArgumentException e) {
							e.printStackTrace();
						}
						return;
					}
				}
				try {
					// Otherwise, when the cluster still holds a node of that name, nothing is
					// queued.
					if (cluster.findNode(no.getName()) != null)
						return;
				} catch (nAdminIllegalArgumentException e1) {
					e1.printStackTrace();
				}
			}
			if (observable instanceof nRealms) {
				nRealmNode realm = (nRealmNode) obj;
				nClusterNode cluster = realm.getCluster();
				if (cluster != null) {
					// Casts this node's parent's first child and each of its children to cluster
					// tree nodes, then queues the realm under the cluster tree node whose name
					// matches the realm's cluster.
					Enumeration<?> ele = ((nTreeNode) getParent()
							.getChildAt(0)).children();

					while (ele.hasMoreElements()) {
						nTreeNode tn = (nTreeNode) ele.nextElement();

						nClusterNode no = (nClusterNode) tn.getUserObject();
						if (cluster.getName().equals(no.getName())) {
							if (!tn.containsNode(realm)) {
								nTreeUpdate update = new nTreeUpdate();
								update.nnode = realm;
								update.tnode = tn;
								synchronized (myChanges) {
									myChanges.add(update);
								}
							}
						}
					}

				}
			}
			try {
				// nRealms, nClusters and nZones arguments are never queued here; any other node is
				// queued as an add, or as a delete when this container no longer finds it.
				if (!(obj instanceof nRealms)) {
					if (!(obj instanceof nClusters) && !(obj instanceof nZones)) {
						nTreeUpdate update = new nTreeUpdate();
						update.nnode = (nNode) obj;
						update.tnode = this;
						update.delete = (container.findNode((nNode) obj) == null);
						synchronized (myChanges) {
							myChanges.add(update);
						}
					}
				}
			} catch (nAdminIllegalArgumentException ilae) {
				ilae.printStackTrace();
			}
		}
		// Schedules a drain whenever entries are waiting, including those queued by
		// updateTopicNode.
		if (myChanges.size() != 0)
			SwingUtils.runOnEventDispatchThread(new TreeUpdate());
	}

	/**
	 * Adds docEntry under tn or removes tn's child with docEntry's name. The new tree node's
	 * constructor already observes and populates it before the checks below decide whether it is
	 * attached.
	 */
	synchronized void updateTree(nTreeNode tn, nNode docEntry, boolean isAdd) {
		if (isAdd) {
			nTreeNode node = new nTreeNode(myTree, docEntry, tn);
			nNode ancestor = docEntry.getParent();

			nTreeNode parentNode = node.myParent;

			if (docEntry instanceof nLinkNode) {
				// Outside cluster branches, a link is dropped when its realm has a mount point
				// other than "/" and belongs to a cluster; links named "null" or with an empty
				// name are dropped everywhere.
				if (!isClusterBranch(node, docEntry)) {
					nRealmNode realm = ((nLinkNode) docEntry).getRealmNode();
					/*
					 * We add links that exist and are not in a cluster region
					 * here. The one exception is they can all be top level
					 * realmnodes themselves "/"
					 */
					if (!((realm.getRealm().getMountPoint() == null) ||
							realm.getRealm().getMountPoint().equals("/")) &&
							(realm.getCluster() != null)) {
						return;
					}
				}

				if (docEntry.getName().equals("null")) {
					return;
				} else if (docEntry.getName().length() == 0) {
					return;
				}
			}
			/*
			 * we must switch it here so the cluster nodes exist
			 * at the top of the tree
			 */
			if ((docEntry instanceof nClusterNode)
					|| (docEntry instanceof nRealmNode))
				tn.add(node);
			else {

				// Climbs tree parents until the user object is a realm node, starting from the new
				// node's parent.
				while (!(ancestor instanceof nRealmNode)) {
					parentNode = parentNode.myParent;
					ancestor = (nContainer) parentNode.getUserObject();
				}

				// Same rule as populateNodes: within a cluster branch a leaf is attached only when
				// cluster-wide.
				if (isClusterBranch(this, docEntry)) {
					if (docEntry instanceof nContainer)
						tn.add(node);
					else if (!(docEntry instanceof nLeafNode))
						tn.add(node);
					else if (((nLeafNode) docEntry).getAttributes()
							.isClusterWide())
						tn.add(node);
				} else
					tn.add(node);
			}
		} else {
			Enumeration<?> nodeEnum = tn.children();
			nTreeNode toDelete = null;
			while (nodeEnum.hasMoreElements()) {
				nTreeNode nextNode = (nTreeNode) nodeEnum.nextElement();
				nNode docNode = (nNode) nextNode.getUserObject();
				// Matching is by name and the last matching child wins; the removed subtree then
				// stops observing so it gets no further callbacks.
				if (docNode.getName().equals(docEntry.getName())) {
					toDelete = nextNode;
				}
			}
			if (toDelete != null) {
				tn.remove(toDelete);
				toDelete.stopObserving();
			}

		}

	}

	/**
	 * Only cluster and realm nodes get a label; every other node renders as an empty string.
	 */
	public String toString() {
		String returnVal = "";
		if ((myNode instanceof nClusterNode) || (myNode instanceof nRealmNode)) {
			returnVal = myNode.getName();
		}
		return returnVal;
	}

	/**
	 * Later checks override earlier ones: a topic is a leaf only while it has no durables, and
	 * containers and realm nodes are always branches, so a topic with two durables returns false.
	 */
	public boolean isLeaf() {
		boolean leaf = false;
		if (myNode instanceof nDurableNode) {
			leaf = true;
		}
		if (myNode instanceof nLeafNode) {
			leaf = true;
		}
		if (myNode instanceof nTopicNode) {
			leaf = ((nTopicNode) myNode).getDurableList().isEmpty();
		}
		if (myNode instanceof nContainer) {
			leaf = false;
		}
		// This now enables realm nodes display as branches with explorer buttons
		if (myNode instanceof nRealmNode) {
			leaf = false;
		}

		return leaf;
	}

	public boolean getAllowsChildren() {
		return !isLeaf();
	}

	/**
	 * Compares by name rather than identity, so a fresh nNode object for an already shown entry
	 * counts as present; no children means false.
	 */
	private boolean containsNode(nNode many) {
		if( children == null )
			return false;
		for (int x = 0; x < children.size(); x++) {
			if (((nNode) ((nTreeNode) children.elementAt(x)).getUserObject())
					.getName().equals(many.getName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected Comparator<Object> createTreeNodeComparator() {
		if (getUserObject() instanceof nTopicNode) {
			return new Comparator<Object>() {
				public int compare(Object o1, Object o2) {
					if (o1 instanceof nTreeNode && o2 instanceof nTreeNode && ((nTreeNode) o1).myNode instanceof nDurableNode && ((nTreeNode) o2).myNode instanceof nDurableNode) {
						return (((nTreeNode) o1).myNode.getName()).compareToIgnoreCase(((nTreeNode) o2).myNode.getName());
					}
					return (o1.toString()).compareToIgnoreCase(o2.toString());
				}
			};
		}
		return super.createTreeNodeComparator();
	}

	/**
	 * Same name match as containsNode but returns the shown node; callers must ensure children is
	 * non-null.
	 */
	private nNode getNode(nNode many) {
		nNode returnNode = null;
		for (int x = 0; x < children.size(); x++) {
			nTreeNode tn = ((nTreeNode) children.elementAt(x));
			if (((nNode) tn.getUserObject()).getName().equals(many.getName())) {
				returnNode = (nNode) tn.getUserObject();
				break;
			}
		}
		return returnNode;
	}
	private void stopObserving() {
		// Mirrors the constructor, which observes the realm behind a link, then recurses so the
		// whole subtree detaches.
		nNode observed = (myNode instanceof nLinkNode) ? ((nLinkNode) myNode).getRealmNode() : myNode;
		if (observed != null)
			observed.deleteObserver(this);
		for (int x = 0; children != null && x < children.size(); x++)
			((nTreeNode) children.elementAt(x)).stopObserving();
	}

	/**
	 * Queues a delete of this node from its parent tree node and schedules a drain.
	 */
	void removeNode() {

		nTreeUpdate update = new nTreeUpdate();
		update.nnode = myNode;
		update.tnode = myParent;
		update.delete = true;
		synchronized (myChanges) {
			myChanges.add(update);
		}


		SwingUtils.runOnEventDispatchThread(new TreeUpdate());
	}

	/**
	 * One queued change: tnode is the tree node to add into or remove from, nnode the entry, and
	 * delete selects removal.
	 */
	private static class nTreeUpdate {
		boolean delete;
		nTreeNode tnode;
		nNode nnode;
	}
	private class TreeUpdate implements Runnable {
		private TreePath selectpath;

		/**
		 * Runs on the event thread; the selection is captured first so it can be restored after
		 * structure changes, and the first added node's parent becomes the selection when nothing
		 * was selected.
		 */
		public void run() {
			this.selectpath = getCurrentSelection();
			ArrayList<nTreeNode> updates = new ArrayList<nTreeNode>();
			while (myChanges.size() != 0) {
				nTreeUpdate update = null;
				synchronized (myChanges) {
					update = myChanges.remove(0);
				}

				try {
					nNode parent = (nNode) update.tnode.getUserObject();
					boolean pureContainer = isPureContainer(parent);
					boolean processParent = false;
					if (update.delete) {
						// yes, I know it's named update tree, but it's really
						// just handling the delete.
						update.tnode.updateTree(update.tnode, update.nnode, false);
						if (pureContainer && update.tnode.getChildCount() > 0)
							processParent = true;
					} else {
						if (!update.tnode.containsNode(update.nnode)) {
							update.tnode.updateTree(update.tnode, update.nnode,
							true);
							if (selectpath == null)
								selectpath = new TreePath(update.tnode.getPath());
						} else {
							// An entry already shown under a non-container node, such as a durable
							// under a topic, is replaced by removing the old tree node and adding
							// a new one.
							if (!(update.tnode.myNode instanceof nContainer))
							{
								nNode childNode = update.tnode
								.getNode(update.nnode);
								update.tnode.updateTree(update.tnode,
										childNode, false);
								update.tnode.updateTree(update.tnode,
										update.nnode, true);
							}
						}
					}
					// Realm tree nodes are refreshed themselves; other changes refresh the parent,
					// except for a pure container, whose parent is refreshed only after a delete
					// leaves it with children.
					if (update.tnode.getUserObject() instanceof nRealmNode) {
						if (!updates.contains(update.tnode))
							updates.add(update.tnode);
					} else {
						if ((updates.contains(update.tnode.myParent) == false) && (pureContainer == false || processParent == true))
							updates.add(update.tnode.myParent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			for (nTreeNode update : updates) {
				myTree.setExpandsSelectedPaths(true);
				myTree.myModel.nodeStructureChanged(update);
				if (selectpath != null)
					myTree.setSelectionPath(selectpath);
			}
			// Re-expands remembered paths, since a structure change can collapse the changed
			// node's descendants.
			for (int i=0; i< myTree.myExpandedPaths.size(); i++)
			{
				TreePath exppath = myTree.myExpandedPaths.get(i);
				myTree.expandPath(exppath);
			}
		}
		private boolean isPureContainer(nNode node)
		{
			// Exact class comparison, so subclasses of nContainer are not treated as pure
			// containers.
			return node.getClass().equals(nContainer.class);
		}
	};

	/**
	 * Zone events on the event thread: additions repopulate from the observable, deletions remove
	 * children whose zone no longer exists or that are no longer members.
	 */
	private void updateZones(final Object obs, final Object obj) {
		SwingUtils.runOnEventDispatchThread(new Runnable() {
			public void run() {
				if ("ZONE_ADD".equals(obj) || "ZONE_ADD_NODE".equals(obj)) {
					populateNodes((nNode) obs);
					myTree.updateUI();
				} else if ("ZONE_DELETE".equals(obj)) {
					nZones zones =(nZones) obs;
					// Iterates backwards so removing a child does not shift indices still to be
					// visited.
					for (int x = children.size() - 1; x >= 0; x--) {
						nTreeNode tn = ((nTreeNode) children.elementAt(x));
						if (zones.getZone(tn.myNode.getName()) == null) {
							remove(tn);
							tn.stopObserving();
						}
					}
					myTree.updateUI();
				} else if ("ZONE_DELETE_NODE".equals(obj)) {
					nZoneNode zone = (nZoneNode) obs;
					for (int x = children.size() - 1; x >= 0; x--) {
						nTreeNode tn = ((nTreeNode) children.elementAt(x));
						if (!zone.hasMember(tn.myNode)) {
							remove(tn);
							tn.stopObserving();
						}
					}
					myTree.updateUI();
				}
			}
		});
	}

	/** {@inheritDoc} */
	@Override
	protected void onSortTaskComplete() {
		// Only topic nodes refresh after sorting, so reordered durables appear with selection and
		// expansion preserved.
		if (myNode instanceof nTopicNode) {
			SwingUtils.runOnEventDispatchThread(new Runnable() {
				public void run() {
					TreePath sp = getCurrentSelection();
					myTree.myModel.nodeStructureChanged(nTreeNode.this);
					
					if (sp != null)
						myTree.setSelectionPath(sp);
					
					for (int i=0; i< myTree.myExpandedPaths.size(); i++)
					{
						TreePath exppath = myTree.myExpandedPaths.get(i);
						myTree.expandPath(exppath);
					}
				}
			});
		}
	}
	private TreePath getCurrentSelection() {
		TreePath retval = null;
		nTreeNode sp = myTree.getSelectedNode();
		if (sp != null)
			retval = new TreePath(sp.getPath());
		return retval;
	}

	private boolean updateCluster(final nClusterNode cobj) {
		// A cluster no longer found by name is unobserved and queued for deletion from this node's
		// children; false tells update() to stop, while a failure returns true and processing
		// continues.
		if (nClusterNode.find(cobj.getName()) == null) {
			cobj.deleteObserver(this);
			try {
				nTreeUpdate update = new nTreeUpdate();
				update.nnode = cobj;
				update.tnode = this;
				update.delete = true;
				synchronized (myChanges) {
					myChanges.add(update);
				}
				SwingUtils.runOnEventDispatchThread(new TreeUpdate());
				return false;
			} catch (Throwable e) {
				e.printStackTrace();
				return true;
			}
		}
		return true;
	}

	private void updateTopicNode(nTopicNode eobj, Object obj) {
		if ( obj != null && obj instanceof nDurableNode )
		{
			nDurableNode durable=( nDurableNode )obj;
			nTreeUpdate update = new nTreeUpdate();
			update.nnode = (nNode)obj;
			update.tnode = this;
			// Deletion is inferred when the topic no longer has a durable of that name; additions
			// are queued only if not already shown, deletions always.
			update.delete = ( eobj.getDurable(durable.getName()) == null );
			if((update.delete == false && containsNode(durable) == false) || update.delete == true)
			{
				synchronized( myChanges )
				{
					myChanges.add(update);
				}
			}
		}
	}
}
