/*
 * Turns vectors of nDataPoint rows into JFreeChart XY series and renders a finished chart to PNG
 * bytes plus an HTML image map. Subclasses implement renderGraph and use the protected helpers:
 * produceSeries or produceTimeSeries build series, summDataSet builds per-field totals, and
 * generate draws the chart. generate applies state shared across the class: the colour sequence, a
 * background image loaded once from myBackgroundImageName, and marker shapes scaled by the
 * request's plot image scale. Field values pass through convert, which maps boxed numbers to
 * double and anything else to NaN.
 */
package com.zalvavio.nirvana.server.plugins.modules.graphing;

import com.zalvavio.foundation.collections.Vector;

import java.awt.Color;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

import org.jfree.chart.ChartColor;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.encoders.EncoderUtil;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.data.xy.XYSeries;

public abstract class nGraphRenderer
{
	/**
	 * Colour sequence handed to the drawing supplier of every chart in generate; it is public and
	 * non-final, so replacing it changes all later renders.
	 */
	public static Paint myDefaultPaint[];
	/**
	 * Guards the one-time background image load in generate; the first call clears it whether or
	 * not loading succeeds.
	 */
	private static boolean tryLoad = true;
	private static Image myBackgroundImage = null;
	/**
	 * Read only on the first generate call; setting it afterwards has no effect because tryLoad is
	 * already false by then.
	 */
	public static String myBackgroundImageName = null;
	
    /**
     * Mid-tone RGB colours placed after the dark chart colours to lengthen the series palette.
     */
    private static final Color myCustomColor1 = new Color(255, 85, 85);
    private static final Color myCustomColor2 = new Color(85, 85, 255);
    
    private static final Color myCustomColor3 = new Color(85, 255, 85);
    private static final Color myCustomColor4 = new Color(255, 187, 85);
    private static final Color myCustomColor5 = new Color(255, 85, 255);
    private static final Color myCustomColor6 = new Color(85, 255, 255);
    
	// Must run after the custom colours above have been initialised
	static
	{
		myDefaultPaint = createDefaultPaintArray();
	}
    
	/**
	 * Builds the palette in order: dark, custom mid-tone, greys, light, very dark, then very light
	 * colours, 34 entries in all; DefaultDrawingSupplier cycles back to the first entry after the
	 * last.
	 */
	public static Paint[] createDefaultPaintArray()
    {
        Paint[] result = new Paint[] {ChartColor.DARK_RED,
									  ChartColor.DARK_BLUE,
									  ChartColor.DARK_GREEN,
									  ChartColor.DARK_YELLOW,
									  ChartColor.DARK_MAGENTA,
									  ChartColor.DARK_CYAN,
									  myCustomColor1,
									  myCustomColor2,
									  myCustomColor3,
									  myCustomColor4,
									  myCustomColor5,
									  myCustomColor6,
									  Color.pink,
									  Color.gray,
									  Color.darkGray,
							
									  ChartColor.LIGHT_RED,
									  ChartColor.LIGHT_BLUE,	
									  ChartColor.LIGHT_GREEN,
									  ChartColor.LIGHT_YELLOW,
									  ChartColor.LIGHT_MAGENTA,
									  ChartColor.LIGHT_CYAN,
									  Color.lightGray,
							
									  ChartColor.VERY_DARK_RED,
									  ChartColor.VERY_DARK_BLUE,
									  ChartColor.VERY_DARK_GREEN,
									  ChartColor.VERY_DARK_YELLOW,
									  ChartColor.VERY_DARK_MAGENTA,
									  ChartColor.VERY_DARK_CYAN,
									  
									  ChartColor.VERY_LIGHT_RED,
									  ChartColor.VERY_LIGHT_BLUE,
									  ChartColor.VERY_LIGHT_GREEN,
									  ChartColor.VERY_LIGHT_YELLOW,
									  ChartColor.VERY_LIGHT_MAGENTA,
									  ChartColor.VERY_LIGHT_CYAN
		};

        return result;
    }
    
    /**
     * Marker shapes are centred on the origin, with d the half-size and delta the full size;
     * generate's call with d=3 and delta=6 gives a square from (-3,-3) to (3,3).
     */
    private static Shape createSquare(double d, double delta) {
        return new Rectangle2D.Double(-d, -d, delta, delta);
    }

    private static Shape createCircle(double d, double delta)
    {
        return new Ellipse2D.Double(-d, -d, delta, delta);
    }    

