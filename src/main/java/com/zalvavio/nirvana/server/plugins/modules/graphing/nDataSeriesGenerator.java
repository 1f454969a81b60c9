/*
 * Loads chart data from messaging channels; each D string names a channel, the event property keys
 * to read, and optionally a filter condition. The constructor loads every series at once. For each
 * channel it subscribes a listener and blocks until the channel reports its end or a timeout
 * passes, collecting one Vector of points per series. Series that yield no points are dropped and
 * their keys cleared, which getKeys relies on when it flattens keys for legends.
 */
package com.zalvavio.nirvana.server.plugins.modules.graphing;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.server.plugins.nURLRewriteHelper;

import java.util.StringTokenizer;

public class nDataSeriesGenerator
{
	private Vector myDataSeries;
	private nSession mySession;
	private String[] mySeries;
	private String[][] myKeys;
	private String[] myFlattenedKeys;
	private boolean isTimeBased;
	private long myPointCount = 0;
	
	public nDataSeriesGenerator(nSession session, String[] series, boolean isTimeBased)
	{
		mySession = session;
		mySeries = series;
		myKeys = new String[series.length][];
		this.isTimeBased = isTimeBased;
		generateSeries();
	}
	
	public String[] getKeys()
	{
		if (myFlattenedKeys != null)
		{
			return(myFlattenedKeys);
		}
		else
		{
			int desc = 0;
			// first we need to work out how big the array is
			int x = 0;
			int y = 0;
			// The first series still holding keys keeps its time key
			int first = 0;
			// Series emptied by generateSeries have zero keys; if every series is empty, first
			// ends equal to myKeys.length and no series counts as first.
			while ((first < myKeys.length) && (myKeys[first].length == 0))
			{
				first++;
			}
			// This counting pass sizes the array; for time-based graphs, every series after first
			// loses key 0. For example, keys [[t,a,b],[t,c]] give the 4 entries [t,a,b,c];
			// otherwise all 5 are kept.
			for (x = 0; x < myKeys.length; x++)
			{
				for (y = 0; y < myKeys[x].length; y++)
				{
					if (isTimeBased && x != first)
					{
						// Check for time based
						if (y != 0)
						{
							desc++;
						}
					}
					else
					{
						desc++;						
					}
				}
			}
			
			// The result is cached, so later calls return the same array.
			myFlattenedKeys = new String[desc];
			int q = 0;
			for (x = 0; x < myKeys.length; x++)
			{
				for (y = 0; y < myKeys[x].length; y++)
				{
					if (isTimeBased && x != first)
					{
						// Drop the first key on the rest of the domains
						if (y != 0)
						{
							myFlattenedKeys[q++] = myKeys[x][y];
						}
					}
					else
					{
						myFlattenedKeys[q++] = myKeys[x][y];						
					}
				}
			}
			
			return(myFlattenedKeys);
		}
	}

	public Vector getSeries()
	{
		return(myDataSeries);
	}
	
	public long getPointCount()
	{
		return(myPointCount);
	}
	
    private void generateSeries()
	{
    	this.myDataSeries = new Vector();
    	
        for (int x = 0; x < mySeries.length; x++)
        {
        	Vector v = getSeries(x);
        	// Null means the channel lookup or load threw; empty means no event carried all the
        	// keys.
        	if (v != null && v.size() != 0)
        	{
        		myPointCount += v.size();
        		myDataSeries.addElement(v);
        	}
        	else
        	{
        		// A series that could not be found or loaded is dropped with its keys
        		myKeys[x] = new String[0];
        	}
        }
	}

    private Vector getSeries(int no)
    {
    	String data = mySeries[no];
    	Vector series = null;
    	data = nURLRewriteHelper.URLDecode(data);
    	// Tokenize the series e.g. Channel name, key list and then conditions
    	StringTokenizer tk = new StringTokenizer(data, ",");
    	String cn = (String) tk.nextElement();
    	String conditions = null;
    	Vector myKeyVec = new Vector();
    	
		while (tk.hasMoreElements()) 
		{
			String key = (String) tk.nextElement(); 
			if (key.indexOf("=") != -1)
			{
				conditions = key;
			}
			else
			{
				myKeyVec.addElement(key);
			}
		}
		
		// store the keys this channel is selecting and load the data for the graph
		myKeys[no] = new String[myKeyVec.size()];
		for (int h = 0; h < myKeyVec.size(); h++)
		{
			String k = (String) myKeyVec.elementAt(h);
			myKeys[no][h] = k;
		}
		
		try
		{
			nChannelAttributes attr = new nChannelAttributes();
	        attr.setName(cn);
			nChannel myChannel = mySession.findChannel(attr);
			// Keys are stored before loading so the listener reads exactly these properties.
			series = loadData(myChannel, conditions, myKeys[no]);
		}
		catch(Throwable  t)
		{
			t.printStackTrace();
		}
		
        return(series);
    }
    
    private Vector loadData(nChannel chan, String cond, String[] keys)
    {
    	Vector series = new Vector();
    	try
		{
    		nSeriesLoader handler = new nSeriesLoader(this, keys, series);
    		
    		// The subscription is made while holding this object's lock. A notify from the
    		// listener on another thread therefore cannot run until wait releases the lock.
    		synchronized(this)
    		{
    			if (cond == null)
    			{
    				chan.addSubscriber(handler, (long)0);
    			}
    			else
    			{
    				chan.addSubscriber(handler, cond, (long)0);
    			}
				// Waits at most 60000 ms (60 s); after a timeout, the points collected so far are
				// still returned.
				this.wait(60000);
    		}

    		// Unsubscribes whether the wait ended by notify or by timeout.
    		chan.removeSubscriber(handler);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return(series);
    }
    
    private nDataPoint processEvent(nConsumeEvent evt, String[] keys)
    {
        // Check for event properties
        nDataPoint point = null;

        // Events without properties yield null and are skipped by the loader.
        if (evt.getProperties() != null)
        {
 
            nEventProperties props = evt.getProperties();
            point = new nDataPoint();
            point.myData = new Object[keys.length];
            boolean ok = true;

            // Check the data is valid
            for (int x = 0; x < keys.length; x++)
            {
                // After the first missing or null value, the remaining keys are not read and the
                // whole point is discarded.
                if (ok)
                {
                    if (props.containsKey(keys[x]))
                    {
                        point.myData[x] = props.get(keys[x]);
                        if (point.myData[x] == null)
                        {
                            ok = false;
                        }
                    }
                    else
                    {
                        ok = false;
                    }
                }
            }

            if (!ok)
            {
                point = null;
            }
        }

        return (point);
    }

    /**
     * Turns each event into a point and appends it to the shared series Vector. On the
     * end-of-channel event it wakes the loader waiting in loadData.
     */
    public class nSeriesLoader implements nEventListener
    {
    	private Object myWaiting;
    	private String[] dataKeys;
    	private Vector mySeries;
    	
    	public nSeriesLoader(Object toNot, String[] keys, Vector series)
    	{
    		myWaiting = toNot;
    		dataKeys = keys;
    		mySeries = series;
    	}
    	
		public void go(nConsumeEvent evt)
		{
			try
			{
                nDataPoint point = processEvent(evt, dataKeys);
                if (point != null)
                {
                	mySeries.addElement(point);
                }
			}
			catch (Exception e)
			{
			}
			
			// Exceptions from processEvent are swallowed above, so this end-of-channel check still
			// runs for every event.
			if (evt.isEndOfChannel())
			{
				synchronized (myWaiting)
				{
					myWaiting.notify();
				}
			}
		}
    }
}
