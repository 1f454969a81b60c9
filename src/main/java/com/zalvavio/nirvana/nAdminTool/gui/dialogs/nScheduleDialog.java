/*
 * Collects a scheduler script, a runtime subject and a cluster-deploy flag for a new realm
 * schedule. The constructor keeps the scheduler manager and calls jbInit, which builds the menu,
 * the subject field prefilled from the realm session, the cluster checkbox, the script editor and
 * the OK/Cancel buttons. OK checks both fields, has the editor parse the script, and only then
 * stores its text for getScheduleString and closes; Cancel sets the flag read by wasCancelled.
 * File > Open replaces the editor text with a chosen file's contents.
 */
package com.zalvavio.nirvana.nAdminTool.gui.dialogs;

import com.zalvavio.foundation.gui.editor.fSchedulerScriptEditorPane;
import com.zalvavio.foundation.gui.fEntryPanel;
import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nSchedulerManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

/**
 * Class to wrap the window for the editor
 */
class nScheduleDialog extends JDialog implements java.awt.event.ActionListener
{
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.10 $";

    /**
     * menu variables for loading a script from file
     */
    private final JMenuBar menuBar = new JMenuBar();

    private final JMenu menuFile = new JMenu();

    private final JMenuItem menuFileOpen = new JMenuItem();

    /**
     * the main panel for the editor
     */
    private final JPanel mainPanel = new JPanel();

    private final JPanel schedulerInfo = new JPanel();

    private final JPanel detailsPanel = new JPanel();

    private final JPanel clusterPanel = new JPanel();

    /**
     * gui objects
     */
    private final JPanel editorPanel = new JPanel();

    private final JPanel buttonPanel = new JPanel();

    /**
     * Read by isClusterWide after the dialog closes; it starts unchecked.
     */
    private final JCheckBox cluster = new JCheckBox("Deploy to Cluster?");

    /**
     * Prefilled by jbInit with user@host; getSubject returns whatever text the user leaves there.
     */
    private final fEntryPanel subject = new fEntryPanel("  Runtime subject : ", false);

    private final fSchedulerScriptEditorPane editor = new fSchedulerScriptEditorPane();

    private final JButton okBtn = new JButton(fIconLoader.loadSmallImageIcon("check.png"));

    private final JButton cancelBtn = new JButton(fIconLoader.loadSmallImageIcon("arrow_undo.png"));

    /**
     * the exit code for this dialog
     */
    private boolean wasCancelled = false;

    private String relativePath = null;

    /**
     * Stays null until OK passes validation and parsing, so null means no script was accepted.
     */
    private String myScheduleString = null;

    /**
     * Besides receiving the schedule, its parent supplies the session subject used to prefill the
     * subject field.
     */
    private final nSchedulerManager myMgr;

    public boolean wasCancelled()
    {
        return wasCancelled;
    }

    /**
     * constructor
     * 
     * @param parent
     *        the root frame
     * @param sMgr
     *        the scheduler manager the schedule is added to
     * @param modal
     *        whether the dialog is modal
     */
    public nScheduleDialog(Frame parent, nSchedulerManager sMgr, boolean modal)
    {
        // The manager's name is passed as the initial title, but setTitle replaces it.
        super(parent, sMgr.getName(), modal);
        myMgr = sMgr;
        setTitle("Add New Realm Schedule");
        setResizable(true);
        try
        {
            // On failure the remaining jbInit steps are skipped and the error is only logged, so
            // the dialog may lack some widgets.
            jbInit();
        }
        catch (Exception e)
        {
            fLogger.log.report(fLogger.sFailure, e);
        }
    }

    /**
     * Any action event delivered to the dialog takes the OK path with a null mouse event.
     */
    public void actionPerformed(ActionEvent e)
    {
        okBtn_mouseClicked(null);
    }

    public String getScheduleString()
    {
        return myScheduleString;
    }

    public String getSubject()
    {
        return subject.getValue();
    }

    public boolean isClusterWide()
    {
        return cluster.isSelected();
    }

