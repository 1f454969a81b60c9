/*
 * Plots two float series that share one time axis, each scaled to its own maximum, as two lines
 * over a scrolling grid in an offscreen image. addData stores the pair and, unless auto mode is
 * set, updateGraphPoints appends it to the parallel arrays, recomputes both maxima and redraws the
 * grid then both lines; paint only copies the image. adjustChart sizes the buffer and also
 * allocates the arrays on first use, so every drawing path calls it first. calcMinMax1 and
 * calcMinMax2 must run before drawGraph1 and drawGraph2, because each draw adds 5% headroom to its
 * max in place. A resize redraws the stored samples, and a mouse move over the plot shows both
 * values at that point as a tooltip.
 */
package com.zalvavio.foundation.gui.graphs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JPanel;

public class fDualChart extends JPanel implements fChartUpdate
{
	/**
	 * Parallel sample arrays; valid entries are 0 to ptNum-1 with the newest at ptNum-1, and their
	 * length follows graphW, one sample per plot pixel.
	 */
	protected float data1[];
	protected float data2[];	
	protected long time[];
	protected float max1 = 0;
	protected float min1 = 0;
	protected float max2 = 0;
	protected float min2 = 0;	
	protected int w, h;
	protected Image bimg;
	protected Graphics big;
	protected Font font = new Font("Times New Roman", Font.PLAIN, 11);
	protected int columnInc;
	protected int ptNum;
	/**
	 * Zero until adjustChart first builds the image, then 2 each; their sum is the top margin of
	 * the plot.
	 */
	protected int ascent;
	protected int descent;
	protected float freeMemory;
	/**
	 * Left edge of the plot; unlike fChart there is no bar column to its left.
	 */
	protected int graphX = 5;
	protected int graphW;
	protected String myChartName;
	protected Color myGridColour = new Color(46, 139, 87);
	protected Color  myBarLowColour = Color.green;
	protected Color  myBarHighColour = new Color(0, 100, 0);
	protected Color  myLineColour1 = Color.yellow;
	protected Color  myLineColour2 = Color.red;
	protected Color myBackground = Color.black;
	protected String myAxis1Name;
	protected String myAxis2Name;
	protected int gridSize = 15;
	/**
	 * Lower limit for both scale maxima, so small values do not fill the height; the shorter
	 * constructors pass 0, leaving the scale to the data.
	 */
	protected float myMinMax;
	protected float currentVal1;
	protected float currentVal2;
	protected boolean isAuto = false;
	/**
	 * Set when building the image throws, so adjustChart retries on the next call even at the same
	 * size.
	 */
	private boolean imageFailed = false;
	
	/**
	 * Kept so close can remove this listener.
	 */
	protected MouseMotionAdapter myMMA;
	
	public  fDualChart()
	{
		this("Do not use this constructor", "axis1", "axis2");
	}
	
	public  fDualChart(String chartName, String axis1Name, String axis2Name)
	{
		this(chartName, axis1Name, axis2Name, 0, false);		
	}

	public  fDualChart(String chartName, String axis1Name, String axis2Name, float minMax)
	{
		this(chartName, axis1Name, axis2Name, minMax, false);
	}
	
	public  fDualChart(String chartName, String axis1Name, String axis2Name, float minMax, boolean auto)
	{
		myAxis1Name = axis1Name;
		myAxis2Name = axis2Name;
		myChartName = chartName;
		myMinMax = minMax;
		isAuto = auto;
		// Nothing is drawn here; the buffer and arrays are created on the first resize or update.
		jbInit();
	}	
	
	public void setGridColor(Color c)
	{
		myGridColour = c;
	}

	public void setBarHighColour(Color c)
	{
		myBarHighColour = c;		
	}

	public void setBarLowColour(Color c)
	{
		myBarLowColour = c;	
	}

	public void setLineColour(Color c)
	{
		myLineColour1 = c;	
	}

	public void setBackground(Color c)
	{
		myBackground = c;
		super.setBackground(myBackground);	
	}
	
	public void reset()
	{
		ptNum = 0;
	}

