/*
 * Shows live traffic figures for a single connection in a Swing panel. register attaches the panel
 * as an observer of an nConnectionDetails, seeds the labels and clears the charts. Each later
 * notification arrives in update, which works out transmit and receive rates against the counts
 * and clock time kept from the previous notification. It then posts the label and chart refresh to
 * the Swing event thread. deregister detaches the observer and tears the two charts down, removing
 * them from the main frame's chart updater and from their panels.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.foundation.gui.fStatusPanel;
import com.zalvavio.foundation.gui.graphs.fDualChart;
import com.zalvavio.foundation.utils.fUtilities;
import com.zalvavio.nirvana.nAdminAPI.nConnectionDetails;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminTool.gui.nMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * Panel layout is built once in the constructor; register and update only change label text and
 * chart data, while deregister removes the charts from the layout.
 */
public class nConnectionStatus extends nBaseAdminPanel
{

    //+++++++++++++++Info Panels
    //Tx Info
    private final fStatusPanel myTxPanel = new fStatusPanel("Events Sent");
    private final JLabel myTotalEventsTx = new JLabel("0");
    private final JLabel myRateEventsTx = new JLabel("0");
    private final JLabel myMaxRateTx = new JLabel("0");
    private final JLabel myLastEvtTx = new JLabel("0");
    private final JLabel myBytesTx = new JLabel("0");
    //Rx Info
    private final fStatusPanel myRxPanel = new fStatusPanel("Events Received");
    private final JLabel myTotalEventsRx = new JLabel("0");
    private final JLabel myRateEventsRx = new JLabel("0");
    private final JLabel myMaxRateRx = new JLabel("0");
    private final JLabel myLastEvtRx = new JLabel("0");
    private final JLabel myBytesRx = new JLabel("0");
    //Status Info
    private final fStatusPanel myStatusPanel = new fStatusPanel("Status");
    private final JLabel myConnectionTime = new JLabel("0");
    private final JLabel myQueueSize = new JLabel("0");
    private final JLabel myLastRxTime = new JLabel("0");
    private final JLabel myLastTxTime = new JLabel("0");
    private final JLabel txLabel1= new JLabel("Total");
    private final JLabel txLabel2= new JLabel("Rate");
    private final JLabel txLabel3= new JLabel("Max");
    private final JLabel txLabel4 =new JLabel("Last Evt Type");
    private final JLabel txLabel5 = new JLabel("Bytes");
    private final JLabel rxLabel1= new JLabel("Total");
    private final JLabel rxLabel2= new JLabel("Rate");
    private final JLabel rxLabel3= new JLabel("Max");
    private final JLabel rxLabel4 =new JLabel("Last Evt Type");
    private final JLabel rxLabel5 = new JLabel("Bytes");
    /**
     * Only read by getNode and set to null by deregister; nothing in this class assigns it another
     * value.
     */
    private nNode myNode = null;
    /**
     * Source of every figure shown; null until register is first called.
     */
    private nConnectionDetails myDetails = null;
    /**
     * Zero means no rate baseline exists yet: register sets it to zero, and the next notification
     * only records a baseline instead of showing rates.
     */
    private long nLastRxTime = 0;
    /**
     * Peak rates since the last baseline, kept as fields because a single notification only knows
     * its own rate.
     */
    private float nMaxRateTx = 0;
    private float nMaxRateRx = 0;
    /**
     * Event counts seen at the previous notification; each rate is the difference from these.
     */
    private long nRateEventsTx = 0;
    private long nRateEventsRx = 0;
    /**
     * Clock time of the previous notification, which gives the interval each rate is divided by.
     */
    private long nLastTime = 0;


    //Graphs
    private final JPanel status_panel = new JPanel();
    private final JPanel graph_panel = new JPanel();
    private final JPanel myTxChartPanel = new JPanel();
    private final fDualChart myTxChart = new fDualChart("Tx", "Total", "Rate", 0.0f, true);
    private final fDualChart myRxChart = new fDualChart("Rx", "Total", "Rate", 0.0f, true);
    private final FlowLayout flowLayout2 = new FlowLayout();
    private final JPanel myRxChartPanel = new JPanel();
    private final GridLayout gridLayout2 = new GridLayout();
    private final GridLayout gridLayout3 = new GridLayout();
    private final BorderLayout borderLayout1 = new BorderLayout();


