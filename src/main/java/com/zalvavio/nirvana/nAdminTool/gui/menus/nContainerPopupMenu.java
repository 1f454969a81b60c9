/*
 * Context menu for container nodes in the admin namespace tree, offering realm administration,
 * server requests, channel and queue creation, namespace filtering, scheduling, maintenance and
 * container-wide ACL actions. The constructor wires each item to an action listener built with the
 * enterprise frame. It sets initial enablement from the static nRuntime feature flags and the
 * view-only setting, and lays the items out in separated groups. setContext runs per right-click
 * with the clicked node. It recomputes enablement and labels depending on whether that node is a
 * realm, stores the node on the frame as the popup node, and shows the menu at the mouse position
 * over the namespace tree.
 */
package com.zalvavio.nirvana.nAdminTool.gui.menus;

import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nAddRealm;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nAddScheduler;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nDelRealm;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nNodeMaintainance;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nRealmCreateChannel;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nRealmCreateQueue;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nRealmExport;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nRealmImport;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nRealmNamespaceFilter;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nReleaseCachedMemoryRequest;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nRollLogFileRequests;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nSetChannelACLs;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nSetQueueACLs;
import com.zalvavio.nirvana.nAdminTool.gui.actionListeners.nThreadDumpRequest;
import com.zalvavio.nirvana.nAdminTool.gui.nDefaultManager;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;

import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;

public class nContainerPopupMenu extends nBasePopupMenu
{
  private final JMenuItem jRealmCreateChannel = new JMenuItem("Create Channel");//$NON-NLS-1$

  private final JMenuItem jRealmCreateQueue = new JMenuItem("Create Queue");//$NON-NLS-1$

  private final JMenuItem jRealmCreateJMSTopic = new JMenuItem("Bind New Topic");//$NON-NLS-1$

  private final JMenuItem jRealmCreateJMSQueue = new JMenuItem("Bind New Queue");//$NON-NLS-1$

  private final JMenuItem jRealmAddSchedule = new JMenuItem("Add Schedule");//$NON-NLS-1$

  private final JMenuItem jRealmImport = new JMenuItem("Import Realm from XML");//$NON-NLS-1$

  private final JMenuItem jRequestThreadDump = new JMenuItem("Request Thread Dump"); //$NON-NLS-1$

  private final JMenuItem jRequestMemoryRelease = new JMenuItem("Release Cached Memory"); //$NON-NLS-1$

  private final JMenuItem jRollServerLogs = new JMenuItem("Roll Server Logs"); //$NON-NLS-1$
  
  private final JMenuItem jRealmExport = new JMenuItem("Export Realm to XML");//$NON-NLS-1$
  
  private final JMenuItem jContainerSetChannelAcl = new JMenuItem("Apply ACL to Container Channels");//$NON-NLS-1$
  
  private final JMenuItem jContainerSetQueueAcl = new JMenuItem("Apply ACL to Container Queues");//$NON-NLS-1$
  
  private final JMenuItem jNamespaceFilter = new JMenuItem("Apply Namespace Filter");//$NON-NLS-1$
  
  private final nEnterpriseMainFrame myFrame;

