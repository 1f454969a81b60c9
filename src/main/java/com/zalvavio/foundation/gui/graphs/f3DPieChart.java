/*
 * Shows a rotating 3D pie chart, filled either from parallel label and value arrays or from one
 * numeric column of a Swing table model, with labels taken from column 0. In the table form each
 * slice is named with its label and rounded share of the total, and the chart rebuilds itself from
 * the same column whenever the model fires a change. A nested scheduled task, registered on
 * construction, advances the plot's start angle while doRotate is set. The popup menu items and
 * close() flip that flag, and close() also unregisters the task and the model listener.
 */
package com.zalvavio.foundation.gui.graphs;

import com.zalvavio.foundation.gui.fIconLoader;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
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
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.util.Rotation;

public class f3DPieChart extends JPanel implements fBaseChart,TableModelListener
{
	private JFreeChart pieChart = null;
	private DefaultPieDataset dataSet = null;
	private PiePlot3D pie3dplot =null;
	private ChartPanel panel = null;
	private String[] myLabels=null;
	private int[] myData = null;
	private Rotator rotator = null;
	private AbstractTableModel myModel=null;
	private int myColIdx=1;
	private JPopupMenu menu =new JPopupMenu();
	private ImageIcon rotateOnIcon = fIconLoader.loadImageIcon("Check.gif");
	private ImageIcon rotateOffIcon = fIconLoader.loadImageIcon("Delete.gif");
	private JMenuItem rotateOn=new JMenuItem("Rotate",rotateOnIcon);
	private JMenuItem rotateOff=new JMenuItem("Stop Rotating",rotateOffIcon); 
	/**
	 * Read by Rotator on every run: while true it keeps turning the plot and asks to run again.
	 */
	private boolean doRotate=true;
	
	/**
	 * Values go in unchanged, keyed by their label, so labels needs at least as many entries as
	 * data. A repeated label replaces the value set for it earlier.
	 */
	public f3DPieChart(String[] labels, int[] data)
	{
		this.setLayout(new BorderLayout());
		this.myLabels = labels;
		this.myData = data;
		dataSet = new DefaultPieDataset(); 
		for(int i=0;i<myData.length;i++)
		{
			dataSet.setValue(myLabels[i],myData[i]);
		}	
		pieChart = ChartFactory.createPieChart3D(null, dataSet, true, true, false);
		pieChart.setBackgroundPaint(Color.gray);
		pie3dplot = (PiePlot3D)pieChart.getPlot();
		pie3dplot.setStartAngle( 270 );
		pie3dplot.setDirection( Rotation.CLOCKWISE );
		pieChart.removeLegend();
		panel = new ChartPanel(pieChart);

		panel.setPreferredSize(new java.awt.Dimension(1000, 500));
		// Passing null turns off the chart panel's right-click menu, so this form has no rotate
		// toggle.
		panel.setPopupMenu(null);
		// Rotator's constructor registers itself with the scheduler, and doRotate starts true, so
		// rotation begins right away.
		rotator = new Rotator(this);
		this.add(panel,BorderLayout.CENTER);
	}
	
