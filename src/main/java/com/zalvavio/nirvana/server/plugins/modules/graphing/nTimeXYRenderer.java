/*
 * A graph type that draws time-series charts. Series come from the inherited produceSeries or
 * produceDataSeries and are plotted with shapes and lines against a date x axis and a numeric y
 * axis. The chart is then passed to the inherited generate together with the graph details. The
 * two renderGraph overloads differ only in how they build the series, and timeBased returns true.
 */
package com.zalvavio.nirvana.server.plugins.modules.graphing;

import com.zalvavio.foundation.collections.Vector;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class nTimeXYRenderer extends nGraphType{

	protected nTimeXYRenderer(String aName) {
		super(aName);
	}

	@Override
	public String helpText() {
		return "Produces a time series chart where the first key represents the time field";
	}

	@Override
	public boolean timeBased() {
		return true;
	}


	@Override
	public nGraphInstance renderGraph(Vector[] aDataSets, nGraphDetails aGraphDetails) throws IOException {

		XYSeries[] seriesList= produceSeries(aDataSets, aGraphDetails);


		return processSeries(seriesList,aGraphDetails);
	}

	@Override
	public nGraphInstance renderGraph(Vector aDataSet, nGraphDetails aGraphDetails) throws IOException {
		// A single data set is turned into series with index 0.
		return processSeries(produceDataSeries(aDataSet, aGraphDetails,0), aGraphDetails);
	}
	
	private nGraphInstance processSeries(XYSeries[] seriesList,nGraphDetails aGraphDetails) throws IOException
	{
		// Tooltip dates show day, short month name, year, hour and minute, using UK month names.
		SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy:HH:mm",Locale.UK);

		StandardXYToolTipGenerator generator = new StandardXYToolTipGenerator("{0}: ({1}, {2})", format,NumberFormat.getInstance());


		DateAxis timeAxis = new DateAxis("");
		NumberAxis valueAxis = new NumberAxis("");
		// Zero is not forced into the range, so the value axis fits the data.
		valueAxis.setAutoRangeIncludesZero(false);
		StandardXYItemRenderer renderer = new StandardXYItemRenderer(StandardXYItemRenderer.SHAPES_AND_LINES, generator, null);
		XYSeriesCollection dataSet = new XYSeriesCollection();
		for (int i = 0; i < seriesList.length; i++) {
			dataSet.addSeries(seriesList[i]);
			// Fill settings are keyed by series index, which matches the order the series are
			// added to the collection.
			renderer.setSeriesShapesFilled(i, true);
		}


		XYPlot plot = new XYPlot(dataSet, timeAxis, valueAxis, renderer);
		// The value of addAxis is passed as the legend flag of the chart constructor.
		JFreeChart chart = new JFreeChart(aGraphDetails.getTitle(),JFreeChart.DEFAULT_TITLE_FONT, plot, aGraphDetails.addAxis());


		return generate(chart, aGraphDetails);

	}
}
