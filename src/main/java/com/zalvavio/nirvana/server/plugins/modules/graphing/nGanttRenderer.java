/*
 * Builds a Gantt chart from one series, turning each data point into a task. The first value is
 * the task name, and the second and third values are converted to start and end dates. All tasks
 * share one task series named after the chart title.
 */
package com.zalvavio.nirvana.server.plugins.modules.graphing;

import com.zalvavio.foundation.collections.Vector;

import java.io.IOException;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.data.gantt.Task;
import org.jfree.data.gantt.TaskSeries;
import org.jfree.data.gantt.TaskSeriesCollection;

public class nGanttRenderer extends nGraphType
{
	protected nGanttRenderer(String name)
	{
		super(name);
	}

	public String helpText()
	{
		return("Produces a Gantt chart based on the data supplied where <br>The first parameter is the <b>Task Name</b><br>The second parameter is the <b>Start Date</b><br>The third parameter is the <b>End Date</b>");
	}	
	
	public nGraphInstance renderGraph(Vector[] series, nGraphDetails details) throws IOException
    {
		// Only the first series is used.
		return renderGraph(series[0], details);
    }

    public nGraphInstance renderGraph(Vector series, nGraphDetails details) throws IOException
    {
    	TaskSeriesCollection tasks = new TaskSeriesCollection();
        TaskSeries taskSeries = new TaskSeries(details.getTitle());
		
        for (int i = 0; i < series.size(); i++)
    	{
    		nDataPoint point = (nDataPoint) series.elementAt(i);     		
    		// Each point needs at least three values; the name comes from toString, so a null
    		// first value fails.
    		taskSeries.add(new Task(point.myData[0].toString(), convertToDate(point.myData[1]), 
    				convertToDate(point.myData[2])));
    	}
    	
        // The collection holds this single series for the whole chart.
        tasks.add(taskSeries);
      
    	JFreeChart chart = ChartFactory.createGanttChart(details.getTitle(), 
                							"", "",
            								tasks,
            								details.addAxis(),       				// legend?
            								true,           				// tooltips?
            								false           				// URLs?
            								);
    	
    	return(generate(chart, details));
    }
}