  public nContainerPopupMenu(nEnterpriseMainFrame aFrame)
  {
    super();
    myFrame = aFrame;

    // The ACL items start enabled only with enhanced admin functions; setContext later recomputes
    // them from the view-only setting alone.
    jContainerSetChannelAcl.setEnabled(nRuntime.sEnhancedAdminFunction);
    jContainerSetQueueAcl.setEnabled(nRuntime.sEnhancedAdminFunction);
    
    // Add, remove and maintenance items are locals, so their enablement is fixed here and
    // setContext never revisits it.
    JMenuItem jAdd = new JMenuItem("Add A Realm");//$NON-NLS-1$
    jAdd.addActionListener(new nAddRealm(myFrame));

    JMenuItem jDel = new JMenuItem("Remove A Realm");//$NON-NLS-1$
    jDel.addActionListener(new nDelRealm(myFrame));

    jRealmExport.addActionListener(new nRealmExport(myFrame));

    jRealmImport.addActionListener(new nRealmImport(myFrame));
    jRealmAddSchedule.addActionListener(new nAddScheduler(myFrame));
    jRequestThreadDump.addActionListener(new nThreadDumpRequest(myFrame));
    jRequestMemoryRelease.addActionListener(new nReleaseCachedMemoryRequest(myFrame));
    jRollServerLogs.addActionListener(new nRollLogFileRequests(myFrame));
    jNamespaceFilter.addActionListener(new nRealmNamespaceFilter(myFrame));

    // Only one pair of create items gets listeners and is added to the menu: the JMS topic/queue
    // pair without enhanced admin functions, otherwise the channel/queue pair. Both pairs use the
    // same channel and queue creation listeners.
    if (!nRuntime.sEnhancedAdminFunction)
    {
      jRealmCreateJMSTopic.addActionListener(new nRealmCreateChannel(myFrame));
      jRealmCreateJMSQueue.addActionListener(new nRealmCreateQueue(myFrame));
    }
    else
    {
      jRealmCreateChannel.addActionListener(new nRealmCreateChannel(myFrame));
      jRealmCreateQueue.addActionListener(new nRealmCreateQueue(myFrame));
    }
    JMenuItem jMaintainance = new JMenuItem("Perform Maintainance");
    jMaintainance.addActionListener(new nNodeMaintainance(myFrame));
    
    jContainerSetChannelAcl.addActionListener(new nSetChannelACLs(myFrame));
    jContainerSetQueueAcl.addActionListener(new nSetQueueACLs(myFrame));
    
    // Realm add and remove need zone support, while import, export and scheduling need enhanced
    // admin functions. Every item that changes the server is also off in view-only mode.
    jAdd.setEnabled(nRuntime.sSupportZones && !nDefaultManager.isViewOnly);
    jDel.setEnabled(nRuntime.sSupportZones && !nDefaultManager.isViewOnly);
    jRealmExport.setEnabled(nRuntime.sEnhancedAdminFunction && !nDefaultManager.isViewOnly);
    jRealmImport.setEnabled(nRuntime.sEnhancedAdminFunction && !nDefaultManager.isViewOnly);
    jRequestThreadDump.setEnabled(!nDefaultManager.isViewOnly);
    jRequestMemoryRelease.setEnabled(!nDefaultManager.isViewOnly);
    jRollServerLogs.setEnabled(!nDefaultManager.isViewOnly);
    jRealmAddSchedule .setEnabled(nRuntime.sEnhancedAdminFunction && !nDefaultManager.isViewOnly);
    jMaintainance .setEnabled(!nDefaultManager.isViewOnly);

    // Separators split the menu into realm membership, import and export, server requests,
    // creation and filtering, scheduling and maintenance, then ACLs.
    this.add(jAdd);
    this.add(jDel);
    this.addSeparator();
    this.add(jRealmImport);
    this.add(jRealmExport);    
    this.addSeparator();
    this.add(jRequestThreadDump);
    this.add(jRequestMemoryRelease);
    this.add(jRollServerLogs);
    this.addSeparator();
    if (!nRuntime.sEnhancedAdminFunction)
    {
      this.add(jRealmCreateJMSTopic);
      this.add(jRealmCreateJMSQueue);
    }
    else
    {
      this.add(jRealmCreateChannel);
      this.add(jRealmCreateQueue);
    }
    this.add(jNamespaceFilter);
    this.addSeparator();
    this.add(jRealmAddSchedule);

    this.add(jMaintainance);
    this.addSeparator();
    this.add(jContainerSetChannelAcl);
    this.add(jContainerSetQueueAcl);

  }

