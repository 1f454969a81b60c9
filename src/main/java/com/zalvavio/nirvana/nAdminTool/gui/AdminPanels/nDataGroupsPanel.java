/*
 * Builds an admin panel with an empty etched strip on top and a tabbed pane below, holding a
 * status tab and a main data-group tab. register stores the node as a container, observes it and
 * registers each tab, giving the main tab the container's default data group; deregister releases
 * the tabs and then stops observing.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.jidesoft.swing.JideTabbedPane;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nDataGroupsContainer;
import com.zalvavio.nirvana.nAdminAPI.nNode;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class nDataGroupsPanel extends nBaseAdminPanel 
{
  private final BorderLayout borderLayout1 = new BorderLayout();
  private nContainer myNode;
  private final JideTabbedPane jTabbedPane1 = nBaseAdminPanel.getTabbedPane();
  private final ArrayList<nBaseAdminPanel> myPanels = new ArrayList<nBaseAdminPanel>();
  private final JPanel details = new JPanel();

  public nDataGroupsPanel()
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
    // Tabs are added in list order, so the status panel becomes the first tab.
    myPanels.add(new nDataGroupsStatus());
    myPanels.add(new nDataGroupMainPanel());
    
    this.setLayout(borderLayout1);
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
    // A node that is not an nContainer throws ClassCastException here, before any tab is
    // registered.
    myNode = (nContainer)node;
    myNode.addObserver(this);
    
    for(nBaseAdminPanel t: myPanels)
    { 
      if(t instanceof nDataGroupMainPanel)
      {
        // Casting through Object lets the compiler accept the conversion, but at run time the node
        // must also be an nDataGroupsContainer or this throws.
        t.register(((nDataGroupsContainer)(Object)myNode).getDefaultDataGroup());
      }
      else
      {
        t.register(myNode);
      }
    }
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
