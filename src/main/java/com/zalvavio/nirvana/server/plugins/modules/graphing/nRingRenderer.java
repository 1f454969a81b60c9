/*
 * Builds a ring chart from one data vector. summDataSet totals each selected field, and each total
 * is stored under legend key i in a pie dataset. The dataset goes to JFreeChart's ring chart
 * factory, and the result goes to generate.
 */
package com.zalvavio.nirvana.server.plugins.modules.graphing;

import com.zalvavio.foundation.collections.Vector;

import org.jfree.chart.ChartFactory;
import org.jfree.data.general.DefaultPieDataset;

/**
 * Renders a ring graph where the specified fields are summed
 * 
 */
public class nRingRenderer extends nGraphType
{
    protected nRingRenderer(String name)
    {
        super(name);
    }
    
    public String helpText()
    {
        return "Sums the values specified by the <B>D</B> option and produces a 3D ring chart, similiar to a pie chart";
    }
    
    public nGraphInstance renderGraph(Vector[] datas, nGraphDetails details) throws java.io.IOException 
    {
        //Only the first data set is charted
        return renderGraph(datas[0], details);
    }

    public nGraphInstance renderGraph(Vector data, nGraphDetails details) throws java.io.IOException
    {
        DefaultPieDataset dataset = new DefaultPieDataset();
        //Summ the data
        double[] results = summDataSet(data,details);
        for (int i=0;i<results.length;i++)
        {
            // Legend keys are the dataset keys. Two fields with the same legend key therefore
            // leave only the later total in the chart.
            dataset.setValue(details.getLegendKeys(i), results[i]);
        }
        return generate(ChartFactory.createRingChart(details.getTitle(), dataset, details.addAxis(), true, false),details);
    }
}