    /**
     * Vertices are (0,-d), (d,d) and (-d,d); screen y grows downward, so the apex at -d is drawn
     * at the top.
     */
    private static Shape createTrianglePointingUp(double d, double delta)
    {
        // the triangle is constructed in area centered on (0.0, 0.0) 
        int x[] = ConvertToIntArray(0.0, d, -d);        
        int y[] = ConvertToIntArray(-d, d, d);
        return new Polygon(x, y, 3);
    }    

    private static Shape createDiamond(double d, double delta)
    {
        int x[] = ConvertToIntArray(0.0, d, 0.0, -d);        
        int y[] = ConvertToIntArray(-d, d, d);
        return new Polygon(x, y, 4);
    }    
    
    /**
     * Half-height variant: for d=3 and delta=6 it spans x from -3 to 3 and y from -1.5 to 1.5.
     */
    private static Shape createHorizontalRectangle(double d, double delta) {
        return new Rectangle2D.Double(-d, -d / 2, delta, delta / 2);
    }

    /**
     * The apex sits at (0,d), which is the bottom on screen because y grows downward.
     */
    private static Shape createTrianglePointingDown(double d, double delta) {
        int x[] = ConvertToIntArray(-d, d, 0.0);
        int y[] = ConvertToIntArray(-d, -d, d);
        return new Polygon(x, y, 3);
    }

    private static Shape createHorizontalEllipse(double d, double delta) {
        return new Ellipse2D.Double(-d, -d / 2, delta, delta / 2);
    }

    private static Shape createTrianglePointingRight(double d, double delta) {
        int x[] = ConvertToIntArray(-d, d, -d);
        int y[] = ConvertToIntArray(-d, 0.0, d);
        return new Polygon(x, y, 3);
    }

    /**
     * Half-width variant: for d=3 and delta=6 it spans x from -1.5 to 1.5 and y from -3 to 3.
     */
    private static Shape createVerticalRectangle(double d, double delta) {
        return new Rectangle2D.Double(-d / 2, -d, delta / 2, delta);
    }

    private static Shape createTrianglePointingLeft(double d, double delta) {
        int x[] = ConvertToIntArray(-d, d, d);        
        int y[] = ConvertToIntArray(0.0, -d, d);
        return new Polygon(x, y, 3);
    }
    
    /**
     * Polygon takes int coordinates; the cast truncates toward zero, so a half-size of 1.5 becomes
     * 1 and any half-size below 1 becomes 0.
     */
    private static int[] ConvertToIntArray(double first, double second, double third)
    {
    	return new int[] { (int)first, (int)second, (int)third };
    }
    
    private static int[] ConvertToIntArray(double first, double second, double third, double fourth)
    {
    	return new int[] { (int)first, (int)second, (int)third, (int)fourth };
    }
    
    /**
     * Renders a single dataset whose elements are nDataPoint rows; the array overload receives
     * several datasets at once.
     */
    public abstract nGraphInstance renderGraph(Vector dataSet, nGraphDetails details) throws IOException;
	public abstract nGraphInstance renderGraph(Vector[] dataSets, nGraphDetails details) throws IOException;
    /**
     * Shown beside each renderer's name on the servlet help page.
     */
    public abstract String helpText();

    
    /**
     * Sums each of the first getSeriesCount() fields across all points, so every point must hold
     * at least that many fields; an empty dataset yields all zeros.
     */
    protected static double[] summDataSet(Vector dataSet, nGraphDetails details)
    {
    	double[] totals = new double[details.getSeriesCount()];
    	
    	for (int fillInLoop=0;fillInLoop < totals.length;fillInLoop++)
    		totals[fillInLoop] = 0.0;
    	
    	for (int dataSetLoop=0;dataSetLoop < dataSet.size();dataSetLoop++)
    	{
			nDataPoint point = (nDataPoint)dataSet.elementAt(dataSetLoop);
			
			for (int dataPointRead=0;dataPointRead < totals.length;dataPointRead++)
			{
				double newValue = convert(point.myData[dataPointRead]);
				
				// Infinite values are skipped as well. Example: fields 2, null and 3.5 convert to
				// 2, NaN and 3.5, giving a total of 5.5.
				if (!Double.isNaN(newValue) && (!Double.isInfinite(newValue))) // Ignore nulls (these will be NaN)
				{
					totals[dataPointRead] += newValue;
				}
			}
    	}
    	
    	return totals;
    }
    
