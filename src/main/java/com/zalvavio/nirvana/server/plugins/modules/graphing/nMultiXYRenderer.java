/*
 * Builds an XY line chart from one or more data vectors, giving each series its own coloured range
 * axis, alternating left and right. Both renderGraph overloads first turn their input into an
 * XYSeries array using inherited helpers. produceSeries handles several vectors, and
 * produceDataSeries handles one vector starting at index 0. processSeries then creates the chart
 * from series[0] and walks every series to add any missing axis, dataset slot and renderer.
 * Finally it passes the chart to the inherited generate.
 */
package com.zalvavio.nirvana.server.plugins.modules.graphing;

import com.zalvavio.foundation.collections.Vector;

import java.text.NumberFormat;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleInsets;

/**
 * Renders a XY chart with multiple axis and the y values are drawn on the surface
 * 
 */
public class nMultiXYRenderer extends nGraphType
{
    protected nMultiXYRenderer(String name)
    {
        super(name);
    }

    public String helpText()
    {
        return "Produces a X Y chart with multiple axis and where all keys are drawn within the chart";
    }
    
    /**
     * Several vectors become one series array. processSeries reads series[0], so the array needs
     * at least one entry.
     */
    public nGraphInstance renderGraph(Vector[] datas, nGraphDetails details) throws java.io.IOException
    {
        XYSeries[] simpleSeries = produceSeries(datas, details);
        return processSeries(simpleSeries, details);
    }

    public nGraphInstance renderGraph(Vector data, nGraphDetails details) throws java.io.IOException
    {
        XYSeries[] simpleSeries = produceDataSeries(data, details,0);
        return processSeries(simpleSeries, details);
    }
    
    /**
     * Builds a chart with one range axis per series and renders it
     * 
     * @param series the data series
     * @param details the graph rendering details
     * @return the rendered graph
     */
    private nGraphInstance processSeries(XYSeries[] series, nGraphDetails details) throws java.io.IOException
    {
        XYSeriesCollection dataset = new XYSeriesCollection();
        dataset.addSeries(series[0]);
        // Only series[0] goes into the initial dataset. Legend keys 0 and 1 label the domain axis
        // and the first range axis. addAxis() is passed as the legend flag, with tooltips on and
        // URLs off.
        JFreeChart chart = ChartFactory.createXYLineChart(details.getTitle(),details.getLegendKeys(0),details.getLegendKeys(1),dataset,
                                            PlotOrientation.VERTICAL, details.addAxis(), true, false);

        XYPlot plot = chart.getXYPlot();
        plot.setOrientation(PlotOrientation.VERTICAL);
        plot.setAxisOffset(new RectangleInsets(5D, 5D, 5D, 5D));
        plot.getRangeAxis().setFixedDimension(15D);

        // Axis i is placed at axisLocations[i % 2], so series 0, 2 and 4 sit on the left and
        // series 1, 3 and 5 on the right.
        AxisLocation[] axisLocations = new AxisLocation[2];
        axisLocations[0] = AxisLocation.BOTTOM_OR_LEFT;
        axisLocations[1] = AxisLocation.TOP_OR_RIGHT;

        plot.setOrientation(PlotOrientation.VERTICAL);
        plot.setAxisOffset(new RectangleInsets(5D, 5D, 5D, 5D));
        plot.getRangeAxis().setFixedDimension(15D);

        for (int i=0;i<series.length;i++)
        {
        	// For i = 0 the factory already built the range axis, so this branch runs only for
        	// later series. Axis i takes legend key i+1, the same numbering that gave the first
        	// range axis key 1.
        	ValueAxis axis = plot.getRangeAxis(i);
            if (axis == null)
            {
                NumberAxis numberaxis = new NumberAxis(details.getLegendKeys(i+1));
                numberaxis.setFixedDimension(10D);
                numberaxis.setAutoRangeIncludesZero(false);
                plot.setRangeAxis(i, numberaxis);
                plot.setRangeAxisLocation(i, axisLocations[i % 2]);

                XYSeriesCollection axisSeries = new XYSeriesCollection();
                // A dataset slot is filled only when empty, which leaves the factory's dataset
                // holding series[0] at slot 0.
                if (plot.getDataset(i) == null)
                {
                    axisSeries.addSeries(series[i]);
                    plot.setDataset(i, axisSeries);
                }
                axis=numberaxis;
            }
            // With three or more series every axis label is cleared. The shared colour of line and
            // ticks is then what ties each axis to its series.
            if (series.length>2)
            {
            	axis.setLabel(null);
            }
            // Unless bindToAxis is set, dataset i is drawn against range axis i. Otherwise the
            // plot's default dataset-to-axis mapping applies.
            if (details.bindToAxis()==false)
            {
            	plot.mapDatasetToRangeAxis(i, i);
            }
            
            StandardXYToolTipGenerator toolTips = new StandardXYToolTipGenerator("{0}: ({1}, {2})", NumberFormat.getInstance(), NumberFormat.getInstance());
            // Each dataset gets its own renderer, which draws shapes joined by lines and uses
            // tooltips built from series name, x and y.
            XYItemRenderer renderer = new StandardXYItemRenderer(StandardXYItemRenderer.SHAPES_AND_LINES, toolTips, null);
            // Colour i from the default paint array colours the series, the axis label and the
            // tick labels. The series count must not exceed that array's length.
            java.awt.Paint          p = createDefaultPaintArray()[i];
            renderer.setSeriesPaint(0, p);
            axis.setLabelPaint(p);
            axis.setTickLabelPaint(p);
            plot.setRenderer(i, renderer);
        }
        return generate(chart, details);
    }
}