	/**
	 * The resize listener stays; adjustChart rebuilds the image only when the size changes or a
	 * build failed, so after close redraws are skipped until then.
	 */
	public void close()
	{
		this.removeMouseMotionListener(myMMA);
		bimg = null;
		big = null;
	}
	
	private void jbInit() 
	{
		this.setLayout(new BorderLayout());
		
		myMMA = new MouseMotionAdapter(){
			public void mouseMoved(MouseEvent e) 
			{
				this_mouseMoved(e);
			}
		};
		this.addMouseMotionListener(myMMA);
		
		this.setBackground(Color.black);
		this.addComponentListener(new ComponentAdapter()
		{
			public void componentResized(ComponentEvent e) 
			{
				this_componentResized();
			}
		});
	}	

	/**
	 * Recomputes both maxima before drawing, which the draw methods need since they add headroom
	 * to max1 and max2 in place.
	 */
	public void initialDisplay()
	{
		adjustChart(getSize());
		graphW = (w - graphX) - 5;
		if(big != null)
		{
			big.setColor(Color.black);
			big.fillRect(0,0, w, h);
			calcMinMax1();
			calcMinMax2();
			big.setColor(Color.green);		
			drawGrid();
			drawGraph1();
			drawGraph2();
			repaint();	
		}		
	}
	
	private void adjustChart(Dimension d)
	{
		if(d.width != w || d.height != h || imageFailed)
		{			
			try
			{
				w = d.width;
				h = d.height;
				if (w < 1)
				{
					w = 1;
				}
				if (h < 1)
				{
					h = 1;
				}
				// createImage gives null while the panel is not displayable; getGraphics then
				// throws and the catch marks the build as failed for a retry, and ascent and
				// descent are set only on success.
				bimg= createImage(w, h);
				big = bimg.getGraphics();
				big.setFont(font);
				imageFailed = false;
				ascent = 2;
				descent = 2;
			}
			catch (Exception e)
			{
				imageFailed = true;
			}
		}
		// e.g. w=205 gives 195 samples, one per pixel; a width below 1 falls back to 30.
		graphW = (w - graphX) - 5;
		if (graphW < 1)
		{
			graphW = 30;
		}
		// Allocating here lets updateGraphPoints and the draw methods read data1[0] without a null
		// check; ptNum restarts at 0.
		if(data1 == null)
		{
			data1 = new float[graphW];
			data2 = new float[graphW];
			time = new long[graphW];
			ptNum = 0;
		}
	}
	
	public void addData(float val1, float val2)
	{
		addData(val1, val2, System.currentTimeMillis());
	}

	/**
	 * Only the latest pair is held between redraws; in auto mode repeated calls overwrite it until
	 * updateGraphPoints takes it.
	 */
	public void addData(float val1, float val2, long timeStamp)
	{
		currentVal1 = val1;
		currentVal2 = val2;
		if (!isAuto)
		{
			updateGraphPoints(timeStamp);
		}
	}
	
	/**
	 * Scans only the valid samples; zero becomes 1 and anything below myMinMax is raised to it, so
	 * myMinMax 100 with a peak of 40 gives 100, which drawGraph1 turns into 105.
	 */
	public void calcMinMax1()
	{
		max1 = data1[0];
		min1 = data1[0];
		for (int x = 1; x < ptNum; x++)
		{
			if(min1 > data1[x])
			{
				min1 = data1[x];
			}
			if(max1 < data1[x])
			{
				max1 = data1[x];
			}			
		}
		if (max1 == 0)
		{
			max1 = 1;
		}
		if(max1 < myMinMax)
		{
			max1 = myMinMax;
		}
	}

	/**
	 * Same rules as calcMinMax1, applied to the second series.
	 */
	public void calcMinMax2()
	{
		max2 = data2[0];
		min2 = data2[0];
		for (int x = 1; x < ptNum; x++)
		{
			if(min2 > data2[x])
			{
				min2 = data2[x];
			}
			if(max2 < data2[x])
			{
				max2 = data2[x];
			}			
		}		
		if (max2 == 0)
		{
			max2 = 1;
		}
		if(max2 < myMinMax)
		{
			max2 = myMinMax;
		}
	}

