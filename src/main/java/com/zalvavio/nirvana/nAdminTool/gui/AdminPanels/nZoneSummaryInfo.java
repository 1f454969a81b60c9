/*
 * Shows a live summary of connection and event counts for every realm reachable from a zone node
 * or from a collection of zones, plus a chart of publish and consume rates. register makes the
 * panel an observer of the node and walks its zones, clusters and realms to seed a stats table
 * keyed by realm name, then starts a scheduled task. Realm notifications refresh that realm's
 * entry under the shared mutex. Each task run sums the entries, then on the Swing event thread
 * updates the labels, computes per-second rates against the previous baselines and feeds the
 * chart. deregister detaches every observer and ends the task by clearing the current-task
 * reference.
 */
package com.zalvavio.nirvana.nAdminTool.gui.AdminPanels;

import com.zalvavio.foundation.gui.GradientPanel;
import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.foundation.gui.fStatusPanel;
import com.zalvavio.foundation.gui.graphs.fDualChart;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;
import com.zalvavio.nirvana.nAdminAPI.nConfigEntry;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nZoneNode;
import com.zalvavio.nirvana.nAdminTool.gui.enterprise.nZones;
import com.zalvavio.nirvana.nAdminTool.gui.nMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.panels.nMultipleRealmTotalsPanel;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridLayout;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.border.TitledBorder;

public class nZoneSummaryInfo extends nBaseAdminPanel {
   private final JLabel myTotalConnections = new JLabel("0");
   private final JLabel myCurrentConnections = new JLabel("0");
   private final JLabel myConnectionRate = new JLabel("0");
   private final JLabel myEventsConsumed = new JLabel("0");
   private final JLabel myEventsPublished = new JLabel("0");
   private final JLabel myConsumedRate = new JLabel("0");
   private final JLabel myPublishedRate = new JLabel("0");
  
   private nConfigEntry myEntry =null;
   private nNode myNode = null;

   /**
    * Baselines from the previous rate calculation; each tick subtracts them from the new totals
    * and divides by the seconds since myLastTime.
    */
   private long myLastPub = 0;
   private long myLastCon = 0;
   private long myLastTime = 0;
   private long myLastConnection = 0;
   /**
    * Server time of the last realm notification sent with a null argument, used to detect a
    * repeated notification.
    */
   private long myLastUpdateTime=0;
   
   /**
    * Whole-number per-second rates from the latest tick, also replayed into the chart when a realm
    * repeats its server time.
    */
   private long subRate=0;
   private long pubRate=0;

   
   
   private final fStatusPanel myEventPanel = new fStatusPanel("Event Status");
   private final GradientPanel status_panel = new GradientPanel();
   private final fStatusPanel myConnectionPanel = new fStatusPanel("Connection Status");
   private final GradientPanel graph_panel = new GradientPanel();
   private final CardLayout cardLayout2 = new CardLayout();
   private final fDualChart myEventChart = new fDualChart("Event History","Published","Consumed",100.0f,true);
   private final GradientPanel myEventChartPanel = new GradientPanel();
   private final GridLayout gridLayout2 = new GridLayout();
   private final GridLayout gridLayout3 = new GridLayout();
   private final BorderLayout borderLayout1 = new BorderLayout();
   /**
    * Set on every register so the first tick afterwards updates the rate labels but adds no chart
    * point.
    */
   private boolean isFirstData = true;
   
   private final nMultipleRealmTotalsPanel myTotals  = new nMultipleRealmTotalsPanel();
   /**
    * Latest counters per realm, keyed by realm name; two realms with the same name share one
    * entry, and the later one wins.
    */
   private final Hashtable<String,realmStats> stats = new Hashtable<String,realmStats>();
   /**
    * Sums over all entries in stats, rebuilt from zero on each tick.
    */
   private final enterpriseStats eStats = new enterpriseStats();
   /**
    * Held while stats and eStats are rebuilt, while a realm entry is refreshed and while the
    * observed-realm list changes.
    */
   private final Object mutex = new Object();
   /**
    * Realms this panel observes, kept without duplicates so detachRealms can remove the panel from
    * each of them.
    */
   private final Vector<nRealmNode> observedRealms = new Vector<nRealmNode>();
   /**
    * The repeating task of the current registration; deregister clears it, which ends the task.
    */
   private volatile statsUpdate myTask = null;
   
   
   @Override
   public ImageIcon getTabIcon()
   {
      return(fIconLoader.loadSmallImageIcon("information.png"));
   }
   
