/*
 * Shows the general settings of one multicast configuration as a single column of labelled text
 * and checkbox entries, and writes edits back into that configuration. The constructor runs
 * jbInit, which loads the values through updateConfig before laying out the nine entries. The
 * configuration held by updateConfig is the one commit later compares against and changes, so
 * updateConfig must run before commit. Only entries whose value differs from the configuration are
 * written.
 */
package com.zalvavio.nirvana.nAdminTool.gui.interfaces;

import com.zalvavio.foundation.gui.GradientPanel;
import com.zalvavio.foundation.gui.fBooleanEntryPanel;
import com.zalvavio.foundation.gui.fEntryPanel;
import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nMulticastConfiguration;

import java.awt.Dimension;
import java.awt.GridLayout;

class nMulticastBasicConfig extends GradientPanel
{
  /**
   * Configuration the entries were last loaded from and that commit writes into. Each updateConfig
   * call replaces it.
   */
  private nMulticastConfiguration myConfiguration;

  private final fEntryPanel adapterAddress = new fEntryPanel("Adapter Address");
  private final fEntryPanel adapterBufferSize = new fEntryPanel("Adapter Buffer Size");
  private final fEntryPanel clientEstablishmentTimeout = new fEntryPanel("Client Establishment Timeout");
  private final fEntryPanel multicastAddress = new fEntryPanel("Multicast Address");
  private final fBooleanEntryPanel useForClusters = new fBooleanEntryPanel("Use for Clusters");
  private final fBooleanEntryPanel useForDataGroups = new fBooleanEntryPanel("Use for DataGroups");
  private final fBooleanEntryPanel useForChannels = new fBooleanEntryPanel("Use for Channels");
  private final fBooleanEntryPanel useForStatusUpdates= new fBooleanEntryPanel("Use for Status Updates");
  private final fBooleanEntryPanel allowLoopback= new fBooleanEntryPanel("Loopback multicast packets");
  

  /**
   * A default GridLayout has one row and any number of columns. jbInit changes this to 11 rows.
   */
  private final GridLayout gridLayout = new GridLayout();

  /**
   * Any exception while building is printed and swallowed. The panel may then come back without
   * its preferred size or with only some entries added.
   */
  public nMulticastBasicConfig(nMulticastConfiguration myNewConfiguration)
  {
    try
    {
      jbInit(myNewConfiguration);
      this.setPreferredSize(new Dimension(550,225));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Values are loaded before the entries are added, so each field already holds its configuration
   * value when it appears.
   */
  void jbInit(nMulticastConfiguration myNewConfiguration)
  {
	this.setLayout(gridLayout);
    updateConfig(myNewConfiguration);
    adapterAddress.setToolTipText("The adapter that will be bound to for sending multicast");
    adapterBufferSize.setToolTipText("The size of the adapter buffers to use for both sending and receiving of packets");
    clientEstablishmentTimeout.setToolTipText("The time to wait for a client to establish multicast, if they do not receive any multicast data within this time its assumed they are unable to use multicast.");
    multicastAddress.setToolTipText("The multicast address to use for this configuration");
    useForClusters.setToolTipText("Set to allow Nirvana cluster communication to use this configuration for multicast");
    useForDataGroups.setToolTipText("Set to allow Data Groups to use this configuration for multicast");
    useForChannels.setToolTipText("Set to allow Channels/Topics to use this configuration for multicast");
    useForStatusUpdates.setToolTipText("Set to allow status updates from the server to use this multicast config");
    allowLoopback.setToolTipText("If set the multicast packets will be delivered locally as well");
    
    // With columns left at zero, GridLayout derives them from the rows: nine entries over 11 rows
    // give (9+11-1)/11 = 1 column, leaving two empty rows at the bottom.
    this.gridLayout.setRows(11);
    
    // The order of these add calls sets the top-to-bottom order on screen.
    this.add(multicastAddress);
    this.add(adapterAddress);
    this.add(adapterBufferSize);
    this.add(clientEstablishmentTimeout);
    this.add(allowLoopback);
    this.add(useForClusters);
    this.add(useForDataGroups);
    this.add(useForChannels);
    this.add(this.useForStatusUpdates);
  }

  /**
   * Overwrites every entry with the given configuration's values, discarding unsaved edits. A null
   * argument fails with NullPointerException on the first getter call.
   */
  void updateConfig(nMulticastConfiguration myNewConfiguration)
  {
    myConfiguration = myNewConfiguration;
    adapterAddress.setValue(myConfiguration.getAdapter());
    // Integer settings are shown as text, e.g. a buffer size of 1024 becomes "1024".
    adapterBufferSize.setValue(myConfiguration.getAdapterBufferSize() + "");
    clientEstablishmentTimeout.setValue(myConfiguration.getClientEstablishmentTimeout() + "");
    multicastAddress.setValue(myConfiguration.getMulticastAddress());
    useForClusters.setValue(myConfiguration.isUseForCluster());
    useForDataGroups.setValue(myConfiguration.isUseForDataGroups());
    useForStatusUpdates.setValue(myConfiguration.isUseForStatusUpdates());
    useForChannels.setValue(myConfiguration.isUseForChannels());
    allowLoopback.setValue(myConfiguration.isAllowLoopback());
  }

  /**
   * Compares each entry with the stored configuration and calls the setter only for those that
   * differ. Returns true if at least one setter ran.
   */
  public boolean commit() throws nAdminIllegalArgumentException
  {
    boolean result = false;
    if (!multicastAddress.getValue().equals(myConfiguration.getMulticastAddress()))
    {
      result = true;
      myConfiguration.setMulticastAddress(multicastAddress.getValue());
    }
    if (!adapterAddress.getValue().equals(myConfiguration.getAdapter()))
    {
      result = true;
      myConfiguration.setAdapter(adapterAddress.getValue());
    }
    // The text is trimmed before parsing, so " 1024 " matches a stored 1024 and causes no write.
    // Non-numeric text throws NumberFormatException, leaving any address changes above already
    // applied.
    if (Integer.parseInt(adapterBufferSize.getValue().trim())!=myConfiguration.getAdapterBufferSize())
    {
      result = true;
      myConfiguration.setAdapterBufferSize(Integer.parseInt(adapterBufferSize.getValue().trim()));
    }
    if (Integer.parseInt(clientEstablishmentTimeout.getValue().trim())!=myConfiguration.getClientEstablishmentTimeout())
    {
      result = true;
      myConfiguration.setClientEstablishmentTimeout(Integer.parseInt(clientEstablishmentTimeout.getValue().trim()));
    }
    // Checkbox values are compared with != directly, so an unchanged box triggers no setter.
    if (useForClusters.getValue()!=myConfiguration.isUseForCluster())
    {
      result = true;
      myConfiguration.setUseForCluster(useForClusters.getValue());
    }
    if (useForDataGroups.getValue()!=myConfiguration.isUseForDataGroups())
    {
      result = true;
      myConfiguration.setUseForDataGroups(useForDataGroups.getValue());
    }
    if (useForStatusUpdates.getValue()!=myConfiguration.isUseForStatusUpdates())
    {
      result = true;
      myConfiguration.setUseForStatusUpdates(useForStatusUpdates.getValue());
    }
    if (useForChannels.getValue()!=myConfiguration.isUseForChannels())
    {
      result = true;
      myConfiguration.setUseForChannel(useForChannels.getValue());
    }
    if (allowLoopback.getValue()!=myConfiguration.isAllowLoopback())
    {
      this.myConfiguration.setAllowLoopback(allowLoopback.getValue());
      result = true;
    }
    return result;
  }
}
