/*
 * Feeds a table of the busiest connections on a realm. The constructor walks up to the realm node
 * and registers for connection and change callbacks, add and del maintain the full raw list, and
 * update rebuilds the shown rows as the top 20 by the current sort column. Sort changes arrive as
 * action events whose ID is the column constant. Rebuilds triggered by callbacks post
 * fireTableDataChanged to the event dispatch thread, and rebuilding, reading cells and adding to
 * the raw list all lock the model.
 */
package com.zalvavio.nirvana.nAdminTool.gui.tablemodels;

import com.zalvavio.nirvana.nAdminAPI.nConnectionDetails;
import com.zalvavio.nirvana.nAdminAPI.nConnectionListener;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminTool.gui.AdminPanels.nBaseAdminPanel;
import com.zalvavio.nirvana.nAdminTool.gui.utils.SwingUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import javax.swing.table.AbstractTableModel;

public class nConnectionUsageTableModel extends AbstractTableModel implements nConnectionListener, ActionListener, Observer
{
	private final String [] myHeaders = new String [] { "ID","Queued","Events In","Bytes In","Events Out","Bytes Out","Latency" };
	/**
	 * Rows start ordered by bytes received.
	 */
	private int mySortMode = sBReceived;
	/**
	 * Shown rows: at most 20, highest value of the sort column first, rebuilt from myRawData.
	 */
	private final ArrayList<nData> myData = new ArrayList<nData>();
	/**
	 * Every connection reported through add, whatever its rank.
	 */
	private final ArrayList<nData> myRawData = new ArrayList<nData>();

	/**
	 * Mode values 1 to 6 equal the column indices they sort by; sStart and sEnd are the exclusive
	 * bounds checked by setSortMode.
	 */
	private static final int sStart=0;
	private static final int sQueue=1;
	private static final int sReceived=2;
	private static final int sBReceived=3;
	private static final int sSent=4;
	private static final int sBSent=5;
	private static final int sLatency=6;
	private static final int sEnd=7;
	
	
	/**
	 * update returns early while this panel is hidden, so the shown rows keep their old content
	 * until a rebuild happens while it is visible.
	 */
	private final nBaseAdminPanel myPanel;

