/*
 * Imports realm configuration from XML for the realm selected in the namespace tree.
 * actionPerformed reads the selection, asks nDialogHelper for a parameter table, turns its flag
 * entries into booleans and hands them, with the file name, to an nImport run inside a
 * SwingWorker. Failures before the worker starts are reported on the calling thread. Failures
 * inside the import are reported through SwingUtils.runOnEventDispatchThread and logged. The frame
 * is both the owner of every dialog and an observer of the import.
 */
package com.zalvavio.nirvana.nAdminTool.gui.actionListeners;

import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.SwingWorker;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;
import com.zalvavio.nirvana.nAdminTool.gui.nEnterpriseMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.nTreeNode;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;
import com.zalvavio.nirvana.nAdminTool.gui.utils.nImport;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.JOptionPane;

/**
 * An item action listener to import a Realm from a collection of xml files
 * 
 */
public class nRealmImport implements ActionListener
{
    /**
     * Owner for every dialog shown here and the observer registered on each nImport.
     */
    private final nEnterpriseMainFrame myFrame;

    /**
     * Default constructor
     * 
     * @param aFrame
     *            enterprise main frame
     */
    public nRealmImport(nEnterpriseMainFrame aFrame)
    {
        myFrame = aFrame;
    }

    /**
     * Handle event
     */
    public void actionPerformed(ActionEvent arg0)
    {
        try
        {
            // No selection makes this throw NullPointerException, and a user object that is not a
            // realm throws ClassCastException; both land in the outer catch below.
            final nRealmNode realm = (nRealmNode) ((nTreeNode) myFrame.getNameSpace().getLastSelectedPathComponent()).getUserObject();

            // A null table means the dialog was dismissed, so nothing is imported.
            Hashtable params = nDialogHelper.getExportDialog(realm, true);
            if (params == null)
                return;

            // Every key must be present, because a missing entry makes toString throw
            // NullPointerException, which the outer catch reports. Boolean.parseBoolean is true
            // only for "true" in any case, so any other value, such as "yes", turns that section
            // off.
            boolean cluster = Boolean.parseBoolean(params.get("CLUSTER").toString());
            boolean realms = Boolean.parseBoolean(params.get("REALMS").toString());
            boolean realmAcl = Boolean.parseBoolean(params.get("REALMACL").toString());
            boolean realmCfg = Boolean.parseBoolean(params.get("REALMCFG").toString());
            boolean channels = Boolean.parseBoolean(params.get("CHANNELS").toString());
            boolean channelAcls = Boolean.parseBoolean(params.get("CHANNELACLS").toString());
            boolean joins = Boolean.parseBoolean(params.get("JOINS").toString());
            boolean durables = Boolean.parseBoolean(params.get("DURABLES").toString());
            boolean queues = Boolean.parseBoolean(params.get("QUEUES").toString());
            boolean queueAcls = Boolean.parseBoolean(params.get("QUEUEACLS").toString());
            boolean interfaces = Boolean.parseBoolean(params.get("INTERFACES").toString());
            boolean plugins = Boolean.parseBoolean(params.get("PLUGINS").toString());
            boolean via = Boolean.parseBoolean(params.get("VIA").toString());
            boolean scheduler = Boolean.parseBoolean(params.get("SCHEDULER").toString());
            boolean datagroups = Boolean.parseBoolean(params.get("DATAGROUPS").toString());
            boolean jndi = Boolean.parseBoolean(params.get("CHANNELJNDI").toString());
            // Read with a plain cast, so a missing entry reaches nImport as null.
            final String fileName = (String) params.get("FILENAME");

            /*
             * Create a SwingWorker thread to do the work in the background so as not to freeze up the GUI
             */
            SwingWorker worker = new SwingWorker()
            {
                public Object doTheWork()
                {
                    try
                    {
                        nImport theImport = new nImport(realm, fileName, cluster, realms, realmAcl, realmCfg, channels, channelAcls, joins,
                                durables, queues, queueAcls, interfaces, plugins, via, scheduler, datagroups,jndi);
                        // Registered before doImport so the frame is attached for the whole import
                        // run.
                        theImport.addObserver(myFrame);
                        theImport.doImport();
                        SwingUtils.runOnEventDispatchThread(new Runnable()
                        {
                            public void run()
                            {
                                JOptionPane.showMessageDialog(myFrame, "The import is complete", "Import Complete", JOptionPane.INFORMATION_MESSAGE);

                            }
                        });
                    }
                    catch (final Exception ex)
                    {
                        // The message is copied into a final local so the Runnable below can use
                        // it; it is null when the exception carries no message.
                        final String errorMessage = ex.getMessage();
                        SwingUtils.runOnEventDispatchThread(new Runnable()
                        {
                            public void run()
                            {
                                JOptionPane.showMessageDialog(myFrame, errorMessage, "Import XML Error", JOptionPane.ERROR_MESSAGE);

                            }
                        });
                        nConstants.logger.error(ex);
                    }
                    // The worker's result is unused; success and failure are both signalled by the
                    // dialogs above.
                    return null;
                }
            };

            worker.startWorker();

        }
        catch (Exception e)
        {
            JOptionPane.showMessageDialog(myFrame, e.getMessage(), "Import XML Error", JOptionPane.ERROR_MESSAGE);
            nConstants.logger.error(e);
        }
    }
}
