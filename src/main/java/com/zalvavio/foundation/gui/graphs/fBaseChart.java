package com.zalvavio.foundation.gui.graphs;

import javax.swing.JComponent;

/**
 * Common view of a chart as a Swing component that can be fed new int data.
 */
public interface fBaseChart
{
	/**
	 * Returns a Component that represents the chart to be drawn
	 * 
	 * @return a JComponent 
	 */
	public JComponent getChart();
	
	/**
	 * Returns the name of the chart
	 * 
	 * @return the chart name
	 */
	public String getName();
	
	/**
	 * Updates the JComponent data metrics
	 * 
	 * @param newData an int array with the new Data for the Component
	 */
	public void update(int[] newData);
	
	/**
	 * Updates the JComponent data metrics and labels
	 * 
	 * @param newData an int array with the new Data for the Component
	 * @param label a String array with the labels for each representation
	 */
	public void update(String[] label, int[] newData);
}
