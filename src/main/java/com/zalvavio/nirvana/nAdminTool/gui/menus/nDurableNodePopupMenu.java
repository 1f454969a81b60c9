/*
 * Context menu for a durable subscription node in the namespace tree. Delete is always present,
 * while selector rebuild and the two purge items appear only for shared or serial durables.
 * setContext adjusts the item set for the clicked node, stores it as the frame's popup node and
 * shows the menu, but does nothing in view-only mode. Each item has an inner ActionListener:
 * delete and rebuild act on the frame's popup node, while the two purge actions read the tree's
 * current selection and open dialogs from nDialogHelper. Exceptions from these operations are
 * reported in error message dialogs.
 */
package com.zalvavio.nirvana.nAdminTool.gui.menus;

import com.zalvavio.nirvana.client.nIndexedDurable;
import com.zalvavio.nirvana.nAdminAPI.nDurableNode;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nTopicNode;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.nDefaultManager;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.nTreeNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class nDurableNodePopupMenu extends nBasePopupMenu
{  
  private final JMenuItem jDeleteName = new JMenuItem("Delete");//$NON-NLS-1$
  
  private final JMenuItem jPurgeAllEvents = new JMenuItem("Purge All Events");//$NON-NLS-1$
  private final JMenuItem jPurgeEvents = new JMenuItem("Purge Events");//$NON-NLS-1$
  private final JMenuItem jRebuildIndex = new JMenuItem("Rebuild Selector");//$NON-NLS-1$
  
  private final nEnterpriseMainFrame myFrame;
  
  public nDurableNodePopupMenu(nEnterpriseMainFrame aFrame)
  {
    super();
    myFrame = aFrame;
    jDeleteName.addActionListener(new DurableDelete());
    jPurgeAllEvents.addActionListener(new DurablePurgeAll());
    jPurgeEvents.addActionListener(new DurablePurgeEvents());
    jRebuildIndex.addActionListener(new RebuildIndex());
    // Only Delete is added up front; the other three are attached or detached per right-click in
    // setContext.
    add(jDeleteName);
  }
  
  @Override
  public void setContext(MouseEvent e, nNode aNode)
  {
    // In view-only mode the menu is never shown.
    if(!nDefaultManager.isViewOnly)
    {
      if (aNode instanceof nDurableNode )
      {
        nDurableNode durableNode = (nDurableNode) aNode;
        // Removing items that are absent changes nothing, and adding items that are present first
        // takes them out of the menu. Repeated right-clicks therefore keep one copy of each,
        // ordered Delete, Rebuild Selector, Purge Events, Purge All Events. A node that is not a
        // durable keeps whatever item set the last durable left.
        if(!durableNode.isShared() && !durableNode.isSerial())
        {
          remove(jRebuildIndex);
          remove(jPurgeAllEvents);
          remove(jPurgeEvents);
        }
        else
        {
          add(jRebuildIndex);
          add(jPurgeEvents);
          add(jPurgeAllEvents);
        }
      }
      myFrame.setPopupNode(aNode);
      this.show(myFrame.getNameSpace(), e.getX(), e.getY()); 
    }
  }
  
  public class RebuildIndex implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      // Both casts run before the try, so only failures from rebuildSelector reach the error
      // dialog.
      Object durable = ( (nDurableNode) myFrame.getPopupNode()).getDurable();

      nIndexedDurable iDurable = (nIndexedDurable) durable;
      // The input dialog is prefilled with the current selector and returns null on cancel, in
      // which case nothing is rebuilt.
      Object selectorObject = JOptionPane.showInputDialog(myFrame,
          "Please supply a new selector String",//$NON-NLS-1$
          "Shared Durable Selector Rebuild", JOptionPane.PLAIN_MESSAGE,//$NON-NLS-1$
          null, null, iDurable.getSelector());
      if (selectorObject != null)
      {
        try
        {
          iDurable.rebuildSelector(selectorObject.toString());
        }
        catch (Exception ee)
        {
          JOptionPane.showMessageDialog(myFrame, ee.getMessage(),//$NON-NLS-1$
              "Rebuild Selector Exception",
              JOptionPane.ERROR_MESSAGE);//$NON-NLS-1$          
        }
      }
    }
  } 
  
  public class DurablePurgeAll implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      try
      {
        // Reads the tree's last selected node rather than the popup node. With no selection, the
        // resulting exception is raised inside the try and reported as a Purge Error.
        nTreeNode theObject = (nTreeNode) myFrame.getNameSpace().getLastSelectedPathComponent();
        if (theObject.getUserObject() instanceof nDurableNode)
        {
          nDurableNode node = (nDurableNode) theObject.getUserObject();

          // The shared-or-serial check is repeated here before the purge-all dialog opens.
          if (node.getDurable().isShared() || node.getDurable().isSerial())
          {
            nDialogHelper.getPurgeAllDialog((nNode) theObject.getUserObject());            
          }
        }  
      }
      catch (Exception ee)
      {
        JOptionPane.showMessageDialog(myFrame, ee.getMessage(),//$NON-NLS-1$
            "Purge Error",
            JOptionPane.ERROR_MESSAGE);//$NON-NLS-1$
      }
    }
  }
  
  public class DurablePurgeEvents implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      try
      {
        nTreeNode theObject = (nTreeNode) myFrame.getNameSpace().getLastSelectedPathComponent();
        if (theObject.getUserObject() instanceof nDurableNode)
        {
          nDurableNode node = (nDurableNode) (theObject.getUserObject());
          if(node.getDurable().isShared() || node.getDurable().isSerial())
          {
            nDialogHelper.getPurgeDialog((nNode) theObject.getUserObject());
          }          
        }   
      }
      catch (Exception ee)
      {
        JOptionPane.showMessageDialog(myFrame, ee.getMessage(),//$NON-NLS-1$
            "Purge Error",
            JOptionPane.ERROR_MESSAGE);//$NON-NLS-1$          
      }
    }
  }  
  
  public class DurableDelete implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      // Deletion goes through the parent topic node, so a durable whose parent is not an
      // nTopicNode is left alone without any message.
      nNode node = myFrame.getPopupNode();
      nNode parent = node.getParent();
      if (node instanceof nDurableNode)
      {
        nDurableNode durableNode = (nDurableNode) node;
        nTopicNode parentDurable = null;
        try
        {
          if(parent instanceof nTopicNode)
          {
            parentDurable = (nTopicNode)node.getParent();
            // Asks for confirmation naming the durable; only an explicit Yes deletes, while No or
            // closing the dialog does nothing.
            int sanity = JOptionPane.showConfirmDialog(myFrame,
                "Are you sure you want to delete the durable "//$NON-NLS-1$
                    + ((nDurableNode)node).getDurable().getName(),
                "Confirm delete",
                JOptionPane.YES_NO_OPTION);//$NON-NLS-1$
            if (sanity == JOptionPane.YES_OPTION)
            {
              parentDurable.deleteDurable((nDurableNode)node);
            }            
          }
        }
        catch (Exception e1)
        {
          JOptionPane.showMessageDialog(myFrame, e1.getMessage(),//$NON-NLS-1$
              "Delete Error",
              JOptionPane.ERROR_MESSAGE);//$NON-NLS-1$
        }

      }
    }
  }
}