    /**
     * Draws the chart at the request's width and height, and returns the PNG bytes together with
     * an image map named after the title.
     */
    protected static nGraphInstance generate(JFreeChart chart, nGraphDetails details) throws IOException
    {
    	// Only the first call attempts the load; a failure is printed and leaves myBackgroundImage
    	// null, so later charts get no background.
    	if (tryLoad)
    	{
    		tryLoad = false;
    		try
    		{
    			if (myBackgroundImageName != null)
    				myBackgroundImage = Toolkit.getDefaultToolkit().getImage(myBackgroundImageName);
    		}
    		catch (Throwable t)
    		{
    			t.printStackTrace();
    		}
    	}
    	
    	if (myBackgroundImage != null)
    		chart.getPlot().setBackgroundImage(myBackgroundImage);
    	
    	
    	// Marker size is 6 units times the plot image scale; with scale 2 the shapes span 12 units
    	// and delta, the half-size, is 6.
    	double scale = 6.0 * details.getPlotImageScale();
    	double delta = scale / 2.0;
    	
        // The drawing supplier hands these shapes to series in this order, paired with the palette
        // colours.
        Shape[] shapes = {
        		createSquare(delta, scale),
				createCircle(delta, scale),
				createTrianglePointingUp(delta, scale),
				createHorizontalRectangle(delta, scale),
				createTrianglePointingDown(delta, scale),
				createHorizontalEllipse(delta, scale),
				createTrianglePointingRight(delta, scale),
				createVerticalRectangle(delta, scale),
				createTrianglePointingLeft(delta, scale)
                };
    
        
        DefaultDrawingSupplier drawingSupplier = new DefaultDrawingSupplier(myDefaultPaint,
                DefaultDrawingSupplier.DEFAULT_OUTLINE_PAINT_SEQUENCE,
                DefaultDrawingSupplier.DEFAULT_STROKE_SEQUENCE,
                DefaultDrawingSupplier.DEFAULT_OUTLINE_STROKE_SEQUENCE,
                shapes);
    	
        // Set before rendering below, so the chart is drawn with this palette and these shapes.
        chart.getPlot().setDrawingSupplier(drawingSupplier);
    	
        // Collects the chart entities while the image is drawn; getImageMap reads them afterwards,
        // so the map has to be built after rendering.
        ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
        
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		// Encodes into memory; the resulting byte array becomes the image of the returned
		// instance.
		EncoderUtil.writeBufferedImage(chart.createBufferedImage(details.getWidth(),details.getHeight(),info),"png",out);
		
		String map = ChartUtilities.getImageMap(details.getTitle(),info);
		
		return new nGraphInstance(out.toByteArray(),details.getTitle(),map);	
    }
    
    /**
     * Treats a Long as milliseconds since the epoch; any other object, including null, yields
     * null.
     */
    protected Date convertToDate(Object obj)
    {
    	if (obj instanceof Long)
    	{
    		return new Date(((Long)obj).longValue());
    	}
    	
    	return null;
    }
    
    /**
     * Converts a field in a Data Point to a double (if possible or NaN if not).  Does not work for Dates/Strings.
     */
    protected static double convert(Object obj)
    {
    	if (obj instanceof Float)
    	{
    		return ((Float)obj).floatValue();
    	}
    	else if (obj instanceof Double)
    	{
    		return ((Double)obj).doubleValue();
    	}
    	else if (obj instanceof Long)
    	{
    		// Longs above 2^53 lose precision in the widening to double.
    		return ((Long)obj).longValue();
    	}
    	else if (obj instanceof Integer)
    	{
    		return ((Integer)obj).intValue();
    	}
    	else if (obj instanceof Short)
    	{
    		return ((Short)obj).shortValue();
    	}
    	
    	// Null, String, Date and any other type fall through to NaN, which summDataSet skips.
    	return Double.NaN;
    }
    
