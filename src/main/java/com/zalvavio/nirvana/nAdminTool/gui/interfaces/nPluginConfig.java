/*
 * Builds a Swing panel that shows an HTTP interface's plugins in a tree table and lets the user
 * add, delete and edit plugin parameters. The table model starts from the interface's plugin list.
 * Add and delete change the model, rebuild the tree table and set the shared nDataContainer's
 * hasChanged flag. A double-click edits a parameter entry in place. updateConfig either rebuilds
 * from the interface when the plugin count differs or copies matching values into the local
 * entries, and commit hands the model's data back to the interface with setPlugin.
 */
package com.zalvavio.nirvana.nAdminTool.gui.interfaces;

import com.zalvavio.foundation.configuration.gui.fTreeTable;
import com.zalvavio.foundation.configuration.gui.fTreeTableModelAdapter;
import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.nirvana.nAdminAPI.nHTTPInterface;
import com.zalvavio.nirvana.nAdminAPI.nInterface;
import com.zalvavio.nirvana.nAdminAPI.nInterfacePluginConfiguration;
import com.zalvavio.nirvana.nAdminAPI.nPluginConfigEntry;
import com.zalvavio.nirvana.nAdminAPI.nPluginConfiguration;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nPluginTableModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class nPluginConfig extends JPanel implements nInterfaceCommit {

    private nPluginTableModel model;
    /**
     * Replaced by a new table whenever the plugin set changes; createTable gives each new table
     * the double-click listener, but only the table built in jbInit also gets the key listener.
     */
    private fTreeTable treeTable;
    private nHTTPInterface myInterface;
    private final JScrollPane jScrollPane1 = new JScrollPane();
    private final Vector<nInterfacePluginConfiguration> mySupportedPlugins;
    private final JButton add_button = new JButton();
    private final JButton remove_button = new JButton();
    private final elementListener listener = new elementListener();

    /**
     * Shared with other panels; setting hasChanged records that the interface has unsaved edits.
     */
    private nDataContainer myData = null;

    /**
     * Constructor
     * @param d The data held in this interface
     * @param i The interface this component is representing
     * @param plugins The plugins that can be added
     */
    public nPluginConfig(nDataContainer d,nHTTPInterface i, Vector<nInterfacePluginConfiguration> plugins) {
        // All three fields are set before jbInit, which reads myInterface.
        myInterface=i;
        mySupportedPlugins = plugins;
        myData = d;

        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void jbInit() {
        setName("Plugins");
        model = new nPluginTableModel( myInterface.getPlugin());
        treeTable = createTable();

        setLayout(new BorderLayout());
        add(jScrollPane1, java.awt.BorderLayout.CENTER);
        jScrollPane1.getViewport().add(treeTable, null);
        // Caps the preferred viewport at 300 by 15 pixels; every rebuild below repeats this call
        // so new tables keep the same size.
        treeTable.setPreferredScrollableViewportSize(new Dimension(300, 15));
        add(jScrollPane1, java.awt.BorderLayout.CENTER);

        JPanel butPanel = new JPanel();
        add_button.setIcon(fIconLoader.loadSmallImageIcon("add.png"));
        add_button.setText("Add Plugin");
        remove_button.setIcon(fIconLoader.loadSmallImageIcon("delete.png"));
        remove_button.setText("Delete Plugin");
        remove_button.addActionListener(new java.awt.event.ActionListener() {
           public void actionPerformed(ActionEvent e) {
               remove_button_pressed(e);
           }
       });

       butPanel.add(add_button, null);
       butPanel.add(remove_button, null);
       add(butPanel, BorderLayout.SOUTH);
        add_button.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                add_button_pressed(e);
            }
        });
        treeTable.addKeyListener(listener);
   }

    /**
     * For each entry in curr, copies the value of the first entry in updated with the same name;
     * setting z to updated.size() ends the inner loop after that match. Entries found only in curr
     * keep their values, and entries found only in updated are ignored.
     */
    private void applyValuesFromUpdate(nPluginConfiguration curr,nPluginConfiguration updated){
    for( int y=0;y<curr.size();y++){
        nPluginConfigEntry localEntry = curr.elementAt(y);
            for( int z=0;z<updated.size();z++){
                nPluginConfigEntry interfaceEntry = updated.elementAt(z);
                if(interfaceEntry.getName().equals(localEntry.getName())){
                    localEntry.setValue(interfaceEntry.getValue()); z = updated.size();
                }
            }
        }
    }
   
    /**
     * Refreshes the UI from the given interface
     */
    public void updateConfig(nInterface tempIFace) {
        // Other interface types are ignored, leaving myInterface unchanged.
        if (tempIFace instanceof nHTTPInterface){
            myInterface = (nHTTPInterface) tempIFace;
            //just update the UI 
            Vector data = model.getData();
            // A differing plugin count discards the local model and its unsaved edits, rebuilds
            // from the interface and marks the data changed; for example, 2 local plugins against
            // 3 on the interface triggers a rebuild.
            if(data.size()!=myInterface.getPlugin().size()){
                model = new nPluginTableModel( myInterface.getPlugin());
                jScrollPane1.getViewport().remove(treeTable);
                treeTable = createTable();
                treeTable.setPreferredScrollableViewportSize(new Dimension(300, 15));
                jScrollPane1.getViewport().add(treeTable);
                myData.hasChanged=true;
              return;
            }
            // With equal counts, plugins are paired by name and mount point, and x = data.size()
            // stops at the first match; a plugin with no partner is left as it is.
            for( int i=0;i<myInterface.getPlugin().size();i++){
                nPluginConfiguration interfaceConfig = (nPluginConfiguration)myInterface.getPlugin().elementAt(i);
                for( int x=0;x<data.size();x++){
                    nPluginConfiguration localConfig = (nPluginConfiguration)data.elementAt(x);
                        if( localConfig.getName().equals(interfaceConfig.getName()) && localConfig.getMountPoint().equals(interfaceConfig.getMountPoint())){
                            applyValuesFromUpdate(localConfig, interfaceConfig);
                            x = data.size();
                        }
                }
            }  
            treeTable.repaint();
            repaint();
        }
    }


    /**
     * @return always true
     */
    public boolean cancel() {
        return true;
    }

    /**
     * Writes the plugins from the table model to the interface.
     *
     * @return always true
     */
    public boolean commit() throws Exception {
    // Returns true even when the model is unchanged.
    myInterface.setPlugin(model.getData());
    return true;
    }

    void add_button_pressed(ActionEvent e) {
        // A null result means the dialog produced nothing, so nothing is added.
        Hashtable table = nDialogHelper.getPluginAddDialog(mySupportedPlugins);
        if(table==null) return;

        try {
           nInterfacePluginConfiguration config = (nInterfacePluginConfiguration)table.get("NAME");
           // The dialog's map holds the plugin type under "NAME" and the file path under
           // "FILEPATH"; a missing key fails here, is caught below and leaves the model unchanged.
           String filePath = table.get("FILEPATH").toString();
           nPluginConfiguration plug = new nPluginConfiguration(config,filePath);
           model.add(plug);
           // The table is rebuilt rather than refreshed so it shows the new model contents.
           jScrollPane1.getViewport().remove(treeTable);
           treeTable = createTable();
           treeTable.setPreferredScrollableViewportSize(new Dimension(300, 15));
           jScrollPane1.getViewport().add(treeTable);
           myData.hasChanged=true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void remove_button_pressed(ActionEvent e) {
        // Only a selected plugin node is removed; selecting a parameter entry or nothing just
        // repaints.
        Object obj = treeTable.getTree().getLastSelectedPathComponent();
        if(obj instanceof nPluginConfiguration) {
            model.remove((nPluginConfiguration)obj);
            jScrollPane1.getViewport().remove(treeTable);
            treeTable = createTable();
            treeTable.setPreferredScrollableViewportSize(new Dimension(300, 15));
            jScrollPane1.getViewport().add(treeTable);
            myData.hasChanged=true;
        }
        repaint();
    }

    private fTreeTable createTable() {
        fTreeTable targetTable = new fTreeTable(model);
        targetTable.addMouseListener(new java.awt.event.MouseAdapter() {
               public void mouseClicked(MouseEvent e) {
                   // Only double-clicks open the editor; single clicks keep normal selection.
                   if (e.getClickCount() == 2) {
                       editTable(e);
                  }
               }
         });
        return targetTable;
    }
    /**
     * Column 0 holds the parameter name and column 1 its value. Only parameter-entry rows can be
     * edited, a cancelled dialog returns null and changes nothing, and a change goes straight into
     * the entry object without setting hasChanged.
     */
    void editTable(MouseEvent e) {
        fTreeTableModelAdapter ftm = (fTreeTableModelAdapter)treeTable.getModel();
        Object comp = treeTable.getTree().getLastSelectedPathComponent();
        int row = treeTable.getSelectedRow();
        int col = 1;
        if(comp instanceof nPluginConfigEntry) {
            nPluginConfigEntry entry = (nPluginConfigEntry)comp;
            String def = (String)ftm.getValueAt(row,col);
            String value=(String)JOptionPane.showInputDialog(this,
                "Please enter a new value for " + ftm.getValueAt(row,0) + ":",
                "Config Parameter Modification",JOptionPane.QUESTION_MESSAGE,null,null,def);
                if(value!=null) {
                    entry.setValue(value);
                }
        repaint();
        }
    }

    /**
     * Each handled event simply sets hasChanged; keyPressed and keyTyped do nothing.
     */
    private class elementListener implements ChangeListener, KeyListener{

        public void stateChanged(ChangeEvent e) {
            myData.hasChanged=true;
        }

        public void keyReleased(KeyEvent e) {
            myData.hasChanged=true;
        }

        public void keyPressed(KeyEvent arg0) {
        }

        public void keyTyped(KeyEvent arg0) {
        }
    }

}
