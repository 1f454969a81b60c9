/*
 * Keeps a rolling window of float samples with timestamps, one per horizontal pixel of the plot,
 * and renders them into an offscreen image that paint copies to the screen. addData records the
 * latest value and, unless auto mode is set, calls updateGraphPoints, which stores the sample,
 * rescales, and redraws the grid, the level bar column and the line graph in that order; in auto
 * mode the window only advances when updateGraphPoints is called from elsewhere. The arrays,
 * ptNum, max and the offscreen Graphics are shared by every drawing method, so calcMinMax must run
 * before the bars and line are drawn. Listeners installed in the constructor handle resizes and
 * mouse moves: a resize redraws the stored samples at the new size, and a mouse move shows the
 * sample under the pointer as a tooltip.
 */
package com.zalvavio.foundation.gui.graphs;

import com.zalvavio.foundation.gui.GradientPanel;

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

public class fChart extends GradientPanel implements fChartUpdate
{
	/**
	 * Samples and their timestamps in matching slots; valid entries are indexes 0 to ptNum-1,
	 * oldest first, newest at ptNum-1, and the array length follows graphW, one sample per plot
	 * pixel.
	 */
	protected float data[];
	protected long time[];
	protected float max = 0;
	protected float min = 0;
	protected int w, h;
	protected Image bimg;
	protected Graphics big;
	protected Font font = new Font("Times New Roman", Font.PLAIN, 11);
	/**
	 * Offset in pixels of the first vertical grid line from graphX; drawGrid lowers it by one per
	 * redraw so the grid scrolls left with the data.
	 */
	protected int columnInc;
	/**
	 * Count of valid samples, at most the array length minus one; once the window is full it stays
	 * there and new samples shift the rest left.
	 */
	protected int ptNum;
	/**
	 * ascent plus descent gives the 4-pixel top margin used by every drawing and hit-test method.
	 */
	protected int ascent = 2;
	protected int descent = 2;
	protected float freeMemory;
	/**
	 * Left edge of the plot; the space to its left holds the bar column drawn at x=5, 20 pixels
	 * wide.
	 */
	protected int graphX = 30;
	protected int graphW;
	protected String myChartName;
	protected Color myGridColour = new Color(46, 139, 87);
	protected Color myBarLowColour = Color.green;
	protected Color myBarHighColour = new Color(0, 100, 0);

	protected Color myBarWarnLowColour = Color.orange;
	protected Color myBarWarnHighColour = new Color(155, 100, 0);

	protected Color myBarAlarmLowColour = Color.red;
	protected Color myBarAlarmHighColour = new Color(100, 0, 0);
	
	protected Color myLineColour = Color.yellow;
	protected Color myBackground = Color.black;
	protected int gridSize = 15;
	protected boolean doEven = false;
	protected float currentVal1;
	protected boolean isAuto = false;

	/**
	 * Set by the first addData; updateGraphPoints does nothing before then, since calcMinMax and
	 * drawing need at least one stored sample.
	 */
	protected boolean started = false;

	/**
	 * Starting bar count; drawBarGraph doubles a local copy until each bar is at most 10 pixels
	 * tall.
	 */
	private float numberOfBars = 10;
	private boolean barInColour;
	private String myMouseLabel;
	
	/**
	 * Default constructor
	 */
	public  fChart()
	{
		this("Do not use this constructor", false, true, true);
	}
	
	/**
	 * Constructor
	 * 
	 * @param chartName
	 * @param myBarGraph
	 * @param myMainGraph
	 * @param auto
	 */
	public  fChart(String chartName, boolean myBarGraph, boolean myMainGraph, boolean auto)
	{
		// Delegates with an empty mouse label, so tooltips show the bare value.
		this(chartName, "", myBarGraph, myMainGraph);
	}
	
	/**
	 * Constructor
	 * 
	 * @param chartName
	 * @param mouseLabel
	 * @param auto
	 * @param inColour
	 */
	public  fChart(String chartName, String mouseLabel, boolean auto, boolean inColour)
	{
		super(true);
		myChartName = chartName;
		isAuto = auto;
		barInColour = inColour;
		myMouseLabel = mouseLabel;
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
		myLineColour = c;	
	}

