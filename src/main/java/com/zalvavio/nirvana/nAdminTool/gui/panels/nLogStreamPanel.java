/*
 * Shows log messages for a server in a log panel and can also copy them to a file the user picks.
 * report adds each line to the panel and, while a file stream is open, to that file. The Start
 * Stream button toggles streaming: starting writes a banner and the lines already in the panel,
 * and stopping closes the stream and drops it. The filter button turns a filter string on the
 * panel on and off. register adds a roll-log button unless view-only mode is set, and the cluster
 * event callbacks do nothing.
 */
package com.zalvavio.nirvana.nAdminTool.gui.panels;

import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.foundation.gui.fLogPanel;
import com.zalvavio.nirvana.nAdminAPI.nClusterEventListener;
import com.zalvavio.nirvana.nAdminAPI.nClusterStatus;
import com.zalvavio.nirvana.nAdminAPI.nLogListener;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.dialogs.nDialogHelper;
import com.zalvavio.nirvana.nAdminTool.gui.nDefaultManager;
import com.zalvavio.nirvana.nAdminTool.gui.utils.nFileStream;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class nLogStreamPanel extends JPanel implements nLogListener, nClusterEventListener
{
    private final fLogPanel myLogPanel = new fLogPanel(500);
    private final BorderLayout borderLayout1 = new BorderLayout();
    private nNode myNode;
    private final JPanel jPanel1 = new JPanel();
    private final JButton SaveToFile = new JButton();
    private final JLabel FileName = new JLabel();
    /**
     * Non-null only while streaming to a file; the save button's handler tests it to choose
     * between starting and stopping.
     */
    private nFileStream myFileStream;
    private final ImageIcon startStream=fIconLoader.loadSmallImageIcon("document_export.png");
    private final ImageIcon rollLogIcon=fIconLoader.loadSmallImageIcon("arrow_undo.png");
    private final ImageIcon stopStream=fIconLoader.loadSmallImageIcon("document_move.png");
    private final String myName;

    private final ImageIcon filterIcon=fIconLoader.loadSmallImageIcon("filter.png");

    private final JButton filterButton=new JButton(filterIcon);
    private final JButton rollLog = new JButton(rollLogIcon);

    private final JLabel myText = new JLabel();

    public nLogStreamPanel(String serverName)
    {
        // The server name is used only in the banner written when streaming starts.
        myName = serverName;
        try
        {
            jbInit();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Puts the log panel in the centre and a toolbar with the stream and filter buttons at the
     * top; the roll-log button is added later, by register.
     */
    void jbInit()
    {
        this.setLayout(borderLayout1);
        this.setToolTipText("This panel shows the logfile messages for the selected Universal Messaging Realm Server");
        myLogPanel.setBackground(getBackground());
        jPanel1.setLayout(new FlowLayout());
        SaveToFile.setToolTipText("Stream the contents to a file");
        SaveToFile.setIcon(startStream);
        SaveToFile.setText("Start Stream");
        SaveToFile.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                SaveToFile_actionPerformed(e);
            }
        });
        FileName.setText("Press to start streaming to file");
        jPanel1.setBorder(BorderFactory.createEtchedBorder());
        jPanel1.add(SaveToFile);


        myText.setText("No Filter");
        filterButton.setToolTipText("Filter the log stream");
        filterButton.setIcon(filterIcon);
        filterButton.setText("Filter Log");


        filterButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                Filter_actionPerformed(e);
            }
        });

        jPanel1.add(filterButton);
        this.add(myLogPanel, java.awt.BorderLayout.CENTER);
        this.add(jPanel1, java.awt.BorderLayout.NORTH);
    }

    /**
     * Outputs messages to the display window, and streams to a file
     * if enabled.
     * 
     * @param message the log line to show
     */
    public void report(String message)
    {
        // Holding the panel's monitor means a start or stop in SaveToFile_actionPerformed cannot
        // swap myFileStream between the null check and the stream call. It also means a line
        // reported while the backlog is being copied waits and is written after it.
        synchronized (this)
        {
            if (myFileStream != null)
            {
                myFileStream.stream(message);
            }
            myLogPanel.report(message);
        }
    }

    /**
     * Uses the log panel's current filter as the toggle state: with no filter it asks for one, and
     * otherwise it clears the filter and resets the button text.
     */
    void Filter_actionPerformed(ActionEvent e)
    {
        if(myLogPanel.getFilterString()==null)
        {
            Hashtable t = nDialogHelper.getFilterDialog("Log Filter String");
            // A null table from the dialog leaves the filter off and the button unchanged.
            if(t==null)
            {
                return;
            }
    
            // With no "Filter" entry the filter stays off and the button keeps its "Filter Log"
            // text.
            if(t.get("Filter")!=null)
            {
                myLogPanel.setFilterString(t.get("Filter").toString());
                filterButton.setText("Cancel Filter");
    
            }
        }
        else
        {
            myLogPanel.setFilterString(null);
            filterButton.setText("Filter Log");
        }
    }

    void rollLog_actionPerformed(ActionEvent e)
    {
        try
        {
            // Only realm nodes can roll their log; for any other node, or a null one, nothing
            // happens.
            if(myNode instanceof nRealmNode)
            {
                ((nRealmNode)myNode).rollLogFile();
            }
        }
        catch(Exception ex)
        {
            JOptionPane.showMessageDialog(this, "Unable to roll the realm log: " + ex.getMessage(),
                    "Roll Log", JOptionPane.ERROR_MESSAGE);
        }
    }


    void SaveToFile_actionPerformed(ActionEvent e)
    {

        // The stream field decides the mode: null starts a new stream, and non-null stops the
        // current one.
        if (myFileStream == null)
        {
            JFileChooser jfc = new JFileChooser();

            if (jfc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
            {
                if (jfc.getSelectedFile().exists())
                {
                    // Only an explicit No cancels; closing the confirm dialog returns
                    // CLOSED_OPTION, which differs from NO_OPTION, so the file is still
                    // overwritten.
                    if (JOptionPane
                            .showConfirmDialog(this, "Do you wish to overwrite " + jfc.getSelectedFile() + "?",
                                    "Log Streaming - Overwrite file", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
                    {
                        return;
                    }
                }
                // The monitor is held across start, banner and backlog copy so that report cannot
                // write to the new stream until all of these are done.
                synchronized (this)
                {
                    myFileStream = new nFileStream(jfc.getSelectedFile().getAbsolutePath());
                    try
                    {
                        myFileStream.start();
                        myFileStream.stream("");
                        myFileStream.stream("=================================================================");
                        myFileStream.stream("");
                        Date myDate = new Date();
                        myFileStream.stream(myName + " log file stream started " + myDate.toString());
                        myFileStream.stream("");
                        myFileStream.stream("=================================================================");

                        SaveToFile.setText("Stop");
                        SaveToFile.setIcon(stopStream);

                        FileName.setText(myFileStream.getName());

                        // Copies every entry already in the panel, casting each one to JLabel,
                        // from the last model index down to index 0.
                        for (int count = myLogPanel.getModel().getSize()-1; count >= 0 ; count--)
                        {
                            myFileStream.stream(((JLabel) myLogPanel.getModel().getElementAt(count)).getText());
                        }
                    }
                    catch (Exception ex)
                    {
                        // On any failure the stream is discarded and the button goes back to its
                        // start state, so the next press tries again.
                        myFileStream = null;
                        FileName.setText("Press start to start streaming to file");
                        SaveToFile.setText("Start");
                        SaveToFile.setIcon(startStream);
                        JOptionPane.showMessageDialog(this, "Unable to start the log stream: " + ex.getMessage(),
                                "Log Streaming", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        }
        else
        {
            synchronized (this)
            {
                // The stream is stopped and cleared under the monitor so that a concurrent report
                // either writes before the stop or sees null.
                myFileStream.stop();
                myFileStream = null;
            }

            FileName.setText("Press start to start streaming to file");
            SaveToFile.setText("Start");
            SaveToFile.setIcon(startStream);
        }
    }

    /**
     * Cluster membership, quorum and state events are received but ignored by this panel.
     */
    public void memberAdded(nRealmNode realmNode)
    {
    }

    public void memberDeleted(nRealmNode realmNode)
    {
    }

    public void quorumReached(nRealmNode id)
    {
    }

    public void quorumLost()
    {
    }

    public void statusUpdate(nClusterStatus s)
    {
    }

    public void stateChange(nRealmNode realmNode, String stateNow)
    {
    }

    public void report(String classname, String Message)
    {
        // Prefixes the class name with ":>", so ("Store", "ready") is shown as "Store:>ready".
        report(classname+":>"+Message);
    }

    /**
     * Stores the node and, unless view only mode is enabled, adds the
     * button that rolls the realm log.
     * 
     * @param aNode  The tree node to register
     */
    public void register(nNode aNode)
    {
        // Nothing to add in view only mode
        if (!nDefaultManager.isViewOnly)
        {
            // In view-only mode myNode stays null and no roll button exists, so the roll handler
            // cannot be reached.
            myNode = aNode;
            rollLog.setToolTipText("Roll the realm log into a new file");
            rollLog.setIcon(rollLogIcon);
            rollLog.setText("Roll Log");
            rollLog.addActionListener(e -> rollLog_actionPerformed(e));

            jPanel1.add(rollLog);
        }
    }

}
