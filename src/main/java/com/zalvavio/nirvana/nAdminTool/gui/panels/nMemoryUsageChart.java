/*
 * Plots a realm node's heap usage in MB over time. register sets the chart maximum to the node's
 * total memory and plots used memory (total minus free). It then observes the node and hands the
 * chart to the main frame's chart updater, and deregister undoes both and resets the chart. Each
 * observer update with a null argument re-reads both figures on the event dispatch thread.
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

public class nMemoryUsageChart extends GradientPanel implements Observer
{
    private final fBoundChart myMemoryChart = new fBoundChart("Heap Memory Usage History", "MB", true, true, true);
    private nRealmNode myNode;
    /**
     * Bytes per MB (1024 * 1024); integer division truncates, so 536870912 bytes gives 512 and 1.5
     * MB gives 1.
     */
    private static final long MB = 1048576;

    public nMemoryUsageChart()
    {
        jbInit();
    }

    public void register(nRealmNode node)
    {
        myNode = node;

        myMemoryChart.setMax(myNode.getTotalMemory() / MB);
        // Used heap is total minus free; for example, total 512 MB and free 200 MB plots 312 at
        // the current time.
        myMemoryChart.addData((myNode.getTotalMemory() - myNode.getFreeMemory()) / MB, System.currentTimeMillis());
        myNode.addObserver(this);

        nMainFrame.getChartUpdater().addChart(myMemoryChart);

    }

    public void deregister()
    {
        myMemoryChart.reset();
        // Calling deregister before any register only resets the chart, because myNode is still
        // null.
        if (myNode != null)
        {
            myNode.deleteObserver(this);
            nMainFrame.getChartUpdater().delChart(myMemoryChart);
        }
    }

    private void jbInit()
    {
        setLayout(new BorderLayout());
        setBorder(new TitledBorder(BorderFactory.createEtchedBorder(fIconLoader.getBorderHighlightColor(),
                fIconLoader.getBorderShadowColor()), "Heap Memory Usage History"));
        add(myMemoryChart, BorderLayout.CENTER);
    }

    @Override
    public void update(Observable o, Object arg)
    {
        // Notifications that carry an argument are ignored; only null-argument updates refresh the
        // plot.
        if (arg == null)
        {
            SwingUtils.runOnEventDispatchThread(new Runnable()
            {
                @Override
                public void run()
                {
                    myMemoryChart.setMax(myNode.getTotalMemory() / MB);
                    myMemoryChart.addData((myNode.getTotalMemory() - myNode.getFreeMemory()) / MB, System.currentTimeMillis());
                }
            });
        }
    }
}
