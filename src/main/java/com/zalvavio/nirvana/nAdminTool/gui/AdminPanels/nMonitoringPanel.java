/*
 * Builds the realm monitoring view as a tabbed pane over six sub-panels and forwards node
 * registration to them. The constructor creates every sub-panel, but adds the "Top" tab only when
 * the DisableMonitor property is unset. register hands a realm node to all six sub-panels. Any
 * other node type is ignored. deregister releases them all, and getNode reports the last realm
 * node accepted.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.jidesoft.swing.JideTabbedPane;
import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.foundation.utils.fSystemConfiguration;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;

import java.awt.BorderLayout;

import javax.swing.ImageIcon;

public class nMonitoringPanel extends nBaseAdminPanel
{
    private final nRealmUsagePanel myRealmMonitor;
    private final nConnectionMainPanel myRealmConnections;
    private final nNirvanaLogsPanel myRealmLogs;
    private final nAuditPanel myRealmAudit;
    private final nRealmThreadPanel myRealmThreads;
    private final nMetricPanel myRealmMetrics;

    private nRealmNode myNode;

    /**
     * This is the default constructor
     */
    public nMonitoringPanel()
    {
        super();
        // getName is overridden to return the constant "Monitoring", so the component name is
        // already correct during construction.
        super.setName(getName());

        myRealmMonitor = new nRealmUsagePanel();
        myRealmConnections = new nConnectionMainPanel();
        myRealmLogs = new nNirvanaLogsPanel();
        myRealmAudit = new nAuditPanel();
        myRealmThreads = new nRealmThreadPanel();
        myRealmMetrics = new nMetricPanel();

        JideTabbedPane m_pJTabbedPane = getTabbedPane();
        m_pJTabbedPane.addTab("Logs",myRealmLogs.getTabIcon(),myRealmLogs);
        m_pJTabbedPane.addTab("Connections",myRealmConnections.getTabIcon(),myRealmConnections);
        m_pJTabbedPane.addTab("Threads",myRealmThreads.getTabIcon(),myRealmThreads);

        // Any value of DisableMonitor, even an empty one, hides the "Top" tab. The usage panel is
        // still created, and register and deregister still reach it.
        if(fSystemConfiguration.getProperty("DisableMonitor")==null)
        {
        	m_pJTabbedPane.addTab("Top",myRealmMonitor.getTabIcon(),myRealmMonitor);
        }
        m_pJTabbedPane.addTab("Audit",myRealmAudit.getTabIcon(),myRealmAudit);
        m_pJTabbedPane.addTab("Metrics",myRealmMetrics.getTabIcon(),myRealmMetrics);
        
        m_pJTabbedPane.setTabPlacement(JideTabbedPane.TOP);
        setLayout(new BorderLayout());
        add(m_pJTabbedPane,BorderLayout.CENTER);
    }

    public String getName()
    {
        return "Monitoring";
    }

    public void register(nNode node)
    {
        // A node that is not a realm node leaves myNode and all sub-panel registrations exactly as
        // they were.
        if(node instanceof nRealmNode)
        {
            myNode = (nRealmNode)node;
            myRealmMonitor.register(node);
            myRealmConnections.register(node);
            myRealmLogs.register(node);
            myRealmAudit.register(node);
            myRealmThreads.register(node);
            myRealmMetrics.register(node);
        }
    }

    public void deregister()
    {
        // myNode is not cleared here, so getNode still returns the last registered realm after
        // deregistration.
        myRealmMonitor.deregister();
        myRealmConnections.deregister();
        myRealmLogs.deregister();
        myRealmAudit.deregister();
        myRealmThreads.deregister();
        myRealmMetrics.deregister();
    }

    public ImageIcon getTabIcon()
    {
        return fIconLoader.loadSmallImageIcon("system_monitor.png");        
    }
    public nNode getNode()
    {
        return myNode;
    }
}
