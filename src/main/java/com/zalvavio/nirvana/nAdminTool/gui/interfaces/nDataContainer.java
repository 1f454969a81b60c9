/*
 * Ties one interface's status to a row of the admin table and to a tabbed panel of its settings.
 * The constructor picks the tabs by interface type: status always; basic and ACL unless shared
 * memory; certificates and algorithms for SSL; Javascript, plus plugins when any are configured,
 * for HTTP on a non-embedded realm. It records the editable tabs in myConfigObjects. As an
 * Observer of the nInterfaceStatus it refreshes the table and reloads those tabs on the event
 * dispatch thread, while commit gathers their edits into one modInterface call.
 */
package com.zalvavio.nirvana.nAdminTool.gui.interfaces;

import com.jidesoft.swing.JideTabbedPane;
import com.zalvavio.foundation.gui.table.fSortableTableModel;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nBaseAdminException;
import com.zalvavio.nirvana.nAdminAPI.nHTTPInterface;
import com.zalvavio.nirvana.nAdminAPI.nInterfaceStatus;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nSSLInterfaceAPI;
import com.zalvavio.nirvana.nAdminAPI.nSharedMemoryInterface;
import com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nACLPanel;
import com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nBaseAdminPanel;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableModel;

public class nDataContainer implements Observer
  {
  private final JTable           myTable;
  private nInterfaceStatus       myStatus=null;
  private nRealmNode             myNode = null;
  private fSortableTableModel    myModel=null;
  private final Component        myParent;
  boolean hasChanged = false;
  /**
   * Holds every tab built by the constructor; cancel acts on whichever tab is selected here.
   */
  private final JideTabbedPane     myStatusConfigPanel = nBaseAdminPanel.getTabbedPane();
  /**
   * Tabs cast to nInterfaceCommit by commit and update; the status and ACL tabs are not listed, so
   * they are neither committed nor reloaded here.
   */
  private final ArrayList<JPanel> myConfigObjects = new ArrayList<JPanel>();
  
  
  public nDataContainer(nInterfaceStatus status, Component parent, JTable table, nRealmNode node, fSortableTableModel model)
  { 
    myStatusConfigPanel.setName("statusConfig");
    myTable = table;
    myNode =node;
    myModel=model;
    myStatus=status;
    myParent=parent;
    // Registered before the tabs are built, so every later status change reaches update.
    myStatus.addObserver(this);
    myStatusConfigPanel.setPreferredSize(new Dimension(1000,200));
    
    nStatusPanel s = new nStatusPanel(status);
    
    myStatusConfigPanel.add(s,"Status");
    
    nInterfaceConfig c = new nInterfaceConfig(status.getInterface());
    c.setName("Basic");
    // shared memory interfaces get no basic or ACL tab
    if (status.getInterface() instanceof nSharedMemoryInterface)
    { 
      
    } else
    {
      myStatusConfigPanel.add(c,"Basic");
      myConfigObjects.add(c);
     
      nACLPanel aclPanel = new nACLPanel(myNode);
      aclPanel.setName("ACL");
      aclPanel.register(status.getInterface(),myNode.getSecurityGroupManager());
      
      myStatusConfigPanel.add(aclPanel);
    }
    
    if (status.getInterface() instanceof nSSLInterfaceAPI)
    {
      nCertificateConfig certific = new nCertificateConfig(status.getInterface());
      nAlgorithmConfig alg = new nAlgorithmConfig(status.getInterface());
      
      myStatusConfigPanel.add(certific,"Certificates");
      myStatusConfigPanel.add(alg,"Algorithms");
      myConfigObjects.add(alg);
      myConfigObjects.add(certific);
    }
    if (status.getInterface() instanceof nHTTPInterface &&
       !myNode.isAnEmbeddedServer())
    {
      // The plugins tab is built only when the realm reports at least one plugin configuration.
      if (myNode.getInterfaceManager().getPluginConfiguration().size() > 0)
      {
        nPluginConfig plugClass = new nPluginConfig(this, (nHTTPInterface) status.getInterface(), myNode.getInterfaceManager()
            .getPluginConfiguration());
        plugClass.setName("Plugins");
        myStatusConfigPanel.add(plugClass,"Plugins");
        
        myConfigObjects.add(plugClass);
      }
      
      nJavascriptConfig js = new nJavascriptConfig(status.getInterface());
      js.setName("Javascript");
      myStatusConfigPanel.add(js,"Javascript");
      myConfigObjects.add(js);
    }
        
  
  }
  
  public nInterfaceStatus getInterface()
  {
    return myStatus;
  }
  
  
  /********************************************************************************
   * Interface methods
   ********************************************************************************/
  public void update(Observable o, Object arg)
  {
    if (o instanceof nInterfaceStatus)
    {
      // Swing components must be used on the event dispatch thread, so all table and panel work is
      // posted there.
      SwingUtils.runOnEventDispatchThread(new Runnable (){
        public void run()
        {
          TableModel tableModel = myTable.getModel();
          // The selected row is read before the data-changed event, which clears a JTable's
          // selection, and is restored afterwards.
          int rowNo = myTable.getSelectedRow();
          if (tableModel instanceof fSortableTableModel)
          {
            ((fSortableTableModel) myTable.getModel()).fireTableDataChanged();          
          }
          myTable.repaint();
          myTable.getSelectionModel().setSelectionInterval(rowNo,rowNo);
          hasChanged = true;
          
          // Every editable tab is reloaded from the current interface, which discards any unsaved
          // edits in it.
          for (Iterator iter = myConfigObjects.iterator(); iter.hasNext();)
          {
            JPanel panel = (JPanel) iter.next();
            ((nInterfaceCommit) panel).updateConfig(myStatus.getInterface());
          }
          hasChanged = false;
        }
      });
    }        
  }
  
  public void commit()
  {
    try {
      hasChanged = false;
      // The loop does not stop after the first panel that reports a change, so each panel can
      // apply its edits before the single modInterface call.
      for (JPanel panel : myConfigObjects)
      {
        if (((nInterfaceCommit) panel).commit())
        {
          hasChanged = true;
        }
      }
      if (hasChanged)
      {
        // Nothing is sent to the realm when no panel reported a change.
        myNode.getInterfaceManager().modInterface(myStatus.getInterface());
      }
    } catch (nAdminIllegalArgumentException e)
    {
      // Illegal-argument errors only show their message; any other failure is also printed to the
      // console first.
      JOptionPane.showMessageDialog(myParent,"Error changing interface: " + e.getMessage(),"Interface Error",JOptionPane.ERROR_MESSAGE);
    } catch (Exception e)
    {
      e.printStackTrace();
      JOptionPane.showMessageDialog(myParent,"Error changing interface: " + e.getMessage(),"Interface Error",JOptionPane.ERROR_MESSAGE);
    }
  }
  public void cancel()
  {
    try
    {
      // Only the tab currently shown is cancelled, and any exception is ignored.
      Component selectedComponent = myStatusConfigPanel.getSelectedComponent();
      if (selectedComponent instanceof nInterfaceCommit)
      {
        ((nInterfaceCommit) selectedComponent).cancel();
      }
    } catch (Exception e)
    {

    }
  }
  
  public Component getStatusConfigPanel()
  {
    return myStatusConfigPanel;
  }
  
  
  
  /********************************************************************************
   * Methods for table interaction
   ********************************************************************************/
  public String getStatus()
  {
    // Maps the status to the code string the table column shows; any value other than the three
    // listed gives "Unknown".
    switch (myStatus.getStatus())
    {
      case nInterfaceStatus.STOPPED: return "0";
      case nInterfaceStatus.STARTED: return "1";
      case nInterfaceStatus.ERROR: return "3";
      default: return "Unknown";
    }
  }
  public void setStatus(String value)
  {
    // Accepts the labels Start and Stop or a numeric status; other text makes Integer.parseInt
    // throw a NumberFormatException that this method does not catch. A number other than STOPPED
    // or STARTED matches no case, so no request is sent.
    int state=nInterfaceStatus.STARTED;
    
    if (value.equals("Start")) state=nInterfaceStatus.STARTED;
    else
    if (value.equals("Stop")) state=nInterfaceStatus.STOPPED;
    else
      state = Integer.parseInt(value);          
    
    try {
      switch(state)
      {
        
        // A stop or start request is sent only when the current status differs from the requested
        // one.
        case nInterfaceStatus.STOPPED: if (myStatus.getStatus()!=nInterfaceStatus.STOPPED) // stopped
          myNode.getInterfaceManager().stopInterface(myStatus.getInterface());
        break;
        
        case nInterfaceStatus.STARTED: if (myStatus.getStatus()!=nInterfaceStatus.STARTED) // running
          myNode.getInterfaceManager().startInterface(myStatus.getInterface());
        break;
      }
    } catch(nSessionNotConnectedException e)
    {
      
    } catch(nBaseAdminException e1)
    {
      // A disconnected session is ignored without a message; admin and client errors show the
      // status object's error message rather than the exception's.
      JOptionPane.showMessageDialog(myParent,"Error changing interface status: " + myStatus.getErrorMessage(),"Interface Error",JOptionPane.ERROR_MESSAGE);    
    } catch(nBaseClientException e)
    {
      JOptionPane.showMessageDialog(myParent,"Error changing interface status: " + myStatus.getErrorMessage(),"Interface Error",JOptionPane.ERROR_MESSAGE);    
    }
    // The table is refreshed whether or not the request succeeded.
    myModel.fireTableDataChanged();
    myTable.repaint();
    hasChanged = true;
    
    
  }
  public String getName()
  {
    return myStatus.getInterface().getName();
  }
  public String getPort()
  {
    return "" + myStatus.getInterface().getPort();
  }
  
  public String getAdapter()
  {
    return myStatus.getInterface().getAdapter();
  }
  
  public String getHealth()
  {
    // The idle count times ten, divided by the thread count with integer division; for example, 3
    // idle of 8 threads gives 30 / 8 = 3.
    return Integer.toString((myStatus.getCurrentIdleCount() * 10) / myStatus.getInterface().getThreadCount());
  }  
 }
