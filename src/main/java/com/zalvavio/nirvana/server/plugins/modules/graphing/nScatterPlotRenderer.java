/*
 * Plots time-based series as a scatter chart, giving each series its own coloured range axis,
 * alternating left and right. timeBased reports true. Both renderGraph overloads build their
 * series with produceTimeSeries or produceTimeDataSeries before processSeries assembles the chart.
 * series[0] seeds the factory's dataset, and each later series gets its own axis, dataset slot and
 * point-only renderer, all before generate renders the chart.
 */
package com.zalvavio.nirvana.server.plugins.modules.graphing;

import com.zalvavio.foundation.collections.Vector;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleInsets;

/**
 * Renders a scatter plot with multiple axis
 * 
 */
public class nScatterPlotRenderer extends nGraphType
{
    protected nScatterPlotRenderer(String name)
    {
        super(name);
    }

    /**
     * This is always true for this renderer type; helpText describes the first key as the time
     * field.
     */
    public boolean timeBased()
    {
        return true;
    }
    
    public String helpText()
    {
        return "Produces a time series chart with multiple axis, where the first key represents the time field";
    }

    public nGraphInstance renderGraph(Vector[] datas, nGraphDetails details) throws java.io.IOException
    {
        // Several vectors become one series array. processSeries reads series[0], so at least one
        // series is required.
        XYSeries[] simpleSeries = produceTimeSeries(datas, details);
        return processSeries(simpleSeries, details);
    }

    public nGraphInstance renderGraph(Vector data, nGraphDetails details) throws java.io.IOException
    {
        // A single vector is converted starting at index 0.
        XYSeries[] simpleSeries = produceTimeDataSeries(data, details,0);
        return processSeries(simpleSeries, details);
    }
    
    /**
     * Builds a scatter plot with one range axis per series and renders it
     * 
     * @param series the data series
     * @param details the graph rendering details
     * @return the rendered graph
     */
    private nGraphInstance processSeries(XYSeries[] series, nGraphDetails details) throws java.io.IOException
    {
        XYSeriesCollection dataset = new XYSeriesCollection();
        dataset.addSeries(series[0]);
        // SimpleDateFormat reads a value as milliseconds since the epoch. The pattern uses hh, a
        // 12-hour field, and one instance is shared by every tooltip generator built in the loop.
        SimpleDateFormat toolTipDateFormat = new SimpleDateFormat("dd-MMM-yyyy:hh:mm", Locale.UK);
        // Legend keys 0 and 1 label the domain axis and the first range axis. addAxis() is the
        // legend flag, and tooltips and URLs are off. The orientation given here is replaced with
        // VERTICAL just below.
        JFreeChart chart = ChartFactory.createScatterPlot(details.getTitle(),details.getLegendKeys(0),details.getLegendKeys(1),dataset,
                PlotOrientation.HORIZONTAL, details.addAxis(), false, false);

        XYPlot plot = chart.getXYPlot();
        plot.setOrientation(PlotOrientation.VERTICAL);
        plot.setAxisOffset(new RectangleInsets(5D, 5D, 5D, 5D));
        plot.getRangeAxis().setFixedDimension(15D);

        // Axis i goes to axisLocations[i % 2]. For example, with four series the axes land left,
        // right, left, right.
        AxisLocation[] axisLocations = new AxisLocation[2];
        axisLocations[0] = AxisLocation.BOTTOM_OR_LEFT;
        axisLocations[1] = AxisLocation.TOP_OR_RIGHT;



        for (int i=0;i<series.length;i++)
        {
            // Only axis 0 exists from the factory, so this branch creates axes for series 1
            // onward. Each new axis is labelled with legend key i+1 and is not forced to include
            // zero.
            ValueAxis axis = plot.getRangeAxis(i);
            if (axis == null)
            {
                NumberAxis numberaxis = new NumberAxis(details.getLegendKeys(i+1));
                numberaxis.setFixedDimension(10D);
                numberaxis.setAutoRangeIncludesZero(false);
                plot.setRangeAxis(i, numberaxis);
                plot.setRangeAxisLocation(i, axisLocations[i % 2]);

                XYSeriesCollection axisSeries = new XYSeriesCollection();
                // Slot 0 already holds the factory dataset, so only later slots receive their own
                // single-series collection.
                if (plot.getDataset(i) == null)
                {
                    axisSeries.addSeries(series[i]);
                    plot.setDataset(i, axisSeries);
                }
                axis=numberaxis;
            }
            // With three or more series all axis labels are cleared, and colour alone links each
            // axis to its series.
            if (series.length>2)
            {
                axis.setLabel(null);
            }
            // When bindToAxis is false, dataset i is mapped to range axis i so each series scales
            // against its own axis.
            if (details.bindToAxis()==false)
            {
                plot.mapDatasetToRangeAxis(i, i);
            }
            
            StandardXYToolTipGenerator toolTips = new StandardXYToolTipGenerator("{0}: ({1}, {2})",toolTipDateFormat, NumberFormat.getInstance());
            // Series 0 keeps the scatter renderer the factory built. Later series get a renderer
            // with lines off and shapes on, so every point appears as an unconnected marker.
            XYItemRenderer renderer = (i == 0) ? plot.getRenderer() : new XYLineAndShapeRenderer(false, true);
            // Colour i is shared by the series and its axis text. The series count must stay
            // within the paint array's length.
            java.awt.Paint          p = createDefaultPaintArray()[i];
            renderer.setSeriesPaint(0, p);
            axis.setLabelPaint(p);
            axis.setTickLabelPaint(p);
            plot.setRenderer(i, renderer);
        }
        return generate(chart, details);
    }
}
