/*
 * Shows a 3D vertical bar chart of one numeric column of a table model, with one bar per row
 * labelled by column 0 and all grouped under a single category. Live updating starts off, so the
 * chart panel's own popup menu gets a start item. Choosing it registers the chart as a model
 * listener, and each table change then refills the dataset from the stored column. The stop item
 * removes the listener, and the two items swap places in the menu each time.
 */
package com.zalvavio.foundation.gui.graphs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

public class f3DVerticalBarChart extends JPanel implements fBaseChart,TableModelListener
{
	private JFreeChart barChart = null;
	private DefaultCategoryDataset dataSet = null;
	private ChartPanel panel = null;
	private String[] myLabels=null;
	private String myCategory=null;
	private String myTitle=null;
	private AbstractTableModel myModel=null;
	private int myColIdx=1;
	private boolean liveUpdate=false;
	private JPopupMenu menu=null;
	private JMenuItem stop=new JMenuItem("Stop Live Update");
	private JMenuItem start=new JMenuItem("Start Live Update");
	
	public f3DVerticalBarChart(String title, String category,String subCategory, AbstractTableModel model,int colIdx)
	{
		myModel=model;
		myColIdx=colIdx;
		myCategory=category;
        this.setLayout(new BorderLayout());
        
        Class type = myModel.getColumnClass(colIdx);
    	// Sized before fillDataset, which writes labels into it by row index.
    	myLabels=new String[myModel.getRowCount()];
    	
    	dataSet = createDataset();
    	
    	fillDataset(type, colIdx);
    	barChart = createChart(dataSet,title,category,subCategory);
		panel = new ChartPanel(barChart);
		panel.setPreferredSize(new java.awt.Dimension(500, 270));
		// Uses the ChartPanel's built-in menu, so the start and stop items are appended after its
		// standard entries.
		menu=panel.getPopupMenu();
		
		start.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
				    {
				      start_actionPerformed();
				    }
			
				});
		stop.addActionListener(new ActionListener()
				{
			public void actionPerformed(ActionEvent e)
			{
		      stop_actionPerformed();
			}
	
		});
		// liveUpdate is still false here, so only the start item is added and no listener is
		// registered yet.
		if(liveUpdate)
		{
			menu.add(stop);
			myModel.addTableModelListener(this);
		}
		else
		{
			menu.add(start);
		}
		
		panel.setPreferredSize(new java.awt.Dimension(500, 270));
		panel.setBackground(Color.black);
		panel.setForeground(Color.green);
		this.add(panel,BorderLayout.CENTER);
		this.myTitle=title;
	}
	
	
	/**
	 * Create the dataset.
	 * @return the dataset.
	 */
	private static DefaultCategoryDataset createDataset()
    {
    	return new DefaultCategoryDataset();
    }
	
	private static JFreeChart createChart(CategoryDataset dataset,String title, String category, String subCategory)
	{
		// The domain axis reads "category (subCategory)", the value axis reads subCategory, and
		// the legend is shown.
		JFreeChart chart = ChartFactory.createBarChart3D(title,category + " (" + subCategory + ")",subCategory,dataset,PlotOrientation.VERTICAL,true,true,false);
		CategoryPlot plot = chart.getCategoryPlot();
		CategoryItemRenderer renderer = plot.getRenderer();
		renderer.setItemLabelsVisible(true);
		// limit the width of the bars to 5% of the available space
		BarRenderer r = (BarRenderer) renderer;
		r.setMaximumBarWidth(.05);
		return chart;		
	}
	
	/**
	 * @see com.zalvavio.foundation.gui.graphs.fBaseChart#getChart()
	 */
	@Override
	public JComponent getChart()
    {
		return this;
	}
 	
	/**
	 * Adds one bar a row from the given column, labelled by column 0. Only Float, Double, Long
	 * and Integer columns give bars.
	 */
	private void fillDataset(Class type, int colIdx)
	{
    	// Each row becomes its own series keyed by its label, all under the one column key
    	// "<category> List". Rows that share a label overwrite each other's value.
    	if(type.getName().equals("java.lang.Float"))
    	{
    		Float[][] data = new Float[1][myModel.getRowCount()];
    		float totalValues=0;
    		
    		for(int i = 0; i < myModel.getRowCount(); i++) 
    		{
    			data[0][i] = (Float)myModel.getValueAt(i,colIdx);
    			totalValues= data[0][i] + totalValues;
    			myLabels[i] = (String)myModel.getValueAt(i,0);
    			dataSet.addValue(data[0][i],myLabels[i],myCategory+" List");
    		}
    	}
    	else if(type.getName().equals("java.lang.Double"))
    	{
    		Double[][] data = new Double[1][myModel.getRowCount()];
    		double totalValues=0;
    		for(int i = 0; i < myModel.getRowCount(); i++) 
    		{
    			data[0][i] = (Double)myModel.getValueAt(i,colIdx);
    			totalValues= data[0][i] + totalValues;
    			myLabels[i] = (String)myModel.getValueAt(i,0);
    			dataSet.addValue(data[0][i],myLabels[i],myCategory+" List");
    		}
    	}
    	else if(type.getName().equals("java.lang.Long"))
    	{
    		Long[][] data = new Long[1][myModel.getRowCount()];
    		float totalValues=0;
    		for(int i = 0; i < myModel.getRowCount(); i++) 
    		{
    			data[0][i] = (Long)myModel.getValueAt(i,colIdx);
    			totalValues= data[0][i] + totalValues;
    			myLabels[i] = (String)myModel.getValueAt(i,0); 
    			dataSet.addValue(data[0][i],myLabels[i],myCategory+" List");
    		}
    	} 	
    	else if(type.getName().equals("java.lang.Integer"))
    	{
    		Integer[][] data = new Integer[1][myModel.getRowCount()];
    		float totalValues=0;
    		for(int i = 0; i < myModel.getRowCount(); i++) 
    		{
    			data[0][i] = (Integer)myModel.getValueAt(i,colIdx);
    			totalValues= data[0][i] + totalValues;
    			myLabels[i] = (String)myModel.getValueAt(i,0); 
    			dataSet.addValue(data[0][i],myLabels[i],myCategory+" List");
    		}
    	} 
	}

 	/**
	 * Rebuilds the dataset from the given column of the table model
	 */
    public void update(int colIdx)
    {
    	myColIdx=colIdx;
    	Class type = myModel.getColumnClass(colIdx);
    	myLabels=new String[myModel.getRowCount()];
    	// Clearing keeps the dataset object the plot already holds, so refilling it redraws the
    	// chart without handing over a new dataset.
    	dataSet.clear();
    	// Only Float, Double, Long and Integer columns are rebuilt here. Other types leave the chart empty
    	// after the clear.
    	fillDataset(type, colIdx);
    	// Applies again the title stored by the constructor.
    	barChart.setTitle(myTitle);
    }

	/**
	 * Array data is ignored here; bars only come from the table model.
	 */
	@Override
    public void update(int[] newData)
	{
	}

	@Override
    public void update(String[] labels, int[] newData)
	{	
	}

	/**
	 *@see javax.swing.event.TableModelListener#tableChanged(javax.swing.event.TableModelEvent)
	 */
    @Override
    public void tableChanged(TableModelEvent arg0)
    {
    	update(myColIdx);
    }

    /**
     * The start item is in the menu only while live update is off, so each click adds the listener
     * once.
     */
    void start_actionPerformed()
    {
    	liveUpdate=true;
    	menu=panel.getPopupMenu();
    	menu.remove(start);
     	menu.add(stop);    	
    	myModel.addTableModelListener(this);
    }
    
    void stop_actionPerformed()
    {
    	liveUpdate=false;
    	menu = panel.getPopupMenu();
    	menu.remove(stop);
    	menu.add(start);
    	myModel.removeTableModelListener(this);
    }
}