   public nZoneSummaryInfo()
   {
      // A failure in jbInit is only printed, so the panel is still created, possibly with a
      // partial layout.
      try
      {
         jbInit();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }
  
   /**
    * The chart fills the centre, and a one-row, three-column strip at the bottom holds the totals,
    * event status and connection status panels. The chart is also handed to the main frame's chart
    * updater.
    */
   void jbInit()
   {
         this.setLayout(borderLayout1);
         myEventChartPanel.setLayout(cardLayout2);
         myEventChartPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(fIconLoader.getBorderHighlightColor(), fIconLoader.getBorderShadowColor()),"Event History"));
         status_panel.setLayout(gridLayout2);
         gridLayout2.setRows(1);
         gridLayout2.setColumns(3);
         graph_panel.setLayout(gridLayout3);
         add(graph_panel,BorderLayout.CENTER);

         graph_panel.add(myEventChartPanel, null);
         myEventChartPanel.add(myEventChart, "myEventChart");
         status_panel.add(myTotals,null);
         status_panel.add(myEventPanel,null);
         status_panel.add(myConnectionPanel,null);
         add(status_panel,BorderLayout.SOUTH);

         myEventPanel.addStatus(new JLabel("Consumed"),myEventsConsumed);
         myEventPanel.addStatus(new JLabel("Published"),myEventsPublished);
         myEventPanel.addStatus(new JLabel("Consumed/Sec"),myConsumedRate);
         myEventPanel.addStatus(new JLabel("Published/Sec"),myPublishedRate);
         
         myConnectionPanel.addStatus(new JLabel("Total"),myTotalConnections);
         myConnectionPanel.addStatus(new JLabel("Current"),myCurrentConnections);
         myConnectionPanel.addStatus(new JLabel("Rate"),myConnectionRate);
         