	/**
	 * Copies the last finished image; unlike fChart it does not resize the buffer first.
	 */
	public void paint(Graphics window)
	{
		try
		{
			if(bimg != null)
			{
				window.drawImage(bimg, 0,0, this);
			}
		}
		catch (Exception e)
		{}
	}
		

	protected void drawGrid()
	{
		float offSet = 0.5f;
		float top = ascent + descent;
		float bottom = h - (top*2) - offSet;
		int verticlegrid = gridSize;
		big.setColor(myGridColour);
		big.drawRect(graphX,(int)top,graphW,(int)(bottom+top-top));

		for (float currentY = top; currentY <= bottom + top; currentY += gridSize)
		{
			big.drawLine(graphX,(int)currentY,(graphX + graphW),(int)currentY);
		}
		// The vertical lines start columnInc pixels in; it drops after each draw and resets to 15
		// once below 0, so offsets run 0, 15, 14 down to 0 and the grid scrolls left a pixel per
		// redraw.
		int currentX = graphX + (int)top - (int)top + columnInc;
		while (currentX < (graphW+graphX))
		{
			big.drawLine(currentX,(int)top,currentX,(int)(top+bottom));
			currentX+=gridSize;
		}
		columnInc --;
		if(columnInc < 0)
		{
			columnInc = verticlegrid;
		}
	}
	
	protected void drawGraph1()
	{
		float offSet = 0.5f;
		float top = ascent + descent;
		float bottom = h - (top*2) - offSet;
		float diff = (bottom);
		int lastY = 0;

		// Draw the first line graph
		big.setColor(myGridColour);
		big.setColor(myLineColour1);
		
		// Headroom is added to the field, so drawing twice without calcMinMax1 in between would
		// widen the scale each time. With max1 105, h=100 and a value of 52.5, y = 4 + 91.5*0.5,
		// cut to 49.
		max1+=max1/20;
		lastY = (int) (top+(diff*((max1-data1[0])/max1)));
		// Samples sit one pixel apart ending at graphX+graphW-1, so the newest is at the right
		// edge.
		int lastX = (graphX + graphW) - ptNum;
		int x = lastX;
		for(int rec = 0; rec < ptNum; rec++)
		{
			if(rec != 0)
			{
				int newY = (int) (top+(diff*((max1-data1[rec])/max1)));
				if(data1[rec] != data1[rec-1])
				{
					big.drawLine(x-1, lastY, x, newY);
				}
				else
				{
					big.fillRect(x, lastY, 1, 1);
				}
				lastY = newY;
			}
			x++;
		}
	}

	protected void drawGraph2()
	{
		float offSet = 0.5f;
		float top = ascent + descent;
		float bottom = h - (top*2) - offSet;
		float diff = (bottom);
		int lastY = 0;

		// Draw the second line graph
		big.setColor(myGridColour);
		// Same mapping as drawGraph1 with the second series' own max, so both lines share x
		// positions but not vertical scale.
		max2+=max2/20;
		big.setColor(myLineColour2);
		lastY = (int) (top+(diff*((max2-data2[0])/max2)));
		int lastX = (graphX + graphW) - ptNum;
		int x = lastX;
		for(int rec = 0; rec < ptNum; rec++)
		{
			if(rec != 0)
			{
				int newY = (int) (top+(diff*((max2-data2[rec])/max2)));
				if(data2[rec] != data2[rec-1])
				{
					big.drawLine(x-1, lastY, x, newY);
				}
				else
				{
					big.fillRect(x, lastY, 1, 1);				
				}
				lastY = newY;
			}
			x++;
		}
	}

