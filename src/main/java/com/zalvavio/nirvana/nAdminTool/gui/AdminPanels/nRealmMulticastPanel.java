/*
 * Builds the realm's multicast admin view: a Configuration tab with a table of configurations, an
 * editor for one configuration below it and add, delete, apply and cancel buttons, plus a
 * Multicast Group Monitor tab with a second table. register binds a realm node, registers both
 * table models with it and observes the node's multicast manager. Each notification from that
 * manager resets the row selection and rebuilds the editor on the Swing event thread. Apply reads
 * the edited configuration back out of the editor and sends it to the manager. deregister undoes
 * these registrations and clears the node, and register ignores calls while a node is held, so
 * deregister must come before binding another node.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.jidesoft.swing.JideTabbedPane;
import com.zalvavio.foundation.gui.GradientPanel;
import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.nirvana.nAdminAPI.nBaseAdminException;
import com.zalvavio.nirvana.nAdminAPI.nInterfaceStatus;
import com.zalvavio.nirvana.nAdminAPI.nMulticastConfiguration;
import com.zalvavio.nirvana.nAdminAPI.nMulticastManager;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.interfaces.nInterfaceSelectionListener;
import com.zalvavio.nirvana.nAdminTool.gui.interfaces.nMulticastConfig;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nMulticastConfigurationTableModel;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nMulticastTableModel;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

public class nRealmMulticastPanel                                          
    extends nBaseAdminPanel
    implements Observer, nRealmInterfacesPanelInterface
{
    private nMulticastTableModel myModel;
    private final JScrollPane jScrollPane1 = new JScrollPane();
    private final GradientPanel myListPanel = new GradientPanel();
    private nMulticastConfigurationTableModel myModel2;
    private final JScrollPane jScrollPane2 = new JScrollPane();
    private final GradientPanel myListPanel2 = new GradientPanel();

    private final JideTabbedPane TabbedPanel = nBaseAdminPanel.getTabbedPane();
    private final BorderLayout borderLayout1 = new BorderLayout();
    /**
     * Null until register accepts a realm node, and set back to null by deregister.
     */
    private nRealmNode myNode;
    private final JButton add_button = new JButton();
    private final JButton remove_button = new JButton();

    private final JButton Cancel = new JButton();
    private final JButton Apply = new JButton();
    private JTable myTable2;
    private final GradientPanel myDetailPanel = new GradientPanel();
    /**
     * Created in jbInit; update and cancel_MouseClicked call it, so they rely on jbInit having
     * finished.
     */
    private nInterfaceSelectionListener listener = null;

    /**
     * The constructor
     */
    public nRealmMulticastPanel()
    {
        // A failure in jbInit is only printed, which leaves the panel partly built.
        try
        {
            jbInit();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Initialise the gui component
     */
    void jbInit()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        myModel = new nMulticastTableModel();
        JTable table = new JTable(myModel);
        jScrollPane1.getViewport().add(table, null);
        myListPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(), "Multicast Configuration"));
        myListPanel.setLayout(new BorderLayout());
        myListPanel.add(jScrollPane1, BorderLayout.CENTER);
        panel.add(myListPanel, BorderLayout.CENTER);

        JPanel tempMulticastConfigPanel = new JPanel(new GridLayout(1,4));

        JPanel tempTabPanel = new JPanel();
        tempTabPanel.setLayout(new BorderLayout());
        myModel2 = new nMulticastConfigurationTableModel();
        myTable2 = new JTable( myModel2);
        jScrollPane2.getViewport().add(myTable2, null);
        myListPanel2.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(), "Multicast Configurations"));
        myListPanel2.setLayout(new BorderLayout());
        // The 550 x 100 preferred size sets how much room the list takes in the top half of the
        // vertical split.
        myListPanel2.setPreferredSize(new Dimension(550, 100));
        myListPanel2.add(jScrollPane2, BorderLayout.CENTER);

        add_button.setIcon(fIconLoader.loadSmallImageIcon("add.png"));
        add_button.setText("Add Multicast Config");
        add_button.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                add_button_pressed(e);

            }
        });

        remove_button.setIcon(fIconLoader.loadSmallImageIcon("delete.png"));
        remove_button.setText("Delete Multicast Config");
        remove_button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                remove_button_pressed(e);
            }
        });


        Apply.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                apply_MouseClicked();
            }
        });

        Cancel.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                cancel_MouseClicked();
            }
        });
        
        myDetailPanel.setLayout( new BorderLayout());

        // The configuration list sits above and the editor below, and the user can drag the
        // divider between them.
        JSplitPane detail_pane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, myListPanel2, myDetailPanel);

        ListSelectionModel myRowSM2 = myTable2.getSelectionModel();
        // Single selection means the editor only ever shows one configuration at a time.
        myRowSM2.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The listener gets the selection model and this panel, so row changes can reach
        // setPanelForInterface.
        listener = new nInterfaceSelectionListener( myRowSM2, this);
        myRowSM2.addListSelectionListener(listener);
        tempTabPanel.add(detail_pane);
        
        Apply.setIcon( fIconLoader.loadSmallImageIcon("thumb_up.png"));
        Apply.setText("Apply");
        Cancel.setIcon( fIconLoader.loadSmallImageIcon("thumb_down.png"));
        Cancel.setText("Cancel");
        
        tempMulticastConfigPanel.add( add_button);
        tempMulticastConfigPanel.add( remove_button);
        tempMulticastConfigPanel.add(Apply, null);
        tempMulticastConfigPanel.add(Cancel, null);
        tempTabPanel.add( tempMulticastConfigPanel, BorderLayout.SOUTH);

        // Added first, so Configuration is the first tab and the monitor the second.
        TabbedPanel.addTab("Configuration", tempTabPanel);
        TabbedPanel.addTab("Multicast Group Monitor", panel);
        setToolTipText("This panel shows details of the realms multicast groups and associated configuration");
        setLayout(borderLayout1);
        add(TabbedPanel, BorderLayout.CENTER);
    }

    void add_button_pressed( ActionEvent ae)
    {
        // The dialog's result is looked up under the key "INTERFACE"; a null value means nothing
        // is added and no message is shown.
        nMulticastConfiguration myConfig = (nMulticastConfiguration) nDialogHelper.getMulticastCreationDialog( myNode).get("INTERFACE");
        if (myConfig != null)
        {
            try
            {
                myNode.getMulticastManager().addMulticastConfiguration(myConfig);

            } catch (nBaseAdminException e)
            {
                nInterfaceStatus status;
                try
                {
                    // For an admin exception the message comes from the interface manager's status
                    // for this configuration name. If that lookup fails, its own message is shown
                    // instead and the method returns.
                    status = myNode.getInterfaceManager().findInterface(myConfig.getName());
                } catch (Exception e1)
                {
                    JOptionPane.showMessageDialog(this, "Error Adding configuration : " + e1.getMessage(), "Configuration Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                JOptionPane.showMessageDialog(this, "Error Adding configuration : " + status.getErrorMessage(),
                                              "configuration Error", JOptionPane.ERROR_MESSAGE);

            } catch (Exception e)
            {
                // Other failures show only the configuration name, not the exception text.
                JOptionPane.showMessageDialog(this, "Error Adding configuration : " + myConfig.getName(), "Unknown configuration Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    void remove_button_pressed( ActionEvent ae) 
    {
        // Which configuration is selected?
        int row = myTable2.getSelectedRow();
        // The name is read from column 0 of the selected row; a null name skips the confirm
        // dialog.
        String configurationName = (String) myModel2.getValueAt(row, 0);

        if (configurationName != null)
        {
            int answer = JOptionPane.showConfirmDialog(this, "Click 'Yes' to confirm delete of " + configurationName + ", Or No to cancel?", "Delete Configuration dialog",
                                                       JOptionPane.YES_NO_OPTION);

            // Only Yes deletes; No or closing the dialog leaves the configuration in place.
            switch (answer)
            {
                case JOptionPane.YES_OPTION:
                {
                    try
                    {
                        // The configuration is looked up by name first, and the object found is
                        // what gets deleted.
                        nMulticastConfiguration myInterface = myNode.getMulticastManager().findInterface(configurationName);
                        myNode.getMulticastManager().delMulticastConfiguration(myInterface);
                    } catch (nBaseAdminException e)
                    {
                        JOptionPane.showMessageDialog(this, "Error Removing interface : " + configurationName,
                                                      "Interface Error", JOptionPane.ERROR_MESSAGE);

                    } catch (Exception e)
                    {
                        JOptionPane.showMessageDialog(this, "Error Removing configuration : " + configurationName + " : " + e.getMessage(),
                                                      "Configuration Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        }
    }


    @Override
    public String getName()
    {
        return "Multicast";
    }

    public nNode getNode()
    {
        return myNode;
    }

    @Override
    public ImageIcon getTabIcon()
    {
        return fIconLoader.loadSmallImageIcon("network-share.png");
    }

    @Override
    public void deregister()
    {
        // Errors while unregistering are swallowed, but the node is cleared anyway so a later
        // register is accepted.
        if (myNode != null)
        {
            try
            {
                myNode.getMulticastManager().deleteObserver(this);
                myModel.deregister();
                myModel2.deregister();
            } catch (Exception e)
            {
            }
            myNode = null;
        }
    }

    @Override
    public void register(nNode node)
    {
        if (myNode == null)
        {
            try
            {
                // Nodes that are not realm nodes are ignored and myNode stays null.
                if (node instanceof nRealmNode)
                {
                    myNode = (nRealmNode) node;
                    
                    myModel2.register(node);
                    
                    myNode.getMulticastManager().addObserver(this);
                    myModel.register(node);
                    // An empty string is a non-null String, so update clears the selection and
                    // shows row 0 in the editor, which sets up the initial view.
                    update(myNode.getMulticastManager(), "");
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void update(Observable arg0, final Object arg1)
    {
        try
        {
            // Notifications with a null argument or from any other observable are ignored. The
            // work is moved to the event thread because Swing components must be changed there.
            if (arg0 instanceof nMulticastManager && arg1 != null)
            {
                SwingUtils.runOnEventDispatchThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A String argument clears the selection (row -1) and any other argument
                        // selects row 0. In both cases the editor is rebuilt for row 0.
                        if (arg1 instanceof String)
                        {
                            listener.setSelectedRow(-1);
                        }
                        else
                        {
                            listener.setSelectedRow(0); 
                        }
                        setPanelForInterface(0);
                    }
                });
            }
        } catch (Exception e)
        {
            return;
        }
    }


    @Override
    public void setPanelForInterface(int row)
    {
        try
        {
            // The editor area is always emptied first, so if the row has no configuration or the
            // lookup throws, it stays empty; the finally block still repaints.
            myDetailPanel.removeAll();
            nMulticastConfiguration configuration = myModel2.getRowAt(row);
            if (configuration != null)
            {

                // apply_MouseClicked later reads this editor back as component 0 of myDetailPanel.
                JPanel tempPanel = new nMulticastConfig( configuration);
                myDetailPanel.add(tempPanel, BorderLayout.CENTER);
                tempPanel.validate();
                tempPanel.repaint();

            }

        } catch (Exception e)
        {
        }
        finally
        {
            repaint();
        }
    }

    void apply_MouseClicked()
    {
        try
        {
            // An empty editor area means there is nothing to apply.
            if (myDetailPanel.getComponents().length > 0)
            {
                nMulticastConfig temp = (nMulticastConfig) myDetailPanel.getComponent(0);
                // When commit returns false, nothing is sent to the manager.
                if (temp.commit())
                {
                    nMulticastConfiguration testConfig = temp.getConfiguration();
                    myNode.getMulticastManager().modifyMulticastConfiguration(testConfig);
                }
            }

        } catch (Exception e)
        {
            // Any failure, from the cast to the manager call, is shown with its message.
            JOptionPane.showMessageDialog(this, "Error Applying configuration : " + e.getMessage(), "Configuration Error", JOptionPane.ERROR_MESSAGE);
        }
    }


    void cancel_MouseClicked()
    {
        // Edits are dropped by rebuilding the editor from row 0, whichever row was being edited.
        listener.setSelectedRow(0);
        setPanelForInterface(0);
    }
}
