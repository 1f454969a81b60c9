/*
 * Shows live statistics for one interface as a grid of text values and two time-series charts, all
 * fed from an nInterfaceStatus that the panel observes. The constructor builds the layout, fills
 * the labels once, and only then subscribes, so notifications arrive only for a fully built panel.
 * Each notification is moved onto the Swing event thread. There reset refreshes every label from
 * the status totals, and the callback turns the change in cumulative counters since the previous
 * notification into chart points. The myLast* fields carry those previous totals between
 * notifications, and myAveAuthFloat carries the all-time average from reset into the chart update.
 */
package com.zalvavio.nirvana.nAdminTool.gui.interfaces;

import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.foundation.gui.fStatusPanel;
import com.zalvavio.foundation.gui.graphs.fDualChart;
import com.zalvavio.nirvana.nAdminAPI.nInterfaceStatus;
import com.zalvavio.nirvana.nAdminTool.gui.nMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

class nStatusPanel extends JPanel implements Observer
{
  private final fStatusPanel Details = new fStatusPanel();
  private final GridLayout gridLayout2 = new GridLayout();
  private nInterfaceStatus myStatus = null;
  private final JPanel myConChartPanel = new JPanel();
  private final JPanel myAuthChartPanel = new JPanel();
  private final fDualChart myConChart = new fDualChart("Connections",
      "Success", "Failed", 0, true);
  private final fDualChart myAuthChart = new fDualChart("Authorisation Time",
      "Average", "Latest", 0, true);
  private final JLabel myIdle = new JLabel("");//$NON-NLS-1$
  private final JLabel myConnections = new JLabel("");//$NON-NLS-1$
  private final JLabel myFailed = new JLabel("");//$NON-NLS-1$
  private final JLabel myPoolEx = new JLabel("");//$NON-NLS-1$
  private final JLabel myAveAuth = new JLabel("");//$NON-NLS-1$
  private final JLabel myAveWait = new JLabel("");//$NON-NLS-1$
  private final JLabel myRX = new JLabel("");//$NON-NLS-1$
  private final JLabel myTX = new JLabel("");//$NON-NLS-1$
  private final JLabel myTotalRX = new JLabel("");//$NON-NLS-1$
  private final JLabel myTotalTX = new JLabel("");//$NON-NLS-1$
  private final BorderLayout borderLayout1 = new BorderLayout();
  private final BorderLayout borderLayout2 = new BorderLayout();
  /**
   * Cumulative totals from the previous notification. Zero means not yet seeded, and update then
   * copies the current total so the first plotted difference is zero instead of the whole history.
   */
  private long myLastConnection = 0;
  private long myLastFailed = 0;
  /**
   * All-time average authorisation time, written by reset and plotted by update as the chart's
   * first series, so reset must run before addData each time.
   */
  private float myAveAuthFloat = 0;
  private long myLastAveAuth = 0;


  public nStatusPanel(nInterfaceStatus aStatus)
  {
    myStatus = aStatus;
    jbInit();
    reset();    
    myStatus.addObserver(this);
  }

