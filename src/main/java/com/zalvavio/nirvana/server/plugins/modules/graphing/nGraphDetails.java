/*
 * Reads a chart request's parameters into one object that the renderers query: size, scale, legend
 * labels, graph type, title and the D series strings. Building it also builds the
 * nDataSeriesGenerator, which loads every series from its channel before the constructor returns,
 * so construction can block. Later getters read keys from that generator or re-read the request.
 */
package com.zalvavio.nirvana.server.plugins.modules.graphing;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.server.plugins.nURLRewriteHelper;

import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class nGraphDetails
{
	private nSession mySession;
	private nDataSeriesGenerator mySeries;
	private String myTitle;
	private int myWidth;
	private int myHeight;
	private int imageScale;
	private HttpServletRequest myRequest;
	private nGraphType myType;
	private String[] myLegendKeys;
	private boolean bindToAxis = false;
	private static final int MAX_DIMENSION = 4096;
	
	public nGraphDetails(nSession session, HttpServletRequest request)
	{
		mySession = session;
		myRequest = request;
		
		// Width defaults to 640; a value above 4096 reverts to 640, and a non-number keeps the
		// default.
		myWidth = 640;
		String w = request.getParameter("W");
		if (w != null)
		{
			try
			{
				myWidth = Integer.parseInt(w);				
				if (myWidth > MAX_DIMENSION)
				{
					myWidth = 640;
				}
			}
			catch(Throwable t)
			{
			}
		}
		
		// Height follows the same rule: default 480, reset to 480 above 4096.
		myHeight = 480;
		String H = request.getParameter("H");
		if (H != null)
		{
			try
			{
				myHeight = Integer.parseInt(H);
				if (myHeight > MAX_DIMENSION)
				{
					myHeight = 480;
				}
			}
			catch(Throwable t)
			{
			}
		}
		
		// Scale defaults to 1 and falls back to 1 above 5.
		imageScale = 1;
		String I = request.getParameter("I");
		if (I != null)
		{
			try
			{
				imageScale = Integer.parseInt(I);
				if (imageScale > 5)
				{
					imageScale = 1;
				}
			}
			catch(Throwable t)
			{
			}
		}
		
		// Only the presence of Bind matters, not its value.
		if (request.getParameter("Bind") != null)
		{
			bindToAxis = true;
		}

		String legend = request.getParameter("L");
		legend = nURLRewriteHelper.URLDecode(legend);
		if (legend != null)
		{
			Vector v = new Vector();
			
			// Tokenize the legend
        	StringTokenizer tk = new StringTokenizer(legend, ",");
			// For example, L="Bid,Ask" gives the labels Bid and Ask; the tokenizer skips empty
			// tokens.
			while (tk.hasMoreElements()) 
			{
				String key = (String) tk.nextElement();
				v.addElement(key);
			}
			
			myLegendKeys = new String[v.size()];
			for (int i = 0; i < v.size(); i++)
			{
				myLegendKeys[i] = (String) v.elementAt(i);
			}
		}
		
		
		myType = nGraphType.fromString(nURLRewriteHelper.URLDecode(request.getParameter("T")));
		Object[] series = request.getParameterValues("D");
		
		String[] s = null;
		if (series instanceof String[])
		{
			s = (String[]) series;
		}
		
		// The type's timeBased flag decides whether later series lose their first key.
		mySeries = new nDataSeriesGenerator(mySession, s, myType.timeBased());
	}

	public long getPointCount()
	{
		return(mySeries.getPointCount());
	}
	
	public String getLegendKeys(int i)
	{
		// Indexes beyond the supplied labels fall back to the data key, and beyond those to
		// "Unknown Key".
		if (myLegendKeys != null && myLegendKeys.length > i)
		{
			return(myLegendKeys[i]);
		}
		else
		{
			return(getDataDesc(i));
		}		
	}
	
	public boolean bindToAxis()
	{
		return(bindToAxis);
	}
	
	public int getSeriesCount()
	{
		// Counts flattened keys, including the single kept time key for time-based types.
		return (mySeries.getKeys()).length;
	}
	
	public String getSelector()
	{
		String s = myRequest.getParameter("S");
		s = nURLRewriteHelper.URLDecode(s);
		return(s);
	}
	
	public int getPlotImageScale()
	{
		return(imageScale);
	}
	
	public String getTitle()
	{
		// Decoded once from N and cached; a missing title becomes an empty string.
		if (myTitle == null)
		{
			myTitle = nURLRewriteHelper.URLDecode(myRequest.getParameter("N"));
			if (myTitle == null)
			{
				myTitle = "";
			}
		}
		
		return(myTitle);
	}

	public boolean addAxis()
	{
		// Read on every call; any A value, even an empty one, switches the legend on.
		String axis = myRequest.getParameter("A");
		return(axis != null);
	}
	
	public nGraphType getType()
	{
		return(myType);
	}
	
	public nSession getSession()
	{
		return(mySession);
	}
	
	public nDataSeriesGenerator getSeries()
	{
		return(mySeries);
	}
	
    public String getDataDesc(int i)
    {
        String[] keys = mySeries.getKeys();
        if (i < keys.length)
        {
            return keys[i];
        }
        else
        {
        	return("Unknown Key");
        }
    }
    
    public int getWidth()
    {
    	return(myWidth);
    }
    
    public int getHeight()
    {
    	return(myHeight);
    }
}
