/*
 * Builds an admin panel with an empty etched strip on top and a tabbed pane below, holding a
 * single status tab. register stores the node as a container and passes it to that tab; deregister
 * releases the tab and then removes this panel as an observer of the stored node.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.jidesoft.swing.JideTabbedPane;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nNode;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class nEnterprisePanel extends nBaseAdminPanel 
{
  private final BorderLayout borderLayout1 = new BorderLayout();
  private nContainer myNode;
  private final JideTabbedPane jTabbedPane1 = nBaseAdminPanel.getTabbedPane();
  private final ArrayList<nBaseAdminPanel> myPanels = new ArrayList<nBaseAdminPanel>();
  private final JPanel details = new JPanel();

  public nEnterprisePanel()
  {
      super();
      try
      {
          jbInit();
      }
      catch(Exception e)
      {
          e.printStackTrace();
      }
  }
  /**Component initialization*/
  void jbInit() 
  {
    details.setBorder(BorderFactory.createEtchedBorder());
    myPanels.add(new nEnterpriseStatus());
    this.setLayout(borderLayout1);
    // Nothing is added to details here, so it shows only its border.
    details.setLayout(new GridLayout(1,2));

    this.add(jTabbedPane1,  BorderLayout.CENTER);
    this.add(details,  BorderLayout.NORTH);
    
    for(nBaseAdminPanel t: myPanels)
    {
      jTabbedPane1.addTab(t.getName(), t.getTabIcon(), t,t.getToolTipText());
    }
  }

  @Override
  public void register(nNode node)
  {
    // A node that is not an nContainer throws ClassCastException here, before the status tab is
    // registered.
    myNode = (nContainer)node;
    
    for(nBaseAdminPanel t: myPanels)
      t.register(myNode);
    
  } 

  @Override
  public void deregister()
  {
    for(nBaseAdminPanel t: myPanels)
    {
      t.deregister();
    }
    // Relies on myNode being set in register, so calling deregister first throws
    // NullPointerException.
    myNode.deleteObserver(this);    
  }

  public nNode getNode()
  {
    return myNode;
  }

  @Override
  public void update(Observable o, Object arg)
  {
  }
  
  @Override
  public String getName()
  {
    return "Folders";
  }
}
