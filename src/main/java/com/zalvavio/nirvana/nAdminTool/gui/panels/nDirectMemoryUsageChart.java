/*
 * Plots a realm's used direct memory in megabytes over time, with the chart's upper bound taken
 * from the realm's total direct memory. register takes a first sample, starts observing the realm
 * and adds the chart to the main frame's shared chart updater. Each notification with no argument
 * then adds one sample on the event dispatch thread, and deregister clears the chart and undoes
 * both registrations.
 */
package com.zalvavio.nirvana.nAdminTool.gui.panels;

import com.zalvavio.foundation.gui.GradientPanel;
import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.foundation.gui.graphs.fBoundChart;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.nMainFrame;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.awt.BorderLayout;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.border.TitledBorder;

public class nDirectMemoryUsageChart extends GradientPanel implements Observer
{
    private final fBoundChart myMemoryChart = new fBoundChart("Direct Memory Usage History", "MB", true, true,
                                                                    true);
    private nRealmNode myNode;
    /**
     * Byte counts are divided by this with integer division, so fractions are dropped: 1,572,864
     * bytes (1.5 MB) plots as 1.
     */
    private static final long MB = 1024L * 1024L;

    public nDirectMemoryUsageChart()
    {
        jbInit();
    }
    public void register(nRealmNode aNode)
    {
        this.myNode = aNode;
        this.myMemoryChart.setMax(this.myNode.getTotalDirectMemory() / MB);
        // Used memory is total minus free; for example 536,870,912 total and 268,435,456 free
        // plots 256 MB.
        this.myMemoryChart.addData((this.myNode.getTotalDirectMemory() - this.myNode.getFreeDirectMemory()) / MB,
                System.currentTimeMillis());
        this.myNode.addObserver(this);
        nMainFrame.getChartUpdater().addChart(this.myMemoryChart);
    }

    public void deregister()
    {
        // The chart is cleared even when no realm was ever registered.
        this.myMemoryChart.reset();
        if (this.myNode != null)
        {
            this.myNode.deleteObserver(this);
            nMainFrame.getChartUpdater().delChart(this.myMemoryChart);
        }
    }

    private void jbInit()
    {
        this.setLayout(new BorderLayout());
        this.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(fIconLoader.getBorderHighlightColor(),
                fIconLoader.getBorderShadowColor()), "Direct Memory Usage History"));
        this.add(this.myMemoryChart, BorderLayout.CENTER);
    }

    @Override
    public void update(Observable aNode, Object anObj)
    {
        // Only notifications carrying no argument add a sample; all others are ignored.
        if (anObj == null)
        {
            SwingUtils.runOnEventDispatchThread(new Runnable(){

                @Override
                public void run()
                {
                    // The bound is set again from the realm's current total before each point is
                    // added.
                    nDirectMemoryUsageChart.this.myMemoryChart.setMax(nDirectMemoryUsageChart.this.myNode.getTotalDirectMemory() / MB);
                    nDirectMemoryUsageChart.this.myMemoryChart.addData((nDirectMemoryUsageChart.this.myNode.getTotalDirectMemory() - nDirectMemoryUsageChart.this.myNode.getFreeDirectMemory()) / MB,
                            System.currentTimeMillis());
                    
                }});

        }
    }
}
