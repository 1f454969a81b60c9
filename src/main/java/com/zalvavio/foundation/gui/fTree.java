package com.zalvavio.foundation.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Sub class of JTree used by generic node system
 * 
 * This uses, and needs a fTreeModel to work.
 */

public class fTree extends JTree
{
	/**
	 * Tree path of the current selection; this class never writes it, so any value comes from
	 * subclasses.
	 */
	protected TreePath SelectedTreePath = null;
	protected TreePath DroppedTreePath = null;
	protected fTreeNode SelectedNode = null;
	protected fDefaultManager myManager = null;
	protected fNode myRoot;
	protected fTreeNode myTreeRoot;
	protected fTreeModel myModel;

	//	Create a blank tree.
	public fTree()
	{
		super();
		myRoot = null;
	}

	//	Create a tree based on a given root note and manager
	public fTree(fNode roots, fDefaultManager mans)
	{
		super();
		myRoot = roots;
		// The root tree node's constructor builds every visible descendant straight away, so the
		// whole visible tree exists before the model is attached.
		myTreeRoot = new fTreeNode(this, myRoot, null);
		// The second argument is asksAllowsChildren; the third turns hiding of empty nodes off.
		myModel = new fTreeModel(myTreeRoot, false, false);
		myManager = mans;
		setModel(myModel);
		//	Set the default style on Lines
		this.putClientProperty("JTree.lineStyle", "Angled");

		// The listeners all end in checkForChange, which reports to the manager. Without a manager
		// none are added, and selection changes are not reported.
		if(myManager != null)
		{
			//	Key Listener - checks for change
			this.addKeyListener(new KeyAdapter()
			{
				public void keyReleased(KeyEvent evt)
				{
					checkForChange();
				}
			});

			//	Mouse Listener - checks for change
			this.addMouseListener(new MouseAdapter()
			{
				public void mousePressed(MouseEvent evt)
				{
					checkForChange();
				}

				public void mouseReleased(MouseEvent e)
				{
					// Releasing the mouse over a row also selects and reveals that row. Releasing
					// it over empty space does nothing.
					TreePath path = getPathForLocation(e.getX(), e.getY());

					if(path == null)
					{
						return;
					}
					setSelectionPath(path);
					scrollPathToVisible(path);
					checkForChange();
				}
			});

			//	Keyboard listener - checks for change
			this.addKeyListener(new KeyAdapter()
			{
				public void keyTyped(KeyEvent e)
				{
					checkForChange();
				}
			});
		}
	}

	//	Create A tree and based on a given Root node, manager and model
	public fTree(fNode roots, fDefaultManager mans, fTreeModel model)
	{
		super();
		myRoot = roots;
		//	Create the tree node for the root node, including its visible children
		myTreeRoot = new fTreeNode(this, myRoot, null);
		myModel = model;
		// The supplied model must be non-null; its current root is replaced by this tree's root.
		myModel.setRoot(myTreeRoot);
		myManager = mans;
		setModel(myModel);
		//	Set the default style on Lines
		this.putClientProperty("JTree.lineStyle", "Angled");

		if(myManager != null)
		{
			//	Key Listener - checks for change
			this.addKeyListener(new KeyAdapter()
			{
				public void keyReleased(KeyEvent evt)
				{
					checkForChange();
				}
			});

			//	Mouse Listener - checks for change
			this.addMouseListener(new MouseAdapter()
			{
				public void mousePressed(MouseEvent evt)
				{
					checkForChange();
				}

				public void mouseReleased(MouseEvent e)
				{
					// Unlike the two-argument constructor, releasing the mouse only reports the
					// current selection and does not select the row under the pointer.
					checkForChange();
				}
			});	

			//	Keyboard listener - checks for change
			this.addKeyListener(new KeyAdapter()
			{
				public void keyTyped(KeyEvent e)
				{
					checkForChange();
				}
			});
		}
	}