    /**
     * Concatenates the time series of several datasets into one array and renames them with legend
     * keys 1 to N by final position.
     */
    protected static XYSeries[] produceTimeSeries(Vector[] dataSets, nGraphDetails details) throws IOException
    {
    	XYSeries results[][] = new XYSeries[dataSets.length][];
    	int currentSeriesValue = 1;
    	
    	for (int dataSetsLoop=0;dataSetsLoop < dataSets.length;dataSetsLoop++)
    	{
    		results[dataSetsLoop] = produceTimeDataSeries(dataSets[dataSetsLoop],details,currentSeriesValue);
    		currentSeriesValue += results[dataSetsLoop].length;
    	}
    	
    	// Example: datasets with 3 and 2 fields per point give 2 and 1 series, so
    	// currentSeriesValue goes 1, 3, 4 and the array holds 3 series.
    	XYSeries[] result = new XYSeries[currentSeriesValue -1];
    	
    	int count = 0;
    	for (int arrayLoop=0;arrayLoop < results.length;arrayLoop++)
    	{
    		for (int seriesLoop=0;seriesLoop < results[arrayLoop].length;seriesLoop++)
    		{
    			result[count] = results[arrayLoop][seriesLoop];
    			// Replaces the keys set in produceTimeDataSeries, so legend numbering depends only
    			// on each series' place in the combined array.
    			result[count].setKey(details.getLegendKeys(count+1));
    			count++;
    		}
    	}
    	
    	return result;
    	    	
    }
    
    /**
     * Field 0 of each point is the shared x value and each later field becomes one series; the
     * array length comes from the first point, and an empty dataset returns null.
     */
    protected static XYSeries[] produceTimeDataSeries(Vector dataSet, nGraphDetails details, int currentSeries)
    {
    	XYSeries[] result = null;
    	
    	for (int dataSetLoop=0;dataSetLoop < dataSet.size();dataSetLoop++)
    	{
    		nDataPoint point = (nDataPoint)dataSet.elementAt(dataSetLoop);
    		
    		if (result == null)
    			result = new XYSeries[point.myData.length - 1];
    		
    		// A non-numeric x value converts to NaN and is still added to every series.
    		double key =  convert(point.myData[0]);
    		    		
    		for (int dataPointRead=1;dataPointRead < point.myData.length;dataPointRead++)
    		{
    			double value = convert(point.myData[dataPointRead]);
    			
    			if (result[dataPointRead - 1] == null)
    			{
    				result[dataPointRead - 1] = new XYSeries(details.getLegendKeys(currentSeries+1));
    				currentSeries++;
    			}
    			
    			result[dataPointRead - 1].add(key,value);
    		}
    	}
    	
    	return result;
    }
    
    /**
     * Same concatenation as produceTimeSeries, but keeps the keys produceDataSeries assigned,
     * numbered from legend key 0 onward across all datasets.
     */
    protected static XYSeries[] produceSeries(Vector[] dataSets, nGraphDetails details) throws IOException
    {
    	XYSeries results[][] = new XYSeries[dataSets.length][];
    	int currentSeriesValue = 0;
    	
    	for (int dataSetsLoop=0;dataSetsLoop < dataSets.length;dataSetsLoop++)
    	{
    		results[dataSetsLoop] = produceDataSeries(dataSets[dataSetsLoop],details,currentSeriesValue);
    		currentSeriesValue += results[dataSetsLoop].length;
    	}
    	
    	XYSeries[] result = new XYSeries[currentSeriesValue];
    	
    	int count = 0;
    	for (int arrayLoop=0;arrayLoop < results.length;arrayLoop++)
    	{
    		for (int seriesLoop=0;seriesLoop < results[arrayLoop].length;seriesLoop++)
    		{
    			result[count] = results[arrayLoop][seriesLoop];
    			count++;
    		}
    	}
    	
    	return result;
    	    	
    }
    
    /**
     * Every field becomes its own series, plotted against the point's position in the dataset.
     * Example: four points of two fields give two series with x values 0 to 3, keyed currentSeries
     * and currentSeries+1.
     */
    protected static XYSeries[] produceDataSeries(Vector dataSet, nGraphDetails details, int currentSeries)
    {
    	XYSeries[] result = null;
    	
    	for (int dataSetLoop=0;dataSetLoop < dataSet.size();dataSetLoop++)
    	{
    		nDataPoint point = (nDataPoint)dataSet.elementAt(dataSetLoop);
    		
    		if (result == null)
    			result = new XYSeries[point.myData.length];
    		    		
    		for (int dataPointRead=0;dataPointRead < point.myData.length;dataPointRead++)
    		{
    			double value = convert(point.myData[dataPointRead]);
    			
    			if (result[dataPointRead] == null)
    			{
    				result[dataPointRead] = new XYSeries(details.getLegendKeys(currentSeries));
    				currentSeries++;
    			}
    			
    			result[dataPointRead].add(dataSetLoop,value);
    		}
    	}
    	
    	return result;
    }
}