  @Override
  public void setContext(MouseEvent e, nNode aNode)
  {

    // A realm node gets the realm-wide server requests and all creation and ACL items enabled,
    // subject to the feature flags and view-only mode.
    if (aNode instanceof nRealmNode)
    {
      jRealmAddSchedule.setEnabled(nRuntime.sEnhancedAdminFunction && !nDefaultManager.isViewOnly);
      jRealmImport.setEnabled(nRuntime.sEnhancedAdminFunction && !nDefaultManager.isViewOnly);
      jRealmExport.setEnabled(nRuntime.sEnhancedAdminFunction && !nDefaultManager.isViewOnly);
      jRequestThreadDump.setEnabled(!nDefaultManager.isViewOnly);
      jRequestMemoryRelease.setEnabled(!nDefaultManager.isViewOnly);
      jRollServerLogs.setEnabled(!nDefaultManager.isViewOnly);
      jRealmCreateQueue.setEnabled(!nDefaultManager.isViewOnly);
      jRealmCreateChannel.setEnabled(!nDefaultManager.isViewOnly);
      jRealmCreateJMSQueue.setEnabled(!nDefaultManager.isViewOnly);
      jRealmCreateJMSTopic.setEnabled(!nDefaultManager.isViewOnly);
      jContainerSetChannelAcl.setEnabled(!nDefaultManager.isViewOnly);
      jContainerSetQueueAcl.setEnabled(!nDefaultManager.isViewOnly);
      jRealmCreateChannel.setText("Create Channel");
      jRealmCreateChannel.setName("Create Channel");
      jRealmCreateQueue.setText("Create Queue");
      jRealmCreateQueue.setName("Create Queue");
      // The JMS pair is relabelled from the constructor's Bind New text only in this realm branch.
      // The channel and queue items also get a component name matching their text.
      jRealmCreateJMSTopic.setText("Create JMS Topic");
      
      jRealmCreateJMSQueue.setText("Create JMS Queue");
      
      // Filtering is enabled for any realm, even in view-only mode. Its label toggles between
      // applying and cancelling according to the listener's current filter state.
      jNamespaceFilter.setEnabled(true);
      // Relies on the nRealmNamespaceFilter registered in the constructor being the item's first
      // listener.
      nRealmNamespaceFilter filter = (nRealmNamespaceFilter) jNamespaceFilter.getActionListeners()[0];
      if(filter != null && filter.isFiltered())
      {
        jNamespaceFilter.setText("Cancel Namespace Filter");
      }
      else
      {
        jNamespaceFilter.setText("Apply Namespace Filter");
      }
    }
    else
    {
      // For other containers the realm-wide actions are disabled and filtering is turned off.
      // Creation and ACL items stay available outside view-only mode.
      jRealmAddSchedule.setEnabled(false);
      jRealmImport.setEnabled(false);
      jRealmExport.setEnabled(false);
      jRequestThreadDump.setEnabled(false);
      jRequestMemoryRelease.setEnabled(false);
      jRollServerLogs.setEnabled(false);
      jRealmCreateQueue.setEnabled(!nDefaultManager.isViewOnly);
      jRealmCreateChannel.setEnabled(!nDefaultManager.isViewOnly);
      jRealmCreateJMSQueue.setEnabled(!nDefaultManager.isViewOnly);
      jRealmCreateJMSTopic.setEnabled(!nDefaultManager.isViewOnly);
      jContainerSetChannelAcl.setEnabled(!nDefaultManager.isViewOnly);
      jContainerSetQueueAcl.setEnabled(!nDefaultManager.isViewOnly);
      jRealmCreateChannel.setText("Create Channel");
      jRealmCreateChannel.setName("Create Channel");
      jRealmCreateQueue.setText("Create Queue");
      jRealmCreateQueue.setName("Create Queue");
      jNamespaceFilter.setEnabled(false);
    }

    // Stores the clicked node on the frame before the menu appears, then shows the menu at the
    // click coordinates relative to the namespace tree.
    myFrame.setPopupNode(aNode);
    this.show(myFrame.getNameSpace(), e.getX(), e.getY());
  }
}