	/**
	 * Inserts a visible node as a top-level branch at index i. Hidden nodes are ignored, and any
	 * failure, such as an out-of-range index, is swallowed.
	 */
	public void nodeStructureChanged(fNode node, int i)
	{
		try
		{
			if (node.isVisible())
			{
				fTreeNode tnew = new fTreeNode(this, node, myTreeRoot);
				myModel.insertNodeInto(tnew, myTreeRoot, i);
				myModel.nodeStructureChanged(tnew);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Walks the tree in pre-order from node onward, past node's own subtree into the siblings and
	 * ancestors that follow it. A match needs both the name and the full name to be equal. Returns
	 * null once the walk climbs past the top without a match.
	 */
	public TreeNode findChild(TreeNode node, fNode checkNode, String sName)
	{
		//	Equal?
		if (((fTreeNode) node).myNode.getName().equals(checkNode.getName()) && ((fTreeNode) node).myNode.getFullName().equals(checkNode.getFullName()))
		{
			//	We have a match, return the node
			return (node);
		}

		//	Has this node children?
		if (node.getChildCount() > 0)
		{
			//	It has children, get a list of them
			Enumeration ence = node.children();

			if (ence.hasMoreElements())
			{
				return (findChild((fTreeNode) ence.nextElement(), checkNode, sName));
			}
		}

		//	Look at the next node
		TreeNode next = ((DefaultMutableTreeNode) node.getParent()).getChildAfter(node);

		if (next == null)
		{
			//	Next node is null, if it a single node tree?
			if ((node.getParent()) == null)
			{
				//	Yes it was, no match
				return (null);
			}

			//	No it wasn't, move back up to the parents parent
			TreeNode me = node.getParent();



			next = ((DefaultMutableTreeNode) me).getChildAfter(node);

			//	If no node after keep going up and up until we find one
			while (next == null)
			{
				//	If not parent left return null
				if (me.getParent() == null)
				{
					//	Oops, no match, return null
					return (null);
				}
				//	Keep going up the tree to find a match
				next = ((DefaultMutableTreeNode) me.getParent()).getChildAfter(me);
				me = me.getParent();
			}

			//	Continue the search from the next node
			return (findChild(next, checkNode, sName));
		}

		return (findChild(next, checkNode, sName));
	}

	/**
	 * Same walk as above, but matching on the name alone, so the first node reached with that name
	 * wins.
	 */
	public TreeNode findChild(TreeNode node, String sName)
	{
		//	Equal?
		if (((fTreeNode) node).myNode.getName().equals(sName))
		{
			//	We have a match, return the node
			return (node);
		}

		//	Has this node children?
		if (node.getChildCount() > 0)
		{
			//	It has children, get a list of them
			Enumeration ence = node.children();

			if (ence.hasMoreElements())
			{
				return (findChild((fTreeNode) ence.nextElement(), sName));
			}
		}

		//	Look at the next node
		TreeNode next = ((DefaultMutableTreeNode) node.getParent()).getChildAfter(node);
		if (next == null)
		{
			//	Next node is null, if it a single node tree?
			if ((node.getParent()) == null)
			{
				//	Yes it was, no match
				return (null);
			}

			//	No it wasn't, move back up to the parents parent
			TreeNode me = node.getParent();

			next = ((DefaultMutableTreeNode) me).getChildAfter(node);

			//	If no node after keep going up and up until we find one
			while (next == null)
			{
				//	If not parent left return null
				if (me.getParent() == null)
				{
					//	Oops, no match, return null
					return (null);
				}
				//	Keep going up the tree to find a match
				next = ((DefaultMutableTreeNode) me.getParent()).getChildAfter(me);
				me = me.getParent();
			}

			//	Continue the search from the next node
			return (findChild(next, sName));
		}

		return (findChild(next, sName));
	}

	//	Given a tree node, look for the node based on its name
	public fTreeNode getChild(fTreeNode branchTo, String myName)
	{
		fTreeNode myReturn = null;

		//	Get the list of children
		Enumeration ence = branchTo.children();

		//	Loop through every child
		while (ence.hasMoreElements())
		{
			myReturn = (fTreeNode) ence.nextElement();

			//	Name matches, stop here
			if (myReturn.myNode.getName().equals(myName))
			{
				return (myReturn);
			}
			//	If we have found it, don't go any deeper
			else if ((fTreeNode) findChild(myReturn, myName) != null)
			{
				return ((fTreeNode) findChild(myReturn, myName));
			}
		}

		return (null);
	}

	//	Given a tree node, look for the node based on its name, searching deeper only if requested
	public fTreeNode getChild(fTreeNode branchTo, String myName, boolean bRecursive)
	{
		fTreeNode myReturn = null;

		// A recursive search uses the walk above; otherwise only direct children are compared.
		if (bRecursive)
		{
			return (getChild(branchTo, myName));
		}

		//	Get the list of children
		Enumeration ence = branchTo.children();

		//	Loop through every child
		while (ence.hasMoreElements())
		{
			myReturn = (fTreeNode) ence.nextElement();

			//	Name matches, stop here
			if (myReturn.myNode.getName().equals(myName))
			{
				return (myReturn);
			}
		}

		return (null);
	}



	/**
	 * Inserts node at index newsize under the tree node whose fNode is oldnode. Locks both the
	 * tree and its cell renderer while the model changes.
	 */
	public synchronized void nodeStructureChanged(fNode node, fNode oldnode, int newsize)
	{
		try
		{
      synchronized(this.getCellRenderer())
      {
        //	The tree node the new node will be added under
        fTreeNode treechek = null;

        //	Get the children of the root tree node
        Enumeration enc = myTreeRoot.children();

        // Taken before the search so that an empty tree can be told apart from a search that found
        // nothing.
        int iChildCount = myTreeRoot.getChildCount();

        //	Search each top level branch
        while (enc.hasMoreElements())
        {
          treechek = (fTreeNode) enc.nextElement();

          //	Check the node is still part of the tree
          if (treechek.myNode.getName().equals(oldnode.getName()))
          {
            // A top-level branch named like oldnode takes the new node directly, with the root
            // passed as the new node's parent.
            if ((node).isVisible())
            {
              //	Create a new tree node
              fTreeNode tnew = new fTreeNode(this, node, myTreeRoot);
              // newsize is used as the child index, so it must lie between 0 and the branch's
              // child count. Otherwise the insert throws, and the exception is printed and
              // dropped.
              myModel.insertNodeInto(tnew, treechek, newsize);
              myModel.nodeStructureChanged(tnew);
              //	No need to keep looping through the tree
              return;
            }
          }
          else
          {
            //	Search for the old node
            treechek = (fTreeNode) findChild(treechek, oldnode, oldnode.getName());
          }
          //	Stop when we have found it
          if (treechek != null)
          {
            // The first match ends the search; later branches are not examined.
            break;
          }
        }

        if (treechek != null)
        {
          //	Check if the node is visible
          if ((node).isVisible())
          {
            //	Create a new tree node
            fTreeNode tnew = new fTreeNode(this, node, treechek);
            myModel.insertNodeInto(tnew, treechek, newsize);
            myModel.nodeStructureChanged(tnew);
          }
          //	No need to keep looping through the tree
          return;
        }
        //	The tree is empty, add directly under the root
        else if (iChildCount == 0)
        {
          if ((node).isVisible())
          {
            //	Create a new tree node
            fTreeNode tnew = new fTreeNode(this, node, null);
            myModel.insertNodeInto(tnew, myTreeRoot, newsize);
            myModel.nodeStructureChanged(tnew);
          }
        }
        else if (oldnode.equals(myRoot))
        {
          if ((node).isVisible())
          {
            //	Create a new tree node
            fTreeNode tnew = new fTreeNode(this, node, null);
            myModel.insertNodeInto(tnew, myTreeRoot, newsize);
            myModel.nodeStructureChanged(tnew);
          }
        }
      }
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public boolean canAdd(fNode node)
	{
		// Always true unless hiding of empty nodes is on and node is invisible.
		if ((myModel.isEmptyActivated() && node.isVisible()) || !myModel.isEmptyActivated())
		{
			return (true);
		}
		return (false);
	}

	/**
	 * Only the first top-level branch is searched. Returns null for an empty tree or on any
	 * exception.
	 */
	public fTreeNode findChild(fNode mynode)
	{
		try
		{
			//	Get the children of the root tree node
			Enumeration enc = myTreeRoot.children();

			if(enc.hasMoreElements()==false)
			{
				return(null);
			}

			//	Get the first Node
			fTreeNode treechek = (fTreeNode) enc.nextElement();

			//	Check the node is still part of the tree
			if (treechek.myNode.getName().equals(mynode.getName()))
			{
				return (treechek);
			}
			else
			{
				//	Use the getChild method to get the correct fTreeNode
				return (getChild(treechek, mynode.getName()));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return(null);
	}

	public void removeNodeFromParent(fNode node, fNode removefrom)
	{
		//	The tree node found by searching below a branch
		fTreeNode treechek = null;
		fTreeNode fixnode = null;

		try
		{
			//	Get the children of the root tree node
			Enumeration enc = myTreeRoot.children();

			//	First check in first section
			while (enc.hasMoreElements())
			{
				fTreeNode branch = (fTreeNode) enc.nextElement();

				//	Check the node is still part of the tree
				if (branch.myNode.getName().equals(removefrom.getName()))
				{
					// A direct top-level match removes the child and leaves treechek null, so the
					// loop goes on to the remaining branches.
					fixnode = getChild(branch, node.getName());

					// A null result from getChild makes this call throw, and the catch below then
					// ends the method silently.
					myModel.removeNodeFromParent(fixnode);
				}
				else //	Search for the node
				{
					treechek = (fTreeNode) findChild(branch, removefrom, node.getName());
				}
				//	Stop when we have found it
				if (treechek != null)
				{
					break;
				}
			}

			if (treechek != null)
			{
				fixnode = getChild(treechek, node.getName());

				myModel.removeNodeFromParent(fixnode);
			}
		}
		catch (Exception e)
		{
			return;
		}
	}

	//	Used to check for any node changes
	protected void checkForChange()
	{
		try
		{
			DefaultMutableTreeNode snode = (DefaultMutableTreeNode) this.getLastSelectedPathComponent();

			myManager.setCurrentNode((fNode) snode.getUserObject());
		}
		catch (Exception ex)
		{
		}
	}

	//	Expand All Nodes below a fTreeNode
	public void expandChildren(fTreeNode mynode)
	{
		fTreeNode chld = null;

		//	Get the list of children
		Enumeration enc = mynode.children();

		//	Loop through each child
		while (enc.hasMoreElements())
		{
			//	Get the child
			chld = (fTreeNode) enc.nextElement();

			//	Tell Jtree to expand the node
			this.expandPath(new TreePath(chld.getPath()));

			//	Do we still have children
			if (chld.getChildCount() > 0)
			{
				expandChildren(chld);
			}
		}
	}

	public void expandNode(fTreeNode node)
	{
		this.expandPath(new TreePath(node.getPath()));
	}

  public fTreeNode getTreeRoot()
  {
    return(myTreeRoot);
  }
}
