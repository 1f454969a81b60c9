/*
 * Shows the realms known to a realm node as a bordered, scrolling list whose rows are summary
 * panels. register builds an nRealmListModel from the node and sets it on the list. The cell
 * renderer hands back the model's element at each index as the row component, and the list
 * subclass keeps the list as wide as the scroll pane's viewport.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.panels.nRealmSummaryPanel;
import com.zalvavio.nirvana.nAdminTool.gui.tablemodels.nRealmListModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

public class nConfiguredRealmsPanel extends nBaseAdminPanel
{
    private final BorderLayout     borderLayout1  = new BorderLayout();
    private nNode                  myNode;
    private final JScrollPane      jScrollPane1   = new JScrollPane();
    private JList                  realms;

    public nConfiguredRealmsPanel()
    {
        super();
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
        // RealmList makes the list follow the viewport width, so the scroll pane needs no
        // horizontal scrolling.
        realms = new RealmList();
        realms.setBackground(this.getBackground());
        this.setToolTipText("This panel shows details of all known Universal Messaging Realms in this Realm's namespace");

        setLayout(borderLayout1);
        realms.setBorder(BorderFactory.createLineBorder(Color.black));
        add(jScrollPane1, BorderLayout.CENTER);
        jScrollPane1.getViewport().add(realms, null);
        realms.setEnabled(true);
        realms.setCellRenderer(new RealmCellRenderer());
        add(jScrollPane1);
    }

    @Override
    public String getName()
    {
        return ("Realms");
    }

    public nNode getNode()
    {
        return (myNode);
    }

    @Override
    public ImageIcon getTabIcon()
    {
        return (fIconLoader.loadSmallImageIcon("world_link.png"));
    }

    @Override
    public void deregister()
    {
        // Only drops the node reference; the list keeps its last model.
        if (myNode != null) myNode = null;
    }

    @Override
    public void register(nNode n)
    {
        myNode = n;
        if (myNode == null) return;
        try
        {
            // A node that is not a realm node is stored but leaves the list's model unchanged. If
            // building the model fails, the error is printed and the old model stays.
            if(myNode instanceof nRealmNode)
            {
                nRealmListModel model  = new nRealmListModel((nRealmNode)myNode);

                realms.setModel(model);
                realms.invalidate();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static class RealmCellRenderer implements ListCellRenderer
    {
        public Component getListCellRendererComponent(JList l, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            // The model's elements are themselves the row components, so each must be an
            // nRealmSummaryPanel. The selection and focus flags are ignored.
            return (nRealmSummaryPanel)l.getModel().getElementAt(index);
        }
    }

    public static class RealmList extends JList
    {
        @Override
        public boolean getScrollableTracksViewportWidth()
        {
            return true;
        }
    }
}
