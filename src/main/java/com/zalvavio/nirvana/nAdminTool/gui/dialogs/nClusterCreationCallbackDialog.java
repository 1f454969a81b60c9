/*
 * A Swing dialog reports store conversion progress on two bars: the top counts finished stores
 * against the total given to setStores, and the bottom tracks events within the current store and
 * shows its name. Call setStores before status reports arrive, because the finished count is
 * derived from that total.
 */
package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.nirvana.nAdminAPI.nClusterConversionStatus;

import java.awt.GridLayout;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class nClusterCreationCallbackDialog extends JDialog implements nClusterConversionStatus
{
    
    private JProgressBar myEventBar;
    private JProgressBar myStoreBar;
    private int totalStores;
    
    public nClusterCreationCallbackDialog(JFrame parent)
    {
        super(parent);
        setTitle("Cluster store conversion status");
        
        createDialog();
        validate();
    }
    
    public void setStores(int stores)
    {
        totalStores = stores;
        myStoreBar.setMaximum(totalStores);
    }
    
    public void close()
    {
        setVisible(false);
        dispose();
    }
    
    private void createDialog()
    {
        // totalStores is still zero here because the constructor runs before setStores, so this
        // bar's maximum stays 0 until setStores raises it.
        myStoreBar = new JProgressBar(0,totalStores);
        myStoreBar.setString("Stores Remaining");
        myStoreBar.setStringPainted(true);
        
        myEventBar = new JProgressBar();
        myEventBar.setStringPainted(true);
        
        JPanel wp = (JPanel) getContentPane();
        wp.setLayout(new GridLayout(2,1));
        wp.add(myStoreBar);
        wp.add(myEventBar);
        wp.setSize(500,100);
        setResizable(false);
        wp.setSize(500,100);
        setSize(500,100);
        
    }
    
    public void status(String storeName, long currentEvent, long numberOfEvents, int remaining)
    {
        // Both longs are narrowed to int, so counts above Integer.MAX_VALUE wrap.
        myEventBar.setValue((int)currentEvent);
        myEventBar.setMaximum((int)numberOfEvents);
        myEventBar.setString(storeName);
        // With 100 stores and 40 remaining, the bar shows 60 of 100.
        myStoreBar.setValue(totalStores - remaining);
        repaint();
    }
    
    /**
     * Shows the dialog with simulated conversion progress.
     *
     * @param args
     *            unused
     */
    public static void main(String[] args)
    {
        nClusterCreationCallbackDialog gccd = new nClusterCreationCallbackDialog(null);
        gccd.setStores(100);
        gccd.setVisible(true);
        // Each of the 100,000 status calls follows a sleep of at least 1 ms, so the demo lasts at
        // least 100 seconds.
        for(int store = 0;store < 100;store++)
        {
            for(int event = 0;event < 1000;event++)
            {
                try
                {
                    Thread.sleep(1);
                }
                catch (InterruptedException e)
                {
                }
                // Remaining runs from 100 down to 1, so the store bar reaches only 99 of 100 here.
                gccd.status("test" + store, event, 1000, 100 - store);
            }
        }

    }

}