	public f3DPieChart(AbstractTableModel model, String title,int colIdx)
	{
		myModel=model;
		myColIdx=colIdx;
		this.setLayout(new BorderLayout());
        
        // The column's declared class picks the branch. Only Float, Double and Long are handled,
        // and any other class leaves the dataset empty. Column 0 must hold Strings.
        Class type = myModel.getColumnClass(colIdx);
		dataSet = new DefaultPieDataset();
    	myLabels=new String[myModel.getRowCount()];
    	
    	if(type.getName().equals("java.lang.Float"))
    	{
    		Float[] data = new Float[myModel.getRowCount()];
    		float totalValues=0;
    		for(int i = 0; i < data.length; i++) 
    		{
    			data[i] = (Float)myModel.getValueAt(i,colIdx);
    			totalValues= data[i] + totalValues;
    			myLabels[i] = (String)myModel.getValueAt(i,0); 
    		}
    		
    		for(int i=0; i<data.length ; i++) 
    		{
    			Float d = data[i];
    			// Example: values 1 and 3 give a total of 4, so the slices are named "A 25.0%" and
    			// "B 75.0%". Math.round's result is stored back in a double, hence the ".0". Rows
    			// whose share is zero or negative are left out, and a zero total gives NaN, which
    			// also fails the test.
    			double percent = ((double)data[i] / totalValues) * 100;
    			if(percent>0)
    			{
    				percent = Math.round(percent);
    				String name = myLabels[i]+ " " + percent + "%";
    				dataSet.setValue(name, d);    			
    			}
    		}
    	}
    	else if(type.getName().equals("java.lang.Double"))
    	{
    		Double[] data = new Double[myModel.getRowCount()];
    		double totalValues=0;
    		for(int i = 0; i < data.length; i++) 
    		{
    			data[i] = (Double)myModel.getValueAt(i,colIdx);
    			totalValues= data[i] + totalValues;
    			myLabels[i] = (String)myModel.getValueAt(i,0); 
    		}
    		for(int i=0; i<data.length; i++)
    		{
    			Double d = data[i];
    			double percentage = (data[i] / totalValues) * 100;
    			if(percentage>0)
    			{
    				percentage = Math.round(percentage);
    				String name = myLabels[i] + " " + percentage + "%";
    				dataSet.setValue(name, d);    			
    			}
    		}
    	}
    	else if(type.getName().equals("java.lang.Long"))
    	{
    		long[] data=new long[myModel.getRowCount()];
    		// The Long total is kept as a float, so very large sums lose precision in the shares.
    		float totalValues=0;
    		for(int i = 0; i < data.length; i++)
    		{
    			data[i] = (Long)myModel.getValueAt(i,colIdx);
    			totalValues= data[i] + totalValues;
    			myLabels[i] = (String)myModel.getValueAt(i,0); 
    		}
    		for(int i=0; i<data.length ; i++)
    		{
    			double percentage = ((double)data[i] / totalValues) * 100;
    			if(percentage>0)
    			{
    				percentage = Math.round(percentage);
    				String name = myLabels[i]+ " " + percentage + "%";
    				dataSet.setValue(name, data[i]);    			
    			}
    		}
    	}
		pieChart = ChartFactory.createPieChart3D(null, dataSet, true, true, false);
		pieChart.setTitle(title);
		pie3dplot = (PiePlot3D)pieChart.getPlot();
		// 120 matches Rotator's starting angle, so the first rotation step carries on from where
		// the chart is drawn.
		pie3dplot.setStartAngle( 120 );
		pie3dplot.setDirection(Rotation.CLOCKWISE );
		pie3dplot.setForegroundAlpha( 0.6f );
		pie3dplot.setInteriorGap( 0.33 );
		panel = new ChartPanel(pieChart);
		panel.setPreferredSize(new java.awt.Dimension(500, 270));
		rotateOn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
		    {
		      rotateOn_actionPerformed();
		    }
			
		});
		
		rotateOff.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
				    {
				      rotateOff_actionPerformed();
				    }
			
				});
		// doRotate is still true here, so the menu begins with the stop item.
		if(doRotate)
		{
			menu.add(rotateOff);
		}
		else
		{
			menu.add(rotateOn);
		}
		panel.setPopupMenu(menu);
		rotator = new Rotator(this);
		this.add(panel,BorderLayout.CENTER);
		// Registered last, so a table change cannot reach update(int) before the plot and panel
		// exist.
		myModel.addTableModelListener(this);
	}
	
	public void close()
	{
		// Unregisters the task and clears the flag. The model listener is removed only in the
		// table form, because the array form has no model.
		fThreadScheduler.getInstance().delTask(rotator);
		doRotate=false;
		if(myModel!=null)
		{
			myModel.removeTableModelListener(this);
		}
	}
	
	/**
	 * Re-registers the task only when rotation was off, since Rotator returns -1 from reSchedule
	 * once the flag is cleared. A fresh popup holding just the stop item replaces the old one.
	 */
	void rotateOn_actionPerformed()
	{
		if(!doRotate)
		{
			fThreadScheduler.getInstance().addTask(rotator,100);
		}
		doRotate=true;
		menu = new JPopupMenu();
		menu.add(rotateOff);
		panel.setPopupMenu(menu);
	}
	
	/**
	 * Only clears the flag; Rotator sees it on its next run and stops asking to be rescheduled.
	 */
	void rotateOff_actionPerformed()
	{
		doRotate=false;
		menu = new JPopupMenu();
		menu.add(rotateOn);
		panel.setPopupMenu(menu);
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
	 * @see com.zalvavio.foundation.gui.graphs.fBaseChart#update(int[])
	 */
	@Override
    public void update(int[] newData)
	{
		// Labels are kept from the last construction or update, so newData must be no longer than
		// myLabels. The total is summed in int.
		myData = newData;
		dataSet = new DefaultPieDataset();
		int totalValues=0;
		for(int i:myData)
		{
			totalValues+=i;			
		}
		for(int i=0; i<myData.length; i++) 
		{
			Integer d = myData[i];
			double percentage = ((double)myData[i] / totalValues) * 100;
			if(percentage>0)
			{
				percentage = Math.round(percentage);
				String name = myLabels[i]+ " " + percentage + "%";
				dataSet.setValue(name, d);    			
			}
			}
		pie3dplot.setDataset(dataSet);
	}

	/** 
	 * @see com.zalvavio.foundation.gui.graphs.fBaseChart#update(java.lang.String[], int[])
	 */
	@Override
    public void update(String[] labels, int[] newData)
	{
		this.myData = newData;
		myLabels=labels;
		dataSet = new DefaultPieDataset();
		
		int totalValues=0;
		for(int i:myData)
		{
			totalValues+=i;			
		}
		for(int i=0; i<myData.length; i++)
		{
			// Entries with a null label are skipped but still count toward the total. Unlike
			// update(int[]), zero shares are kept and named with "0.0%".
			if(myLabels[i] != null)
			{
			    Integer d = myData[i];
			    double percentage = ((double)myData[i] / totalValues) * 100;
			percentage = Math.round(percentage);
			String name = myLabels[i]+ " " + percentage + "%";
			dataSet.setValue(name, d);
			}
		}
		pie3dplot.setDataset(dataSet);
	}
	
 	/**
 	 * Needs the table-model constructor, because it reads myModel. It follows that constructor's
 	 * branches and slice naming, keeping the chosen column for later table events.
 	 */
 	public void update(int colIdx)
    {
		Class type = myModel.getColumnClass(colIdx);
		myColIdx=colIdx;
		dataSet = new DefaultPieDataset();
    	myLabels=new String[myModel.getRowCount()];
    	
    	if(type.getName().equals("java.lang.Float"))
    	{
    		Float[] data=new Float[myModel.getRowCount()];
    		float totalValues=(float) 0.0;
    		
    		for(int i = 0; i < data.length; i++) 
    		{
    			data[i]=(Float)myModel.getValueAt(i,colIdx);
    			totalValues= data[i] + totalValues;
    			myLabels[i] = (String)myModel.getValueAt(i,0); 
    		}
    		for(int i=0; i<data.length ; i++) 
    		{
    			Float d = data[i];
    			double percentage = ((double)data[i] / totalValues) * 100;
    			if(percentage>0)
    			{
    				percentage = Math.round(percentage);
    				String name = myLabels[i]+ " " + percentage + "%";
    				dataSet.setValue(name, d);    			
    			}
    		}
    	}
    	else if(type.getName().equals("java.lang.Double"))
    	{
    		Double[] data=new Double[myModel.getRowCount()];
    		double totalValues=0;
    		
    		for(int i = 0; i < data.length; i++)
    		{
    			data[i]=(Double)myModel.getValueAt(i,colIdx);
    			totalValues= data[i] + totalValues;
    			myLabels[i] = (String)myModel.getValueAt(i,0); 
    		}
    		for(int i=0; i<data.length; i++)
    		{
    			Double d = data[i];
    			double percentage = ((double)data[i] / totalValues) * 100;
    			if(percentage>0)
    			{
    				percentage = Math.round(percentage);
    				String name = myLabels[i] + " " + percentage + "%";
    				dataSet.setValue(name, d);    			
    			}
    		}
    	}
    	else if(type.getName().equals("java.lang.Long"))
    	{
    		long[] data=new long[myModel.getRowCount()];
    		float totalValues=((float) 0.0);
    		for(int i = 0; i < data.length; i++)
    		{
    			data[i] = (Long)myModel.getValueAt(i,colIdx);
    			totalValues= data[i] + totalValues;
    			myLabels[i] = (String)myModel.getValueAt(i,0); 
    		}
    		for(int i=0; i<data.length ; i++)
    		{
    			Long d=data[i];
    			double percentage = ((double)data[i] / totalValues) * 100;
    			if(percentage>0)
    			{
    				percentage = Math.round(percentage);
    				String name = myLabels[i]+ " " + percentage + "%";
    				dataSet.setValue(name, d);    			
    			}
    		}
    	}
    	
    	// The new dataset reaches the plot only when the model has rows, so an emptied table keeps
    	// showing the previous slices.
    	if (myModel.getRowCount() > 0)
		{		
			pie3dplot.setDataset(dataSet);
		}
    }
	
	/**
	 * Scheduled task tied to one chart. It runs first after the 100 delay given at registration
	 * and then after the 500 returned by reSchedule, stepping the angle one degree per run.
	 */
	private static class Rotator extends fScheduledTask
	{
		private f3DPieChart chart=null;
		private int angle=120;
		Rotator(f3DPieChart chart)
		{
			this.chart=chart;
			fThreadScheduler.getInstance().addTask(this,100);
		}
		
		/** 
		 * Advances the start angle by one degree while rotation is enabled
		 */
		public void rotate()
		{
			if(chart.doRotate)
			{
				chart.pie3dplot.setStartAngle(angle);
				angle++;
				// Wraps 359 back to 0, so the angle stays in 0..359.
				if(angle==360) angle=0;
			}
		}
		
		/** 
		 * @see com.zalvavio.foundation.threads.fScheduledTask#reSchedule()
		 * @return the delay until the next run, or -1 once rotation has stopped
		 */
        public long reSchedule()
		{
			if(chart.doRotate)
			{
				return 500;
			}
			else
			{
				return -1;
			}
		}
        
        /** 
		 * @see com.zalvavio.foundation.threads.fScheduledTask#execute()
		 */
        public void execute()
        {
        	// A hidden chart does not turn, but reSchedule still keeps the task running while
        	// doRotate is set.
        	if(chart.isVisible())
        	{
			    rotate();
        	}
        }
	}

	/**
	 * Called when table values change
	 * 
	 * @see javax.swing.event.TableModelListener#tableChanged(javax.swing.event.TableModelEvent)
	 */
    @Override
    public void tableChanged(TableModelEvent arg0)
    {
    	// Rebuilds from the column chosen last. Only the table form registers this listener, so
    	// myModel is set whenever this runs.
    	update(myColIdx);
    }
    
    /**
     * Fixed five-entry values whose indexes pair with createLabels, in the shape the array
     * constructor takes.
     */
    public static int[] createData()
    {
    	int[] d = new int[5];
    	d[0] = 43;
    	d[1] = 10;
    	d[2] = 17;
    	d[3] = 32;
    	d[4] = 1;
    	return d;
    }
    
    public static String[] createLabels()
    {
    	String[] s = new String[5];
    	s[0]="Java";
    	s[1]="Visual Basic";
    	s[2]="C/C++";
    	s[3]="PHP";
    	s[4]="Perl";
    	return s;
    }
}
