/*
 * Puts the basic, security and network multicast panels on tabs for one configuration and commits
 * them together. All three panels receive the same configuration object, so their commits write
 * into it, and getConfiguration returns that object.
 */
package com.zalvavio.nirvana.nAdminTool.gui.interfaces;

import com.jidesoft.swing.JideTabbedPane;
import com.zalvavio.foundation.gui.GradientPanel;
import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nMulticastConfiguration;
import com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nBaseAdminPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;

public class nMulticastConfig extends GradientPanel
{
  private nMulticastConfiguration myConfiguration;

  private nMulticastBasicConfig basic = null;
  private nMulticastSecurityConfig security = null;
  private nMulticastNetworkSettings network = null;

  /**
   * If building fails, the exception is printed and the remaining steps are skipped, so the tabs
   * for later panels are not added.
   */
  public nMulticastConfig(nMulticastConfiguration myNewConfiguration)
  {
    try
    {
      myConfiguration=myNewConfiguration;
      basic = new nMulticastBasicConfig(myNewConfiguration);
      security = new nMulticastSecurityConfig(myNewConfiguration);
      network = new nMulticastNetworkSettings(myNewConfiguration);
      this.setLayout(new BorderLayout());
      this.setPreferredSize(new Dimension(550,225));
      JideTabbedPane tabbedPane = nBaseAdminPanel.getTabbedPane();
      tabbedPane.add(basic, "Basic");  // NOI18N
      tabbedPane.add(security, "Security");  // NOI18N
  	  tabbedPane.add(network, "Advanced Settings");
      this.add(tabbedPane, BorderLayout.CENTER);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public boolean commit() throws nAdminIllegalArgumentException
  {
    // Each commit runs in its own statement so every tab's edits get written. Writing
    // basic.commit() || security.commit() || network.commit() would skip the rest once one
    // returned true. An exception from one commit still stops those after it.
    boolean b = basic.commit();
    boolean s = security.commit();
    boolean n = network.commit();
    
    return b || s || n;
  }
  
  public nMulticastConfiguration getConfiguration()
  {
    return myConfiguration;
  }
}