	/**
	 * Maps x back to the sample drawn there: graphW 195, ptNum 60 and x=190 give 195-185=10 and
	 * index 50, which drawGraph1 plots at 5+195-60+50=190. Returns -1 outside the frame or left of
	 * the oldest sample.
	 */
	private int getIndex(int x, int y)
	{
		if(data1 == null)
		{
			return -1;
		}
		float offSet = 0.5f;
		int top = ascent + descent;
		float bottom = h - (top*2) - offSet;

		int index = -1;

		if(x > graphX && x < (graphW+graphX) && y > top && y < (bottom+top))
		{
			index = data1.length - (((x-graphX)*data1.length)/graphW);
			if(index<ptNum)
			{
				index = ptNum-index;
			}
			else
			{
				index = -1;
			}
		}
		return index;
	}

	void this_mouseMoved(MouseEvent e)
	{
		int index = getIndex(e.getX(), e.getY());
		if(index != -1)
		{
			// Both values are cut to int and labelled with the axis names.
			setToolTipText("[" + myAxis1Name + "=" + ((int)data1[index]) + "] [" + myAxis2Name + "=" + ((int)data2[index]) + "]");		
		}
		else
		{
			setToolTipText("");					
		}
		repaint();
	}
	
	void this_componentResized() 
	{
		if(this.getSize().getWidth() < 0)
		{
			return;
		}
		// The arrays change length only on the next updateGraphPoints, not here.
		initialDisplay();
	}

	/**
	 * adjustChart guarantees the arrays exist. If their length no longer matches graphW, keep
	 * every sample that fits, otherwise keep the newest that fit and set ptNum one below the new
	 * length.
	 */
	public void updateGraphPoints(long ts)
	{
		adjustChart(getSize());
		if(data1.length != graphW)
		{
			float tData1[] = null;
			float tData2[] = null;
			long tData3[] = null;
			if(ptNum < graphW)
			{
				tData1 = new float[ptNum];
				tData2 = new float[ptNum];
				tData3 = new long[ptNum];
				
				System.arraycopy(data1, 0, tData1, 0, tData1.length);
				System.arraycopy(data2, 0, tData2, 0, tData2.length);
				System.arraycopy(time, 0, tData3, 0, tData3.length);
			}
			else
			{
				tData1 = new float[graphW];
				tData3 = new long[graphW];
				tData2 = new float[graphW];
				// e.g. 195 slots with ptNum 194 shrinking to 100 copies old indexes 95 to 194; the
				// slot copied last lands at the new ptNum, outside the valid range.
				System.arraycopy(data1, ptNum + 1 - tData1.length, tData1, 0, tData1.length);
				System.arraycopy(data2, ptNum + 1 - tData1.length, tData2, 0, tData2.length);
				System.arraycopy(time, ptNum + 1 - tData3.length, tData3, 0, tData3.length);				
				ptNum = tData1.length - 1;
			}
			data1 = new float[graphW];
			data2 = new float[graphW];
			time = new long[graphW];
			System.arraycopy(tData1, 0, data1, 0, tData1.length);
			System.arraycopy(tData2, 0, data2, 0, tData2.length);			
			System.arraycopy(tData3, 0, time, 0, tData3.length);
		}
		// While filling, the pair goes to ptNum and ptNum advances; once ptNum is length-1 the
		// write goes to the last slot and everything shifts left one, dropping the oldest and
		// leaving the newest at ptNum-1.
		data1[ptNum] = currentVal1;
		data2[ptNum] = currentVal2;
		time[ptNum] = ts;
		if (ptNum + 1 == data1.length)
		{
			for (int i = 1; i <= ptNum; i++)
			{
				data1[i-1] = data1[i];
				data2[i-1] = data2[i];
				time[i-1] = time[i];
			}
		}
		else
		{
			ptNum++;			
		}
		// Must follow the ptNum change so the new pair is inside the scanned range, and must
		// precede drawGraph1 and drawGraph2, which add headroom to these maxima.
		calcMinMax1();
		calcMinMax2();
		// First time through the data has nowhere to go, so need to execute this.
		if(big == null)
		{
			adjustChart(this.getSize());
		}
		if(big != null)
		{
			big.setColor(Color.black);
			big.fillRect(0, 0, w, h);
			big.setColor(Color.green);			
			drawGrid();
			drawGraph1();
			drawGraph2();
		}
		repaint();
	}	
}