	public nConnectionUsageTableModel(nContainer conn, nBaseAdminPanel aPanel)
	{
		super();
		nRealmNode realm = getRealmNode(conn);
		myPanel = aPanel;

		// A failed registration is printed and construction continues, leaving the model without
		// updates from the realm.
		try
		{
			realm.addConnectionListener(this);
			realm.addObserver(this);
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the top 20 rows when the realm node changes.
	 */
	public void update(Observable arg0, Object arg1)
	{
	    update();
	    SwingUtils.runOnEventDispatchThread(new Runnable()
	    {
            public void run()
            {
                fireTableDataChanged();
            }});
	}

	/**
	 * Follows parent links until a realm node is reached.
	 */
	private nRealmNode getRealmNode(nNode aNode)
	{
		if ( aNode instanceof nRealmNode )
		{
			return (nRealmNode) aNode;
		}
		return getRealmNode(aNode.getParent());
	}

	public void add(nConnectionDetails Conn)
	{
		nData myData = new nData(Conn);
		synchronized (this)
		{
			this.myRawData.add(myData);
		}
		update();
		SwingUtils.runOnEventDispatchThread(new Runnable()
        {
            public void run()
            {
                fireTableDataChanged();
            }});		
	}

	/**
	 * Matches by id ignoring case, and rebuilds and notifies after each removal.
	 */
	public void del(nConnectionDetails Conn)
	{
		for ( int i = 0 ; i < this.myRawData.size() ; i++ )
		{
			nData data = this.myRawData.get(i);
			if ( data.myConnection.getId().equalsIgnoreCase(Conn.getId()) )
			{
				synchronized (this)
				{
					this.myRawData.remove(i);
				}
				update();
				SwingUtils.runOnEventDispatchThread(new Runnable()
		        {
		            public void run()
		            {
		                fireTableDataChanged();
		            }});
			}
		}
	}

	public int getColumnCount()
	{
		return this.myHeaders.length;
	}

	public int getRowCount()
	{
		return this.myData.size();
	}

	public void actionPerformed(ActionEvent aEvt)
	{
		setSortMode(aEvt.getID());
	}

	/**
	 * Accepts only 1 to 6, so an event ID outside that range leaves the mode unchanged; unlike the
	 * callbacks, it fires the change directly.
	 */
	void setSortMode(int aMode)
	{
		if ( aMode > sStart && aMode < sEnd )
		{
			this.mySortMode = aMode;
			update();
			fireTableDataChanged();
		}
	}

	public int getSortMode()
	{
		return this.mySortMode;
	}

	/**
	 * Returns null for a row index past the current rows.
	 */
	public synchronized Object getValueAt(int rowIndex, int columnIndex)
	{
		if ( rowIndex >= this.myData.size() )
		{
			return null;
		}
		nData myData = this.myData.get(rowIndex);
		String name;

		switch (columnIndex)
		{
			case 0:
				// Shows the text before the first @ of the first subject, then @ and the
				// connection id: subject "user@host" with id "17" gives "user@17", and a subject
				// without @ is used whole.
				String subject = myData.myConnection.getSubject()[0];
				int at = subject.indexOf("@");
				name = at >= 0 ? subject.substring(0,at) : subject;
				name = name + "@" + myData.myConnection.getId();
				return name;
				
			case 1:
				return myData.myConnection.getQueueSize();
			case 2:
				return myData.myConnection.getEventsReceived();
			case 3:
				return myData.myConnection.getReceivedByteCount();
			case 4:
				return myData.myConnection.getEventsTransmitted();
			case 5:
				return myData.myConnection.getTransmittedByteCount();
			case 6:
				return myData.myConnection.getLatency();
		}
		return null;
	}

	/**
	 * Numeric columns report number classes so the table handles them as numbers rather than text.
	 */
	public Class getColumnClass(int columnIndex)
	{
		switch (columnIndex)
		{
			case 0:
				return String.class;
			case 1:
				return Integer.class;
			case 2:
				return Long.class;
			case 3:
				return Long.class;
			case 4:
				return Long.class;
			case 5:
				return Long.class;
			case 6:
				return Integer.class;
		}
		return String.class;
	}

	public String getColumnName(int column)
	{
		return this.myHeaders[column];
	}

	/**
	 * Insertion sort into myData: the first connection goes in directly, each later one is placed
	 * by the helper for the current mode, and the list is cut back to 20 after every step. For
	 * events received 5, 9, 7 this yields [5], then [9,5], then [9,7,5].
	 */
	synchronized void update()
	{
		if ( !this.myPanel.isVisible() )
		{
			return;
		}
		
		this.myData.clear();
		
		for(nData temp : this.myRawData)
		{
		    if (this.myData.size() == 0 )
	        {
	            this.myData.add(temp);
	        }
	        else if ( this.mySortMode == sQueue )
	        {
	            testQueue(temp);
	        }
	        else if ( this.mySortMode == sReceived )
	        {
	            testReceived(temp);
	        }
	        else if ( this.mySortMode == sBReceived )
	        {
	            testBReceived(temp);
	        }
	        else if ( this.mySortMode == sSent )
	        {
	            testSent(temp);
	        }
	        else if ( this.mySortMode == sBSent )
	        {
	            testBSent(temp);
	        }
	        else if ( this.mySortMode == sLatency )
	        {
	            testConnection(temp);
	        }
	        while ( this.myData.size() > 20 )
            {
                this.myData.remove(this.myData.size()-1);
            }
		}
	}
	
	/**
	 * Inserts before the first row with a smaller count, so equal counts keep arrival order; a
	 * value smaller than all rows is appended only while fewer than 20 rows exist.
	 */
	private void testReceived(final nData temp)
	{
	    for ( int row = 0 ; row < this.myData.size(); row++ )
        {
            if ( this.myData.get(row).myConnection.getEventsReceived() < temp.myConnection.getEventsReceived() )
            {
                this.myData.add(row,temp);
                return;
            }
        }
        if ( this.myData.size() < 20 ) 
        {
            this.myData.add(temp);
        }
    }
	
	/**
	 * Same insertion rule as testReceived, keyed by events transmitted.
	 */
	private void testSent(final nData temp)
    {
        for ( int row = 0 ; row < this.myData.size(); row++ )
        {
            if ( this.myData.get(row).myConnection.getEventsTransmitted() < temp.myConnection.getEventsTransmitted() )
            {
                this.myData.add(row,temp);
                return;
            }
        }
        if ( this.myData.size() < 20 ) 
        {
            this.myData.add(temp);
        }
    }
	
	/**
	 * Same insertion rule, keyed by bytes received.
	 */
	private void testBReceived(final nData temp)
    {
        for ( int row = 0 ; row < this.myData.size(); row++ )
        {
            if ( this.myData.get(row).myConnection.getReceivedByteCount() < temp.myConnection.getReceivedByteCount() )
            {
                this.myData.add(row,temp);
                return;
            }
        }
        if ( this.myData.size() < 20 ) 
        {
            this.myData.add(temp);
        }
    }

	/**
	 * Same insertion rule, keyed by bytes transmitted.
	 */
	private void testBSent(final nData temp)
    {
        for ( int row = 0 ; row < this.myData.size(); row++ )
        {
            if ( this.myData.get(row).myConnection.getTransmittedByteCount() < temp.myConnection.getTransmittedByteCount() )
            {
                this.myData.add(row,temp);
                return;
            }
        }
        if ( this.myData.size() < 20 ) 
        {
            this.myData.add(temp);
        }
    }
	
	/**
	 * Same insertion rule, keyed by latency, so the highest latency comes first.
	 */
	private void testConnection(final nData temp)
    {
        for ( int row = 0 ; row < this.myData.size(); row++ )
        {
            if ( this.myData.get(row).myConnection.getLatency() < temp.myConnection.getLatency() )
            {
                this.myData.add(row,temp);
                return;
            }
        }
        if ( this.myData.size() < 20 ) 
        {
            this.myData.add(temp);
        }
    }
	
	/**
	 * Same insertion rule, keyed by queue size.
	 */
	private void testQueue(final nData temp)
    {
        for ( int row = 0 ; row < this.myData.size(); row++ )
        {
            if ( this.myData.get(row).myConnection.getQueueSize() < temp.myConnection.getQueueSize() )
            {
                this.myData.add(row,temp);
                return;
            }
        }
        if ( this.myData.size() < 20 ) 
        {
            this.myData.add(temp);
        }
    }


	/**
	 * Holder for one connection's details; the counters used for sorting and display are read
	 * through it each time.
	 */
	private static class nData
	{
		final nConnectionDetails myConnection;

		public nData(nConnectionDetails aCD)
		{
			super();
			this.myConnection = aCD;
		}
	}
}