    private final CardLayout cardLayout3 = new CardLayout();
    private final CardLayout cardLayout4 = new CardLayout();
    private final FlowLayout flowLayout1 = new FlowLayout();

    /**
     * Creates new object
     */
    public nConnectionStatus()
    {


        try
        {
            // A failure here is only printed, so the panel can be left with a partly built layout.
            jbInit();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stacks the two charts in a two-row grid in the centre and puts the three status panels side
     * by side along the bottom. It also hands both charts to the main frame's chart updater, which
     * deregister undoes.
     */
    void jbInit()
    {
        this.setLayout(borderLayout1);
        this.setToolTipText("This panels shows the active connections to the selected Universal Messaging Realm Server");
        myTxChartPanel.setLayout(flowLayout2);
        myTxChartPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(fIconLoader.getBorderHighlightColor(),
                fIconLoader.getBorderShadowColor()),
                "Tx Event History"));
        myRxChartPanel.setLayout(flowLayout1);
        myRxChartPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(fIconLoader.getBorderHighlightColor(),
                fIconLoader.getBorderShadowColor()),
                "Rx Event History"));
        status_panel.setLayout(gridLayout2);
        gridLayout2.setColumns(3);
        gridLayout3.setRows(2);
        gridLayout3.setColumns(1);
        graph_panel.setLayout(gridLayout3);
        // These card layouts replace the flow layouts set above, so each chart panel holds its one
        // chart as a single card.
        myRxChartPanel.setLayout(cardLayout3);
        myTxChartPanel.setLayout(cardLayout4);
        this.add(graph_panel, BorderLayout.CENTER);
        this.graph_panel.add(myTxChartPanel, null);
        myTxChartPanel.add(myTxChart, "myTxChart");
        this.graph_panel.add(myRxChartPanel, null);
        myRxChartPanel.add(myRxChart, "myRxChart");
        //panel Tx Status
        myTxPanel.addStatus(txLabel1, myTotalEventsTx);
        myTxPanel.addStatus(txLabel2, myRateEventsTx);
        myTxPanel.addStatus(txLabel3, myMaxRateTx);
        myTxPanel.addStatus(txLabel4, myLastEvtTx);
        myTxPanel.addStatus(txLabel5, myBytesTx);
        //panel Rx Status
        myRxPanel.addStatus(rxLabel1, myTotalEventsRx);
        myRxPanel.addStatus(rxLabel2, myRateEventsRx);
        myRxPanel.addStatus(rxLabel3, myMaxRateRx);
        myRxPanel.addStatus(rxLabel4, myLastEvtRx);
        myRxPanel.addStatus(rxLabel5, myBytesRx);
        //panel status status
        myStatusPanel.addStatus(new JLabel("Connect Time"), this.myConnectionTime);
        myStatusPanel.addStatus(new JLabel("Queue Size"), this.myQueueSize);
        myStatusPanel.addStatus(new JLabel("Last Tx"), this.myLastTxTime);
        myStatusPanel.addStatus(new JLabel("Last Rx"), this.myLastRxTime);


        status_panel.add(myTxPanel, null);
        status_panel.add(myRxPanel, null);
        status_panel.add(myStatusPanel, null);
        this.add(status_panel, BorderLayout.SOUTH);

        // The updater keeps these charts until deregister calls delChart on them.
        nMainFrame.getChartUpdater().addChart(this.myTxChart);
        nMainFrame.getChartUpdater().addChart(this.myRxChart);
    }

    /**
     * Clears every label and both charts so no figures from a previously observed connection
     * remain; the last-event labels are blanked rather than set to "0".
     */
    void init()
    {
        myMaxRateRx.setText("0");
        myMaxRateTx.setText("0");
        myRateEventsRx.setText("0");
        myRateEventsTx.setText("0");
        myLastEvtRx.setText("");
        myLastEvtTx.setText("");
        myTotalEventsRx.setText("0");
        myTotalEventsTx.setText("0");
        myQueueSize.setText("0");
        myConnectionTime.setText("0");
        myLastTxTime.setText("0");
        myLastRxTime.setText("0");
        myBytesTx.setText("0");
        myBytesRx.setText("0");
        myTxChart.reset();
        myRxChart.reset();

    }

    /**
     * Stops observing the connection details and releases the charts
     */
    @Override
    public void deregister()
    {
        //stop listening for updates
        if (myDetails != null)
        {
            // After this, notifications from the old details no longer reach update.
            myDetails.deleteObserver(this);
        }
        myNode = null;

        //get the chart updater and stop watching charts
        nMainFrame.getChartUpdater().delChart(myTxChart);
        nMainFrame.getChartUpdater().delChart(myRxChart);
        //clear the data
        myTxChart.reset();
        myRxChart.reset();
        //purge data
        myTxChart.close();
        myRxChart.close();

        //Remove the panels and trigger cleanup
        myTxChartPanel.remove(myTxChart);
        myRxChartPanel.remove(myRxChart);
        graph_panel.remove(myTxChartPanel);
        graph_panel.remove(myRxChartPanel);
    }

    /**
     * Returns the name of this panel
     * @return The Panel Name
     */
    @Override
    public String getName()
    {
        return "Connection Status";
    }

    /**
     * Returns the node this is registered too
     * @return the node this is registered too
     */
    public nNode getNode()
    {
        return this.myNode;
    }

    /**
     * Starts observing the given connection details
     * @param aDetails The connection details
     */
    public void register(nConnectionDetails aDetails)
    {
        // Detaching the old details first keeps a panel that is registered twice from being
        // notified by both connections.
        if (this.myDetails != null)
        {
            myDetails.deleteObserver(this);
        }
        init();
        // Forces the first notification from the new details to record a fresh baseline, so a rate
        // is never taken across two different connections.
        nLastRxTime = 0;

        this.myDetails = aDetails;
        this.myDetails.addObserver(this);
        myMaxRateRx.setText("0");
        myMaxRateTx.setText("0");
        myRateEventsRx.setText("0");
        myRateEventsTx.setText("0");
        myLastEvtRx.setText("");
        myLastEvtTx.setText("");
        // Totals, queue size and uptime are shown right away, without waiting for the first
        // notification.
        myTotalEventsRx.setText(myDetails.getEventsReceived() + "");
        myTotalEventsTx.setText(myDetails.getEventsTransmitted() + "");
        myQueueSize.setText(myDetails.getQueueSize() + "");
        myConnectionTime.setText(convertToUptime(myDetails.getUpTime()));
    }

    /**
     * Update took place
     * @param aObs The observed connection details
     * @param aObj The update argument
     */
    @Override
    public void update(Observable aObs, Object aObj)
    {
        // Runs on whatever thread notifies the observer. Rates are worked out here, and only the
        // screen refresh moves to the event thread.
        float myTxRate = 0;
        float myRxRate = 0;
        long myMilis = 0;

        // Baseline case: it records the time, the counts and zero peaks, and leaves the screen
        // unchanged. If the time of last receive is itself 0, the next notification takes this
        // branch again.
        if (nLastRxTime == 0)
        {
            nLastTime = System.currentTimeMillis();
            nLastRxTime = myDetails.getTimeOfLastReceive();
            nMaxRateTx = 0;
            nMaxRateRx = 0;
            nRateEventsRx = myDetails.getEventsReceived();
            nRateEventsTx = myDetails.getEventsTransmitted();
        } else
        {
            // myMilis holds the elapsed time in milliseconds, so the rates below scale by 1000 to
            // give events per second.
            myMilis = System.currentTimeMillis() - nLastTime;
            nLastTime = System.currentTimeMillis();
            
            // Notifications in the same millisecond give 0, which is forced to 1 so the rate
            // division never divides by zero.
            if(myMilis == 0)
            {
                myMilis = 1;
            }
            long txCount = myDetails.getEventsTransmitted();
            long rxCount = myDetails.getEventsReceived();
            //rates truncated to one decimal place
            myTxRate = (long) ((txCount - nRateEventsTx) * 10000f / myMilis);
            myRxRate = (long) ((rxCount - nRateEventsRx) * 10000f / myMilis);
            nRateEventsTx = txCount;
            nRateEventsRx = rxCount;
            nLastRxTime = myDetails.getTimeOfLastReceive();
            // For example, 25 new events over 2000 ms gives 25 * 10000 / 2000 = 125 after
            // truncation, and 125 / 10 = 12.5 events per second.
            myTxRate = (myTxRate / 10f);
            myRxRate = (myRxRate / 10f);
                           
            // Peaks only rise here; they go back to zero only when a new baseline is recorded.
            if (myTxRate > nMaxRateTx)
            {
                nMaxRateTx = myTxRate;
            }
            if (myRxRate > nMaxRateRx)
            {
                nMaxRateRx = myRxRate;
            }
            // The observed object is cast to nConnectionDetails, so this expects the notifier to
            // be that type.
            this.update((nConnectionDetails) aObs, myTxRate, myRxRate);
        }

    }

    /**
     * Updates the screen with information from the node
     * @param aDetails The connection details
     * @param myTxRate The rate at which events have been transmitted
     * @param myRxRate The rate at which events have been received
     */
    private void update(final nConnectionDetails aDetails, final float myTxRate, final float myRxRate)
    {
        // Swing components are changed on the event dispatch thread. The peak fields are read when
        // the task runs, so they can show a later peak than the rates passed in.
        SwingUtils.runOnEventDispatchThread(new Runnable()
        {
            public void run()
            {
                myMaxRateRx.setText("" + nMaxRateRx);
                myMaxRateTx.setText("" + nMaxRateTx);
                myRateEventsRx.setText("" + myRxRate);
                myRateEventsTx.setText("" + myTxRate);
                myLastEvtRx.setText("" + aDetails.getLastReceivedEvent());
                myLastEvtTx.setText("" + aDetails.getLastTransmittedEvent());
                myTotalEventsRx.setText("" + aDetails.getEventsReceived());
                myTotalEventsTx.setText("" + aDetails.getEventsTransmitted());
                myQueueSize.setText(aDetails.getQueueSize() + "");
                // convertToUptime is also applied to the last transmit and receive times as
                // returned, formatting each one as a duration.
                myConnectionTime.setText(convertToUptime(aDetails.getUpTime()));
                myLastTxTime.setText(convertToUptime(aDetails.getTimeOfLastTransmitt()));
                myLastRxTime.setText(convertToUptime(aDetails.getTimeOfLastReceive()));
                // Each chart gets one point per notification: the running total and the current
                // rate.
                myTxChart.addData(aDetails.getEventsTransmitted(), myTxRate);
                myRxChart.addData(aDetails.getEventsReceived(), myRxRate);
                myBytesTx.setText("" + fUtilities.convertToUnits(aDetails.getTransmittedByteCount()));
                myBytesRx.setText("" + fUtilities.convertToUnits(aDetails.getReceivedByteCount()));
            }
        });

    }

    /**
     * Converts the time elapsed in miliseconds to uptime
     * @param time The time in milisconds
     * @return The time as uptime
     */
    String convertToUptime(long time)
    {
        // Splits milliseconds into days, hours, minutes, seconds and milliseconds with division
        // and remainder. For example, 90061001 ms is 1 day with 3661001 left, then 1 hour, 1
        // minute, 1 second and 1 ms, giving "1 01:01:01.001", while 0 gives "00:00:00.000".
        Long days = time / (24 * 60 * 60 * 1000);
        StringBuilder myStringBuf = new StringBuilder();
        // The day count and its following space appear only when at least one whole day has
        // passed.
        if (days != 0)
            myStringBuf = myStringBuf.append(days.toString() + " ");
        time = time % (24 * 60 * 60 * 1000);
        // The remainder by one day keeps hours below 24, so two digits always fit here.
        myStringBuf = myStringBuf.append(zeroFill(time / (60 * 60 * 1000), false) + ":");
        time = time % (60 * 60 * 1000);
        myStringBuf = myStringBuf.append(zeroFill(time / (60 * 1000), false) + ":");
        time = time % (60 * 1000);
        myStringBuf = myStringBuf.append(zeroFill(time / (1000), false) + ".");
        time = time % (1 * 1000);
        myStringBuf = myStringBuf.append(zeroFill(time, true));
        return myStringBuf.toString();
    }

    /**
     * Pads the number with leading zeros to two digits, or three if threeDigits is set
     */
    private String zeroFill(Long aNum, boolean threeDigits)
    {
        // For example, 7 becomes "07", or "007" in three-digit mode, and 45 becomes "045" in
        // three-digit mode. Values at or above the padding width are returned unchanged.
        if (threeDigits)
        {
            if (aNum < 10)
                return "00" + aNum.toString();
            else if (aNum < 100)
                return "0" + aNum.toString();
        } else
        {
            if (aNum < 10)
                return "0" + aNum.toString();
        }

        return aNum.toString();
    }
}
