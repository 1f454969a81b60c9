/*
 * Shows a realm node's shared memory configurations in a table and lets the user add, delete,
 * apply edits to or revert the selected one. The table model is built with this panel, and
 * register attaches a realm node to both the model and the node's interface manager. Each button
 * works through that interface manager. Apply copies the row's directory path, buffer size and
 * timeout (columns 1 to 3) onto the stored interface and sends it back as a modification. Cancel
 * copies the stored values back into the row.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.jidesoft.swing.JideTabbedPane;
import com.zalvavio.foundation.gui.GradientPanel;
import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.nirvana.nAdminAPI.nBaseAdminException;
import com.zalvavio.nirvana.nAdminAPI.nInterfaceStatus;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nSharedMemoryInterface;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.interfaces.nInterfaceSelectionListener;
import com.zalvavio.nirvana.nAdminTool.gui.nConstants;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nSHMConfigurationTableModel;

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
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

public class nRealmSharedMemoryPanel extends nBaseAdminPanel implements Observer, nRealmInterfacesPanelInterface
{
    private final JScrollPane jScrollPane1 = new JScrollPane();
    private final GradientPanel myListPanel = new GradientPanel();
    /**
     * Table model read by column index: 0 is the configuration name, 1 the directory path, 2 the
     * buffer size and 3 the timeout, as apply and cancel use them.
     */
    private nSHMConfigurationTableModel myModel2;
    private final JScrollPane jScrollPane2 = new JScrollPane();
    private final GradientPanel myListPanel2 = new GradientPanel();

    /**
     * Tabbed pane from the base panel; jbInit adds the single "Configuration" tab to it.
     */
    private final JideTabbedPane TabbedPanel = getTabbedPane();
    private final BorderLayout borderLayout1 = new BorderLayout();
    /**
     * Realm node set by register and cleared by deregister; while it is set, register ignores any
     * other node.
     */
    private nRealmNode myNode;
    private final JButton add_button = new JButton();
    private final JButton remove_button = new JButton();
    private final JButton Cancel = new JButton();
    private final JButton Apply = new JButton();
    private JTable myTable2;
    private final GradientPanel myDetailPanel = new GradientPanel();
    /**
     * Selection listener on the table rows; cancel resets it to row 0.
     */
    private nInterfaceSelectionListener listener = null;
    
    /**
     * Default Construct
     */
    public nRealmSharedMemoryPanel()
    {
        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    void jbInit() 
    {
        myListPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(), "Shared Memory Configuration"));
        myListPanel.setLayout(new BorderLayout());
        myListPanel.add(jScrollPane1, BorderLayout.CENTER);
        
        // One row of four columns holding, in order, add, remove, apply and cancel.
        JPanel p = new JPanel(new GridLayout(1, 4));
        JPanel p2 = new JPanel();
        p2.setLayout(new BorderLayout());
        
        // The model is given this panel at construction, so it must be created before the table
        // that displays it.
        myModel2 = new nSHMConfigurationTableModel(this);
        myTable2 = new JTable(myModel2);
        jScrollPane2.getViewport().add(myTable2, null);
        
        myListPanel2.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(), "Shared Memory Configurations"));
        myListPanel2.setLayout(new BorderLayout());
        myListPanel2.setPreferredSize(new Dimension(550,100));
        myListPanel2.add(jScrollPane2, BorderLayout.CENTER);
        
        add_button.setIcon(fIconLoader.loadSmallImageIcon("add.png"));
        add_button.setText("Add SHM Config");
        add_button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                add_button_pressed(e);
            }
        });
        
        remove_button.setIcon(fIconLoader.loadSmallImageIcon("delete.png"));
        remove_button.setText("Delete SHM Config");
        remove_button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                remove_button_pressed(e);
            }
        });
        
        
        Apply.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                apply_MouseClicked();
            }
        });

        
        Cancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                cancel_MouseClicked();
            }
        });

        
        
        myDetailPanel.setLayout(new BorderLayout());
        
        ListSelectionModel rowSM = myTable2.getSelectionModel();
        // Single selection means getSelectedRow names exactly one configuration for remove, apply
        // and cancel.
        rowSM.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        listener = new nInterfaceSelectionListener(rowSM, this);
        rowSM.addListSelectionListener(listener);
        
        p2.add(myListPanel2);
        
        Apply.setIcon(fIconLoader.loadSmallImageIcon("thumb_up.png"));
        Apply.setText("Apply");

        Cancel.setIcon(fIconLoader.loadSmallImageIcon("thumb_down.png"));
        Cancel.setText("Cancel");
        
        p.add(add_button);
        p.add(remove_button);
        p.add(Apply, null);
        p.add(Cancel, null);
        p2.add(p, BorderLayout.SOUTH);
        TabbedPanel.addTab("Configuration",p2);
        setToolTipText("This panel shows details of the realms multicast groups and associated configuration");
        this.setLayout(borderLayout1);
        this.add(TabbedPanel, BorderLayout.CENTER);
    }

    /**
     * Opens the creation dialog for the current node and returns at once if no interface comes
     * back. Otherwise it acts as an upsert keyed on the interface name: an existing name is sent
     * as a modification, and a new name is added. Any failure is shown in an error dialog with the
     * exception message.
     */
    void add_button_pressed(ActionEvent e)
    {
        // The dialog result is looked up under the key "INTERFACE" and cast to a shared memory
        // interface.
        nSharedMemoryInterface ni = (nSharedMemoryInterface) nDialogHelper.getSharedMemoryCreationDialog(myNode).get("INTERFACE");
        if (ni == null)
        {
            return;
        }
        try
        {
            nInterfaceStatus nis = myNode.getInterfaceManager().findInterface(ni.getName());
            if (nis != null)
            {
                myNode.getInterfaceManager().modInterface(ni);
            }
            else
            {
                myNode.getInterfaceManager().addInterface(ni);
            }
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(this, "Error Adding configuration : "+ ex.getMessage(), "Configuration Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Takes the name from column 0 of the selected row and asks for confirmation. If the interface
     * manager has no interface of that name, nothing is deleted and no message is shown. An admin
     * exception reports only the name, while any other exception also adds its message.
     */
    void remove_button_pressed(ActionEvent e)
    {
        int row = myTable2.getSelectedRow();
        String con = (String) myModel2.getValueAt(row, 0);
        
        int ret = JOptionPane.showConfirmDialog(this, "Click 'Yes' to confirm delete of "+con+", Or No to cancel?", "Delete Configuration dialog", JOptionPane.YES_NO_OPTION);

        // Only No or closing the dialog cancels; every other answer, in practice Yes, falls
        // through to the delete.
        switch (ret)
        {
            case JOptionPane.NO_OPTION:
            case JOptionPane.CLOSED_OPTION:
                return;
            default:
                try
                {
                    nInterfaceStatus nis = myNode.getInterfaceManager().findInterface(con);
                    if (nis != null)
                    {
                        myNode.getInterfaceManager().delInterface(nis.getInterface());
                    }
                }
                catch (nBaseAdminException ex)
                {
                    JOptionPane.showMessageDialog(this, "Error Removing shared memory configuration : "+ con, "Interface Error", JOptionPane.ERROR_MESSAGE);
                }
                catch(Exception ex)
                {
                    JOptionPane.showMessageDialog(this, "Error Removing shared memory configuration : "+ con + " : " + ex.getMessage(), "Interface Error", JOptionPane.ERROR_MESSAGE);
                }
        }
    }

    /**
     * Enables add and disables remove; disableAdd does the reverse, so exactly one of the two is
     * enabled after either call.
     */
    public void enableAdd()
    {
        add_button.setEnabled(true);
        remove_button.setEnabled(false);
    }

    public void disableAdd()
    {
        add_button.setEnabled(false);
        remove_button.setEnabled(true);
    }
    
    public String getName()
    {
        return "Shared Memory";
    }
    
    public nNode getNode()
    {
        return myNode;
    }

    public ImageIcon getTabIcon()
    {
        return fIconLoader.loadSmallImageIcon("ddr_memory.png");
    }

    /**
     * Removes this panel as an observer and deregisters the model, ignoring any exception from
     * either step. myNode is cleared regardless, so a later register can attach a node.
     */
    public void deregister()
    {
        if (myNode != null)
        {
            try
            {
                myNode.getInterfaceManager().deleteObserver(this);
                myModel2.deregister();
            }
            catch (Exception e) {}
            myNode = null;
        }
    }

    /**
     * Attaches only when no node is held and only to a realm node; any other node type leaves
     * myNode null. The model is registered before this panel starts observing the interface
     * manager.
     */
    public void register(nNode n)
    {
        if (myNode != null)
        {
            return;
        }
        try
        {
            if (n instanceof nRealmNode)
            {
                myNode = (nRealmNode) n;
                myModel2.register(n);
                myNode.getInterfaceManager().addObserver(this);
                update(myNode.getInterfaceManager(), "");
            }
        }
        catch (Exception ex)
        {
            nConstants.logger.info(ex);
        }
    }

    public void update(Observable o, Object arg)
    {
    }
    
    /**
     * Only repaints; the row argument is not used.
     */
    public void setPanelForInterface(int row)
    {
        repaint();
    }

    /**
     * Writes the selected row's edited values onto the stored interface and sends it as a
     * modification. Columns 2 and 3 must hold Integer values for the casts to succeed. Admin
     * exceptions are shown to the user, and anything else is only logged.
     */
    void apply_MouseClicked()
    {
        int row = myTable2.getSelectedRow();
        String interfaceName = (String)myModel2.getValueAt(row, 0);
        try
        {
            // findInterface returns a status wrapper; getInterface gives the stored interface,
            // which is cast to the shared memory type.
            nSharedMemoryInterface socket = (nSharedMemoryInterface) myNode.getInterfaceManager().findInterface(interfaceName).getInterface();
            if (socket != null)
            {
                socket.setDirectoryPath((String) myModel2.getValueAt(row, 1));
                socket.setBufferSize((Integer) myModel2.getValueAt(row, 2));
                socket.setTimeout((Integer) myModel2.getValueAt(row, 3));
                myNode.getInterfaceManager().modInterface(socket);
            }
        }
        catch (nBaseAdminException ex)
        {
            JOptionPane.showMessageDialog(this, "Error Applying configuration : " + ex.getMessage(), "Configuration Error", JOptionPane.ERROR_MESSAGE);
        }
        catch (Exception ex)
        {
            nConstants.logger.info(ex);
        }
    }

    /**
     * Restores the selected row from the stored interface and tells the table that all of its data
     * changed. The selection is then reset to row 0.
     */
    void cancel_MouseClicked()
    {
        int row = myTable2.getSelectedRow();
        String interfaceName = (String)myModel2.getValueAt(row, 0);
        try
        {
            nSharedMemoryInterface socket = (nSharedMemoryInterface) myNode.getInterfaceManager().findInterface(interfaceName).getInterface();
            if (socket != null)
            {
                myModel2.setValueAt(socket.getDirectoryPath(), row, 1);
                myModel2.setValueAt(socket.getBufferSize(), row, 2);
                myModel2.setValueAt(socket.getTimeout(), row, 3);
                myModel2.fireTableDataChanged();
            }
        }
        catch (Exception ex)
        {
            nConstants.logger.info(ex);
        }
        // Runs after the try block, so the selection resets even when the lookup or restore
        // failed.
        listener.setSelectedRow(0);
        setPanelForInterface(0);
    }
}