	public void setBackground(Color c)
	{
		myBackground = c;
		super.setBackground(myBackground);	
	}
	
	/**
	 * Only rewinds the count; the arrays keep their length and old values, which are overwritten
	 * as new samples arrive.
	 */
	public void reset()
	{
		ptNum = 0;
	}		
	
	private void jbInit() 
	{
		this.setBackground(Color.black);
		this.setLayout(new BorderLayout());
		this.addComponentListener(new ComponentAdapter()
		{
			public void componentResized(ComponentEvent e) 
			{
				this_componentResized();
			}
		});
		this.addMouseMotionListener(new MouseMotionAdapter()
		{
			public void mouseMoved(MouseEvent e) 
			{
				this_mouseMoved(e);
			}
		});
		// getSize is 0x0 until the panel is laid out, so this asks for a 1x1 buffer, and
		// createImage gives null if the panel is not yet displayable; resizes and later updates
		// rebuild it.
		adjustChart(getSize());
	}
	
	
	/**
	 * Rebuilds the offscreen image when the size changes, or when none could be made yet. Sizes
	 * below 1 are clamped to 1 first. createImage returns null while the component is not
	 * displayable, which leaves big unset until a later call.
	 */
	private void adjustChart(Dimension d)
	{
		if(d.width != w || d.height != h || bimg == null)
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
				super.setBackground(Color.black);
				bimg= super.createImage(w, h);
				if (bimg != null)
				{
					big = bimg.getGraphics();
					big.setFont(font);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public void addData(float val)
	{
		addData(val, System.currentTimeMillis());
	}
	
	/**
	 * Only the latest value is held between redraws: in auto mode repeated calls overwrite
	 * currentVal1 until updateGraphPoints takes it.
	 */
	public void addData(float val1, long timeStamp)
	{
		currentVal1 = val1;
		this.started = true;
		if (!isAuto)
		{
			updateGraphPoints(timeStamp);
		}
	}
	
	public void updateGraphPoints(long timeStamp)
	{
		if (!this.started)
		{
			return;
		}
		// Refreshes w and h, and the buffer, so the window width follows the panel.
		this.adjustChart(this.getSize());
		// Plot width in pixels, one sample per pixel: w=235 gives 200; a panel narrower than 36
		// falls back to 30.
		graphW = (w - graphX) - 5;
		if (graphW < 1)
		{
			graphW = 30;
		}
		if (data == null)
		{
			data = new float[graphW];
			time = new long[graphW];
			ptNum = 0;
		}
		else if (data.length != graphW)
		{
			float tData1[] = null;
			long tData3[] = null;
			// Width changed: keep every sample if they fit, otherwise keep the newest that fit and
			// set ptNum one below the new length.
			if (ptNum < graphW)
			{
				// Growing, or shrinking with room to spare, copies indexes 0 to ptNum-1 unchanged
				// to the start of the new arrays.
				tData1 = new float[ptNum];
				tData3 = new long[ptNum];
				System.arraycopy(data, 0, tData1, 0, tData1.length);
				System.arraycopy(time, 0, tData3, 0, tData3.length);
			}
			else
			{
				tData1 = new float[graphW];
				tData3 = new long[graphW];
				// e.g. length 200 with ptNum 199 shrinking to 150 copies old indexes 50 to 199;
				// the slot copied last lands at the new ptNum, outside the valid range.
				System.arraycopy(data, ptNum + 1 - tData1.length, tData1, 0, tData1.length);
				System.arraycopy(time, ptNum + 1 - tData3.length, tData3, 0, tData3.length);				
				ptNum = tData1.length - 1;
			}
			data = new float[graphW];
			time = new long[graphW];
			System.arraycopy(tData1, 0, data, 0, tData1.length);
			System.arraycopy(tData3, 0, time, 0, tData3.length);
		}
		// Write, then if the window is full shift left by one: with length 3 and ptNum 2, v goes
		// to index 2 and the copy puts v at index 1 too, dropping the oldest and leaving the
		// newest at ptNum-1. While filling, ptNum just advances past the new slot.
		data[ptNum] = currentVal1;
		time[ptNum] = timeStamp;
		if (ptNum + 1 == data.length)
		{
			for (int x = 1; x <= ptNum; x++)
			{
				data[x-1] = data[x];
				time[x-1] = time[x];
			}			
		}
		else
		{
			ptNum++;
		}
		// Must follow the ptNum change so the new sample is inside the scanned range 0 to ptNum-1.
		calcMinMax();
		// First time through the data has nowhere to go, so need to execute this.
		if(big == null)
		{
			adjustChart(this.getSize());
		}
		if (big == null)
		{
			return;
		}
		// Grid first, then bars and line on top; repaint only schedules paint, which copies the
		// finished image.
		big.setColor(Color.black);
		big.fillRect(0, 0, w, h);
		big.setColor(Color.green);
		drawGrid();
		drawBarGraph();
		drawMainGraph();
		repaint();
	}	

	/**
	 * Scans only the valid samples; a zero maximum becomes 1 so the drawing methods do not divide
	 * by zero, then 5% headroom is added, so a peak of 40 draws against 42 and sits below the top
	 * edge.
	 */
	public void calcMinMax()
	{
		max = data[0];
		min = data[0];
		for (int x = 1; x < ptNum; x++)
		{
			if(min > data[x])
			{
				min = data[x];
			}
			if(max < data[x])
			{
				max = data[x];
			}			
		}		
		if (max == 0)
		{
			max = 1.0f;
		}
		max+=max/20;
	}

	/**
	 * adjustChart here can swap in a fresh buffer on a size change; nothing is drawn into it until
	 * the resize listener's initialDisplay or the next update.
	 */
	public void paint(Graphics window)
	{
		adjustChart(getSize());
		try
		{
			if(bimg != null)
			{
				window.drawImage(bimg, 0,0, this);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Redraws the current samples without adding one and without recomputing max, so the scale
	 * stays as the last update left it.
	 */
	public void initialDisplay()
	{
		adjustChart(getSize());
		graphW = (w - graphX) - 5;
		if(big != null)
		{
			big.setColor(Color.black);
			big.fillRect(0,0, w, h);
			big.setColor(Color.green);		
			drawGrid();
			drawBarGraph();
			drawMainGraph();
			repaint();	
		}		
	}

	protected void drawGrid()
	{
		float offSet = 0.5f;
		float top = ascent + descent;
		// For h=100: top 4 and bottom 91, so the frame spans y 4 to 95 and horizontal lines fall
		// every 15 pixels from y=4.
		float bottom = (int) (h - (top*2) - offSet);
		int verticlegrid = gridSize;
		big.setColor(myGridColour);
		big.drawRect(graphX,(int)top,graphW,(int)(bottom+top-top));

		for (float currentY = top; currentY <= bottom + top; currentY += gridSize)
		{
			big.drawLine(graphX,(int)currentY,(graphX + graphW),(int)currentY);
		}
		// columnInc starts at 0 and drops by one per draw; once below 0 it resets to 15, so
		// offsets run 0, 15, 14 down to 0 and the vertical lines repeat every 16 redraws,
		// including those caused by resizes.
		if(columnInc < 0)
		{
			columnInc = verticlegrid;
			doEven = !doEven;
		}
		float currentX = graphX + columnInc;
		while (currentX < (graphW+graphX))
		{
			big.drawLine((int)currentX,(int)top,(int)currentX,(int)(top+bottom));
			currentX+=gridSize;
		}
		columnInc --;
	}
	
	
	protected void drawBarGraph()
	{
		int top = ascent + descent;
		int bottom = (int) (h-(top *2)-0.5f);
		float diff = (bottom+top);
		float numberOfBars = this.numberOfBars;
		// diff covers the plot height plus the top margin: h=100 gives 95 and ten bars 9.5 pixels
		// apart, while h=300 (diff 295) doubles to 20 and then 40 bars 7.375 apart.
		float gridSize = diff/numberOfBars;
		
		while(gridSize>10)
		{
			numberOfBars=(numberOfBars*2);
			gridSize = diff/numberOfBars;
		}
		
		int linestart = 5;

		// Draw the bar graph
		int barWidth= 20;
		
		big.setColor(myBarHighColour);
		int boundry = 0;
		
		if(data != null && ptNum != 0)
		{				
			// Bars above the latest sample get the dark variants: max 42 after headroom and latest
			// 21 give (21/42)*10 = 5 dark bars from the top, then 5 bright ones, so the bright
			// stack shows the current level.
			boundry = (int) (((max-data[ptNum-1])/max)*numberOfBars);		
		}
		
		int i;
		for(i = 0;i<boundry; i++)
		{
			// Each bar is one pixel shorter than the spacing to leave a gap.
			drawBar(true, i, linestart, (int)(top+((i)*gridSize)),barWidth,(int)gridSize-1, numberOfBars);
		}		
		
		for(;i<numberOfBars; i++)
		{
			drawBar(false, i, linestart, (int)(top+((i)*gridSize)),barWidth,(int)gridSize-1, numberOfBars);
		}	
	}
	
	/**
	 * x2 and y2 are width and height for fillRect. With colour on, the position from the top picks
	 * the palette: with 10 bars, i=0 and 1 (0% and 10%) use alarm colours, i=2 and 3 warning
	 * colours, the rest the normal pair; myTopBar chooses the dark variant over the bright one.
	 */
	private void drawBar(boolean myTopBar, int i, int x1, int y1, int x2, int y2, float numberOfBars)
	{
		if (barInColour)
		{
			float currentValue = (i/numberOfBars) * 100;
			if (currentValue <= 10.0)
			{
				if (myTopBar)
				{
					big.setColor(myBarAlarmHighColour);
				}
				else
				{
					big.setColor(myBarAlarmLowColour);
				}
			}
			else if(currentValue <= 30.0 && currentValue > 10.0)
			{
				if (myTopBar)
				{
					big.setColor(myBarWarnHighColour);
				}
				else
				{
					big.setColor(myBarWarnLowColour);
				}
			}
			else
			{
				if (myTopBar)
				{
					big.setColor(myBarHighColour);
				}
				else
				{
					big.setColor(myBarLowColour);
				}
			}
		}
		else
		{
			if (myTopBar)
			{
				big.setColor(myBarHighColour);
			}
			else
			{
				big.setColor(myBarLowColour);
			}
		}
		big.fillRect(x1, y1, x2, y2);		
	}
	
	protected void drawMainGraph()
	{
		float offSet = 0.5f;
		float top = ascent + descent;
		// A value v maps to y = top + diff*(max-v)/max, so v=max lands on the top margin and v=0
		// at the bottom; h=100, max 42 and v=21 give y=49.
		float bottom = h - (top*2) - offSet;
		float diff = (bottom);
		int lastY = 0;

		// Draw the line graph
		big.setColor(myGridColour);
		big.setColor(myLineColour);
		if(data != null && ptNum != 0)
		{		
			lastY = (int) (top+(diff*((max-data[0])/max)));
		}
		// Samples run one pixel apart ending at graphX+graphW-1, so the newest is at the right
		// edge and a partly filled window leaves blank space on the left.
		int lastX = (graphX + graphW) - ptNum;
		int recX = lastX;
		for(int rec = 0; rec < ptNum; rec++)
		{
			if(rec != 0)
			{
				int newY = (int) (top+(diff*((max-data[rec])/max)));
				// A repeated value draws only the one pixel at the new x.
				if(data[rec] != data[rec-1])
				{
					big.drawLine(recX-1, lastY,recX, newY);
				}
				else
				{
					big.fillRect(recX, lastY, 1, 1);
				}
				lastY = newY;
			}
			recX++;
		}
	}
	
	/**
	 * Inverts drawMainGraph's x placement: when data.length equals graphW the first step gives the
	 * distance from the right edge, so graphW 200, ptNum 50 and x=220 give 10 and index 40, which
	 * is plotted at x=180+40. Returns -1 outside the frame or left of the oldest sample.
	 */
	private int getIndex(int x, int y)
	{
		if(data == null)
		{
			return -1;
		}
		float offSet = 0.5f;
		int top = ascent + descent;
		float bottom = h - (top*2) - offSet;

		int index = -1;

		if(x > graphX && x < (graphW+graphX) && y > top && y < (bottom+top))
		{
			index = data.length - (((x-graphX)*data.length)/graphW);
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
			// The value is cut to an int before the label is appended.
			setToolTipText("" + (int)data[index] + myMouseLabel);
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
}