         nMainFrame.getChartUpdater().addChart(myEventChart);

      
   }

   @Override
   public String getName()
   {
      // Each call also sets the tooltip as a side effect.
      this.setToolTipText("This panels shows the summary status of the managed realms");
      return("Zone Summary");
   }

   public nNode getNode()
   {
      return(myNode);
   }

   @Override
   public void deregister()
   {
      // The zone node, its realms and the config entry are detached here. The chart is reset so a later
      // register starts with an empty history.
      if (myNode!=null)
      {
         myNode.deleteObserver(this);
         myNode=null;
      }
      if (myEntry!=null)
      {
         myEntry.deleteObserver(this);
         myEntry=null;
      }      
      detachRealms();
      // With myTask cleared, the running statsUpdate returns at once from execute and returns -1
      // from reSchedule.
      myTask = null;
      myTotals.deregister();
      myEventChart.reset();
   }

   @Override
   public void register(nNode myNode)
   {
      // The first rate's time span starts here, so the first tick measures the time since
      // register.
      myLastTime = System.currentTimeMillis();
      if (this.myNode!=null)
      {
         // Only the previous top-level node is detached here; its realms are detached under the
         // mutex below.
         this.myNode.deleteObserver(this);
      }
      this.myNode = myNode;
      this.myNode.addObserver(this);
      myTotals.register(this.myNode);
      synchronized(mutex)
      {
         detachRealms();
         // stats and the totals are cleared before updateZoneInfo because that method only adds to
         // eStats.
         stats.clear();
         eStats.totalConnections = 0;
         eStats.connections = 0;
         eStats.consumed = 0;
         eStats.published = 0;
         isFirstData = true;
         updateZoneInfo();
      }
      updateCounts();
      myEventsConsumed.setText(""+eStats.consumed);
      myEventsPublished.setText(""+eStats.published);
      // The published and consumed baselines are taken from the freshly seeded totals, so the
      // first tick's rates cover only activity after register.
      myLastPub = eStats.published;
      myLastCon = eStats.consumed;
      // Each call starts a new task that runs every 1000 ms until deregister or the next register
      // replaces it.
      myTask = new statsUpdate();
      fThreadScheduler.getInstance().addTask(myTask,1000);
   }

   @SuppressWarnings("unchecked")
   private void updateZoneInfo()
   {
      if (myNode instanceof nZones)
      {
            Enumeration<nZoneNode> realms = ((nZones)myNode).getNodes(); 
            while(realms.hasMoreElements())
            {
               nZoneNode node = realms.nextElement();
               Enumeration members = node.getNodes();
               updateFromMembers(members);
            }
           
      }
      else if (myNode instanceof nZoneNode)
      {
           updateFromMembers(((nZoneNode)myNode).getNodes());
      }
   }
   
   @SuppressWarnings("unchecked")
   private void updateFromMembers(Enumeration members)
   {
      while(members.hasMoreElements())
      {
         Object o = members.nextElement();
         if (o instanceof nRealmNode)
         {
            updateFromRealm((nRealmNode)o);
         }
         else if (o instanceof nClusterNode)
         {
            nClusterNode clstr = (nClusterNode)o; 
            Enumeration clusteredNodes = clstr.getNodes();
            while(clusteredNodes.hasMoreElements())
            {
               nRealmNode node = (nRealmNode)clusteredNodes.nextElement();
               updateFromRealm(node);
            }
         }
      }      
   }

   /**
    * Takes a fresh counter snapshot, adds it into the running totals, observes the realm, records
    * it once in observedRealms and stores the snapshot under the realm's name, replacing any
    * earlier entry with that name.
    */
   private void updateFromRealm(nRealmNode node)
   {
      nRealmNode node1 =  node;
      realmStats stat = new realmStats();
      updateRealmStats(stat, node);
      eStats.connections+=stat.connections;
      eStats.totalConnections+=stat.totalConnections;
      eStats.consumed+=stat.consumed;
      eStats.published+=stat.published;
      node1.addObserver(this);
      if (!observedRealms.contains(node1))
      {
         observedRealms.add(node1);
      }
      stats.put(node1.getName(), stat);
                  
   }

   /**
    * Takes the mutex itself; Java monitors are reentrant, so register can call it while already
    * holding the mutex.
    */
   private void detachRealms()
   {
      synchronized(mutex)
      {
         Enumeration<nRealmNode> e = observedRealms.elements();
         while(e.hasMoreElements())
         {
            e.nextElement().deleteObserver(this);
         }
         observedRealms.clear();
      }
   }

   /**
    * Writes the current eStats totals into the labels. It is called from register and, on the
    * event thread, from each tick.
    */
   void updateCounts()
   {
      myCurrentConnections.setText(""+eStats.connections);
      myEventsConsumed.setText(""+eStats.consumed);
      myEventsPublished.setText(""+eStats.published);
      myTotalConnections.setText(""+eStats.totalConnections);      
   }
   
   @Override
   public void update(Observable observable, Object arg)
   {
      synchronized(mutex)
      {
         if (observable instanceof nZones)
         {
            if (arg instanceof nZoneNode)
            {
               updateZoneInfo();               
            }
         }
         else if (observable instanceof nRealmNode)
         {
            nRealmNode node = (nRealmNode)observable;
            updateRealmStats(stats.get(node.getName()), node);
            // Worked case: two null-argument notifications carrying the same server time make the
            // second one add a chart point using the last pubRate and subRate, and then return.
            if (arg==null)
            {
               long time = node.getServerTime().getTime();
               if (myLastUpdateTime==time)
               {
                  SwingUtils.runOnEventDispatchThread(new Runnable() {
                     @Override
                     public void run()
                     {
                        myEventChart.addData(pubRate, subRate);
                     }});
                  return;
               }
               myLastUpdateTime = time;
            }            
         }      
      }
   }
   
   /**
    * Overwrites all four counters from the node; the consumed count comes from getTotalSubscribed.
    */
   private void updateRealmStats(realmStats stat, nRealmNode node)
   {
      nRealmNode node1 = node;
      stat.connections = node1.getCurrentConnections();
      stat.totalConnections = node1.getTotalConnections();
      stat.consumed = node1.getTotalSubscribed();
      stat.published = node1.getTotalPublished();            
   }
   /**
    * One realm's counters as last read.
    */
   private static class realmStats
   {
      long totalConnections;
      long connections;
      long consumed;
      long published;
   }
   /**
    * Totals across every realm in stats.
    */
   private static class enterpriseStats
   {
      long totalConnections;
      long connections;
      long consumed;
      long published;      
   }
   /**
    * Runs every 1000 ms, as set by the addTask delay and reSchedule, while it is the panel's
    * current task. It rebuilds the totals and posts the label and chart refresh to the Swing event
    * thread.
    */
   private class statsUpdate extends fScheduledTask
   {

      /**
       * Returns 1000 to run again while this task is the panel's current task, and -1 once it has
       * been replaced or cleared.
       */
      @Override
      public long reSchedule()
      {         
         if (myTask == this) return 1000;
         return -1;
      }

      @Override
      public void execute()
      {
         // A task replaced by a newer register or ended by deregister leaves the shared totals
         // untouched.
         if (myTask != this) return;
         synchronized(mutex)
         {
            eStats.totalConnections = 0;
            eStats.consumed = 0;
            eStats.published = 0;
            eStats.connections = 0;
            Enumeration<String> e = stats.keys();
            while(e.hasMoreElements())
            {
               String key = e.nextElement();
               realmStats stat = stats.get(key);
               eStats.totalConnections+=stat.totalConnections;
               eStats.consumed+=stat.consumed;
               eStats.published+=stat.published;
               eStats.connections+=stat.connections;
            }
         }
         // The labels and the chart are Swing components, so the rates and the refresh run on the
         // event thread.
         SwingUtils.runOnEventDispatchThread(new Runnable()
         {
            @Override
            public void run()
            {
               updateCounts();
               // rates per second, kept to one decimal place via the *10 / 10 scaling
               float diff = (System.currentTimeMillis()-myLastTime)/1000.0f;
               // Example: consumed rises by 250 over 2.0 s, giving 2500 / 2.0 = 1250, so the label
               // shows 125.0 and subRate is 125. A rise of 5 gives 25, so the label shows 2.5 and
               // subRate is 2, because long division drops the fraction.
               long updateRate = (long)(((eStats.consumed - myLastCon)*10)/diff);
               myConsumedRate.setText(""+(updateRate/10.0f));
               subRate=updateRate/10;
               updateRate = (long)(((eStats.published - myLastPub)*10)/diff);
               myPublishedRate.setText(""+(updateRate/10.0f));
               pubRate=updateRate/10;
               // The connection rate appears only in its label and is not charted.
               updateRate = (long)(((eStats.totalConnections - myLastConnection)*10)/diff);
               myConnectionRate.setText(""+(updateRate/10.0f));
               // The baselines are taken once the rates are computed, ready for the next tick's
               // differences.
               myLastCon = eStats.consumed;
               myLastPub = eStats.published;
               myLastConnection = eStats.totalConnections;
               myLastTime = System.currentTimeMillis();
               
               // The first tick after register only clears the flag.
               if (!isFirstData)
               {
                  myEventChart.addData(pubRate,subRate);
               }
               else
               {
                  isFirstData = false;
               }
            }
            
         });
         
      }

   }
}