  void jbInit()
  {
    Details.setName("Details");//$NON-NLS-1$
    Details.addStatus(new JLabel("Idle Threads"), myIdle);//$NON-NLS-1$
    Details.addStatus(new JLabel("Total Connections"), myConnections);//$NON-NLS-1$
    Details.addStatus(new JLabel("Total Failed"), myFailed);//$NON-NLS-1$
    Details.addStatus(new JLabel("Ave Authorisation"), myAveAuth);//$NON-NLS-1$
    Details.addStatus(new JLabel("Pool Exhaused Count"), myPoolEx);//$NON-NLS-1$
    Details.addStatus(new JLabel("Ave Pool Wait"), myAveWait);//$NON-NLS-1$
    Details.addStatus(new JLabel("Mb Written / Second"), myTX);//$NON-NLS-1$
    Details.addStatus(new JLabel("Mb Read / Second"), myRX);//$NON-NLS-1$
    Details.addStatus(new JLabel("Total MB Written"), myTotalTX);//$NON-NLS-1$
    Details.addStatus(new JLabel("Total MB Read"), myTotalRX);//$NON-NLS-1$
    // The no-argument GridLayout is a single row, so the details list and the two chart panels sit
    // side by side in the order they are added below.
    this.setLayout(gridLayout2);
    myConChartPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(
        fIconLoader.getBorderHighlightColor(), fIconLoader.getBorderShadowColor()), "Connections"));//$NON-NLS-1$
    myConChartPanel.setLayout(borderLayout1);
    myConChartPanel.add(myConChart, BorderLayout.CENTER);
    myAuthChartPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(
        fIconLoader.getBorderHighlightColor(), fIconLoader.getBorderShadowColor()), "Authentication"));//$NON-NLS-1$    
    myAuthChartPanel.setLayout(borderLayout2);
    myAuthChartPanel.add(myAuthChart, BorderLayout.CENTER);
    this.add(Details);
    this.add(myConChartPanel);
    this.add(myAuthChartPanel);
    // Both charts are handed to the main frame's shared chart updater, once per panel instance.
    nMainFrame.getChartUpdater().addChart(myConChart);      
    nMainFrame.getChartUpdater().addChart(myAuthChart);
  }

  void reset()
  {
    myIdle.setText("" + myStatus.getCurrentIdleCount());//$NON-NLS-1$
    myConnections.setText("" + myStatus.getTotalConnections());//$NON-NLS-1$
    myFailed.setText("" + myStatus.getTotalFailedConnections());//$NON-NLS-1$
    myIdle.setText("" + myStatus.getCurrentIdleCount());//$NON-NLS-1$
    myConnections.setText("" + myStatus.getTotalConnections());//$NON-NLS-1$
    myFailed.setText("" + myStatus.getTotalFailedConnections());//$NON-NLS-1$
    myPoolEx.setText("" + myStatus.getPoolExhaused());//$NON-NLS-1$
    // Bandwidth and byte totals are divided by 1024 * 1024 = 1,048,576 to show megabytes, e.g.
    // 3,145,728 gives 3; the totals use a long divisor.
    myRX.setText("" + (myStatus.getReadBandWidth() / (1024 * 1024)));//$NON-NLS-1$
    myTX.setText("" + (myStatus.getWriteBandWidth() / (1024 * 1024)));//$NON-NLS-1$
    myTotalRX.setText("" + (myStatus.getTotalReads() / (long) (1024 * 1024)));//$NON-NLS-1$
    myTotalTX.setText("" + (myStatus.getTotalWrites() / (long) (1024 * 1024)));//$NON-NLS-1$
    // Guards the division: with no pool exhaustions the label reads plain 0, otherwise total wait
    // over exhaustion count, e.g. 900 ms over 3 exhaustions shows 300ms.
    if (myStatus.getPoolExhaused() != 0)
    {
      myAveWait.setText(""
          + (myStatus.getWaitTime() / myStatus.getPoolExhaused()) + "ms");//$NON-NLS-1$
    }
    else
    {
      myAveWait.setText("0");//$NON-NLS-1$
    }
    // Average authorisation time over every connection so far, e.g. 5000 ms across 20 connections
    // gives 250. The label shows it cast to a whole number, and zero connections resets the
    // average to 0 rather than dividing.
    if (myStatus.getTotalConnections() != 0)
    {
      myAveAuthFloat = myStatus.getTotalAuthenticationTime()
          / myStatus.getTotalConnections();
      myAveAuth.setText("" + (long) myAveAuthFloat + "ms");//$NON-NLS-1$
    }
    else
    {
      myAveAuthFloat = 0;
      myAveAuth.setText("0");//$NON-NLS-1$      
    }
  }

  @Override
  public void update(Observable o, Object arg)
  {
    if (o instanceof nInterfaceStatus)
    {
      // Observable calls update on whichever thread notifies, so label and chart work is handed to
      // the Swing event dispatch thread.
      SwingUtils.runOnEventDispatchThread(new Runnable()
      {
        @Override
        public void run()
        {       
          reset();
          if (myLastConnection == 0)
          {
            myLastConnection = myStatus.getTotalConnections();
          }
          if (myLastFailed == 0)
          {
            myLastFailed = myStatus.getTotalFailedConnections();
          }
          if (myLastAveAuth == 0)
          {
            myLastAveAuth = myStatus.getTotalAuthenticationTime();
          }
          // Plots connections and failures since the previous notification, e.g. totals moving
          // from 120 to 125 and 4 to 5 plot 5 and 1.
          myConChart.addData((myStatus.getTotalConnections() - myLastConnection), 
            (myStatus.getTotalFailedConnections() - myLastFailed), System.currentTimeMillis());
          float localAveAuth = 0;
          // Average authorisation time for only the connections added since the last notification,
          // e.g. auth time 5000 to 5600 ms over connections 20 to 23 gives 600 / 3 = 200; no new
          // connections plots 0.
          if ((myStatus.getTotalConnections() - myLastConnection) != 0)
          {
            localAveAuth = (myStatus.getTotalAuthenticationTime() - myLastAveAuth) / (myStatus.getTotalConnections() - myLastConnection);
          }
          else
          {
            localAveAuth = 0;
          }
          // Previous totals are overwritten only after both differences are computed, because the
          // interval average above still needs the old connection count.
          myLastAveAuth = myStatus.getTotalAuthenticationTime();
          myAuthChart.addData(myAveAuthFloat, localAveAuth, System.currentTimeMillis());
          myLastConnection = myStatus.getTotalConnections();
          myLastFailed = myStatus.getTotalFailedConnections();
        }
      });
    }    
  }
}