    void jbInit() throws Exception
    {
        menuFile.setText("File");
        menuFileOpen.setText("Open");
        menuFileOpen.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                menuFileOpen_actionPerformed(e);
            }
        });
        menuFile.add(menuFileOpen);
        menuBar.add(menuFile);
        setJMenuBar(menuBar);
        this.getContentPane().setLayout(new BorderLayout());
        okBtn.setText("OK");
        // A mouse listener reacts only to mouse clicks; activating the button from the keyboard
        // fires an action event, which this listener does not receive.
        okBtn.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(MouseEvent e)
            {
                okBtn_mouseClicked(e);
            }
        });
        cancelBtn.setText("Cancel");
        cancelBtn.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(MouseEvent e)
            {
                cancelBtn_mouseClicked(e);
            }
        });
        // The content pane's BorderLayout sets mainPanel's bounds at layout time, so the dialog's
        // 550x450 size is what decides the window size.
        mainPanel.setSize(new Dimension(500, 400));

        setSize(new Dimension(550, 450));

        detailsPanel.setLayout(new GridLayout(1, 1));
        // Expects the manager's parent to be an nRealmNode whose session has at least one subject;
        // for example, user "admin" on host "hostA" gives "admin@hostA". Otherwise this throws and
        // the constructor logs it.
        subject.setValue(((nRealmNode) myMgr.getParent()).getSession().getSubject()[0].getUser() + "@"
                + ((nRealmNode) myMgr.getParent()).getSession().getSubject()[0].getHost());
        detailsPanel.add(subject);

        clusterPanel.setLayout(new BorderLayout());
        clusterPanel.add(cluster, BorderLayout.CENTER);
        cluster.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));

        // Two rows: the subject entry on top and the cluster checkbox below.
        schedulerInfo.setLayout(new GridLayout(2, 1));
        schedulerInfo.add(detailsPanel);
        schedulerInfo.add(clusterPanel);
        schedulerInfo.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(), "Scheduler Details"));

        buttonPanel.setLayout(new GridLayout(1, 2));
        buttonPanel.add(okBtn);
        buttonPanel.add(cancelBtn);

        editor.setMinimumSize(new Dimension(500, 400));

        editorPanel.setLayout(new BorderLayout());

        JScrollPane s = new JScrollPane(editor);
        editorPanel.add(schedulerInfo, BorderLayout.NORTH);
        editorPanel.add(s, BorderLayout.CENTER);

        mainPanel.setLayout(new BorderLayout());
        mainPanel.add(editorPanel, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        this.getContentPane().add(mainPanel, BorderLayout.CENTER);
        // The window's close button is ignored, so only OK and Cancel close the dialog.
        this.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
    }

    void cancelBtn_mouseClicked(MouseEvent e)
    {
        setVisible(false);
        wasCancelled = true;
        dispose();
    }

    void okBtn_mouseClicked(MouseEvent e)
    {
        try
        {
            // The subject is checked before the script; either being empty shows an error and
            // returns with the dialog open and myScheduleString unchanged.
            if ((subject.getValue() == null) || (subject.getValue().equals("")))
            {
                JOptionPane.showMessageDialog(this, "Please enter a runtime subject name", "Schedule Editor Error",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            if ((editor.getText() == null) || (editor.getText().equals("")))
            {
                JOptionPane.showMessageDialog(this, "Please enter some valid text for the script", "Schedule Editor Error",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Parsing runs before the text is captured; any Throwable it raises goes to the catch
            // below, so an invalid script is never stored.
            editor.parseButton_Clicked();
            myScheduleString = editor.getText();
            setVisible(false);
            dispose();
        }
        catch (Throwable ex)
        {
            // The dialog stays open so the user can correct the script and press OK again.
            JOptionPane.showMessageDialog(this, "Please check the script for errors : " + ex.getMessage(),
                    "Schedule Editor Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    void menuFileOpen_actionPerformed(ActionEvent e)
    {
        JFileChooser jc = new JFileChooser();
        int ret_value = jc.showOpenDialog(this);
        // Cancelling the chooser leaves the editor text unchanged.
        if (ret_value == javax.swing.JFileChooser.APPROVE_OPTION) // Only if the
        // open button
        // was clicked!
        {
            synchronized (this)
            {
                // try-with-resources closes the stream whether reading succeeds or fails.
                try (FileInputStream fis = new FileInputStream(jc.getSelectedFile().getAbsolutePath()))
                {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int read;
                    // Reads one byte per call until read returns -1 at end of file.
                    while ((read = fis.read()) != -1)
                    {
                        baos.write(read);
                    }
                    // The text is decoded and set only after the whole file is read, so a read
                    // failure leaves the editor as it was.
                    String fileData = fStringByteConverter.convert(baos.toByteArray());
                    editor.setText(fileData);
                }
                catch (Exception ex)
                {
                    // Every failure, including a missing or unreadable file, gets this same
                    // message.
                    JOptionPane.showMessageDialog(this, "This does not appear to be a valid script file", "Schedule Open Error",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }
}
