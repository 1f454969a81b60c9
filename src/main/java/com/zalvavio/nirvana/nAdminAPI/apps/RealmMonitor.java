/*
 * Monitors one or more messaging realms and appends comma-separated samples to one text file per
 * monitor and realm. The constructor reads the realm URLs from the arguments and builds monitors
 * of five kinds for each realm, and for every member when the realm is clustered. It then applies
 * settings from a sectioned config file through reflective setter calls and starts the monitors.
 * The realm, thread-pool, connection and channel monitors poll on their own threads, while the log
 * monitor reacts to log callbacks. Output columns are chosen by name: printDetails resolves each
 * configured method name by reflection against the monitor, the observed object and this outer
 * instance. A lock-file watcher ends the JVM when its file is deleted.
 */
package com.zalvavio.nirvana.nAdminAPI.apps;

import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nConnectionDetails;
import com.zalvavio.nirvana.nAdminAPI.nConnectionListener;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nLogListener;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;
import com.zalvavio.nirvana.nAdminAPI.nThreadPool;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The monitor types are inner classes, so they share this instance's workingdir, date formats,
 * realm-node cache and printDetails.
 */
public class RealmMonitor
{
	
	/**
	 * Written out as config.txt by checkConfig when no config file exists. Its layout follows the
	 * format getConfigDetails parses: settings before the first "monitor =" line go to this class,
	 * and later settings go to the section named by the most recent "monitor =" line.
	 */
	String sampleConfig = "#  SAMPLE CONFIG FILE \n"
				+ "\n"
				+ "\n"
				+ "#If no workingdir set then will default to current dir\n"
				+ "\n"
				+ "#workingdir=/Users/XXX/Desktop/\n"
				+"runRealmMonitor=true \n"
				+"runConnectionMonitor=true \n"
				+"runThreadMonitor= true \n"
				+"runLogMonitor= true \n"
				+"runChannelMonitor= true\n"
			+ "\n"
			+ "#--------------------\n"
			+ "monitor=connectionmonitor \n"
			+ "headings=Date,Time,Name,Last received,Queue Size,Events Received,Events Transmitted\n"
			+ "methods=getDate,getTime,getRealmName,getTimeOfLastReceive,getQueueSize,getEventsReceived,getEventsTransmitted\n"
			+ "#outputfile=/Users/XXX/Desktop/ConnectionMonitor.txt \n"
			+ "refreshrate=5000\n"
			+ "#maxTimeOfLastTransmitt=5000 #default = keepAliveTime * 1.5\n"
			+"maxQueuedEvents=0\n"
			+ "\n"
			+ "#-------------------- \n"
			+ "monitor = threadmonitor  \n"

			+ "headings = Time,Realm Name,Name,Queued,Idle,Allocated,Tasks Executed \n"
			+ "methods = getTime, getRealmName,getName,getQueue,getIdle,getSize,getTotal\n"
			+ "maxQueueSize=0;\n"
			+ "minIdle=0\n"
			+"\n"
			+ "#---------------------\n"
			+"monitor = logmonitor\n"
			+"keywords = exception,stalled,attack,Exceeded\n"
			+"\n"
			+"#---------------------\n"
			+"monitor = realmmonitor \n"
			+"refreshrate=5000\n"
			+"headings=Time,Name,Channels,Queues,Current Connections,Total Connections,Free Memory,Total Memory,Used Memory,Threads \n"
			+"methods=getTime, getRealmName,getNoOfChannels,getNoOfQueues,getCurrentConnections,getTotalConnections,getFreeMemory,getTotalMemory,getUsedMemory,getNoOfThreads \n"
			+"methodsError=getTime, getRealmName,print0, print0, print0, print0, print0, print0, print0, print0\n"
			+"#methodsError lists the methods to call if there is an error.  print0 will simply output 0 so there are clear errors in any graphs\n"
			+"\n"
			+"\n"
			+"#---------------------\n"
			+"monitor = channelmonitor \n"
			+"#debug=true\n"
			+"refreshrate=10000\n"
			+"headings=Time,Name,Type, Published, Consumed, Connections, Used Space, pub rate\n"
			+"methods = getTime,getName,getType, getTotalPublished,getTotalConsumed, getTotalNoOfConnections, getUsedSpace, getPublishRate\n"
			+"\n"
			+"#int\n"
			+"minPercentFreeInStore = 0;\n"
			+"minFanoutTime         = 0;\n"
			+"minUsedSpace          = 0;\n"
			+"#long\n"
			+"minCurrentEvents      = 0;\n"
			+"#float\n"
			+"minConsumedRate       = 0.0;\n"
			+"minPubRate            = .0; \n"
			+"minCacheHitRatio      = 0;\n"
			+"minConnectionRate     = 0;\n"
			+"minCurrentCons        = 0;\n"

			+"\n"
			+"#maxFanoutTime         =           #Integer.MAX_VALUE; <default value if left commented\n"
			+"#maxUsedSpace          =           #0;\n"
			+"#maxConsumedRate       =           #0;\n"
			+"#maxCurrentEvents      =           #Long.MAX_VALUE;\n"
			+"#maxPubRate            =           #Float.MAX_VALUE;\n"
			+"#maxCacheHitRatio      =           #Float.MAX_VALUE;\n"
			+"#maxConnectionRate     =           #Float.MAX_VALUE;\n"
			+"#maxCurrentCons        =           #Float.MAX_VALUE;\n"
			+"#maxPercentFreeInStore =           #Integer.MAX_VALUE;\n"; 


	/**
	 * Config file path. It is set by the second argument, and checkConfig fills in a default when
	 * it is still empty.
	 */
	private String configloc = "";
	/**
	 * Realm URLs to monitor. This default is replaced whenever one or two arguments are given.
	 */
	private String[] rnames  = new String[] {"nsp://localhost:9000"};
	
	/**
	 * These flags decide whether setupMonitorThreads builds a list and whether startMonitorThreads
	 * and setValue touch it. The lists are built before the config is read, so only the later
	 * steps see values set in the config.
	 */
	private boolean runRealmMonitor      = true;
	private boolean runChannelMonitor    = true;
	private boolean runConnectionMonitor = true;
	private boolean runThreadMonitor     = true;
	private boolean runLogMonitor        = true;
	
	/**
	 * One list per monitor kind, filled by setupMonitorThreads, configured by setValue and started
	 * by startMonitorThreads.
	 */
	private List<RealmMonitor_t      > realm_m   = new ArrayList<RealmMonitor_t      >(); 
	private List<ChannelMonitor_t    > chan_m    = new ArrayList<ChannelMonitor_t    >(); 
	private List<ConnectionMonitor_t > con_m     = new ArrayList<ConnectionMonitor_t >(); 
	private List<ThreadMonitor_t     > thread_m  = new ArrayList<ThreadMonitor_t     >(); 
	private List<LogMonitor_t        > log_m     = new ArrayList<LogMonitor_t        >(); 
	
	//use reflection to set each corresponding variable
	public void setRnames(Object o) {rnames = getStringArray((String) o);System.out.println("Setting rnames = " + o);}	
	/**
	 * Each setter takes an Object because setValue looks up setters reflectively as
	 * set<Name>(Object) and passes the raw string value. Boolean.valueOf yields true only for
	 * "true" in any case, so any other text turns the monitor off.
	 */
	public void setRunRealmMonitor(Object o) {runRealmMonitor = Boolean.valueOf((String) o);System.out.println("runRealmMonitor = " + runRealmMonitor);}	
	public void setRunThreadMonitor(Object o) {runThreadMonitor = Boolean.valueOf((String) o);System.out.println("runThreadMonitor = " + runThreadMonitor);}	
	public void setRunLogMonitor(Object o) {runLogMonitor = Boolean.valueOf((String) o);System.out.println("runLogMonitor = " + runLogMonitor);}	
	public void setRunChannelMonitor(Object o) {runChannelMonitor = Boolean.valueOf((String) o);System.out.println("runChannelMonitor = " + runChannelMonitor);}	
	public void setRunConnectionMonitor(Object o) {runConnectionMonitor = Boolean.valueOf((String) o);System.out.println("runConnectionMonitor = " + runConnectionMonitor);}	
	
	String TIME_FORMAT_NOW = "HH:mm:ss";
    String DATE_FORMAT_NOW = "dd.MM.yyyy";
	/**
	 * SimpleDateFormat is not thread-safe. Monitor threads reach timeformat only through the
	 * synchronized printDetails, via tryInvoke and getTime.
	 */
	SimpleDateFormat timeformat = new SimpleDateFormat(TIME_FORMAT_NOW);
	SimpleDateFormat dateformat = new SimpleDateFormat(DATE_FORMAT_NOW);
	
	/**
	 * Directory prefix for default output file names. It is read by each monitor's init, so a
	 * workingdir setting in the config's top section takes effect because init runs after the
	 * config is read.
	 */
	String workingdir = "";
	public void setWorkingdir(Object o){workingdir = (String) o; System.out.println("workingdir = " + workingdir);}
	
	/**
	 * Reached reflectively when a monitor's methods list contains getTime or getDate, and
	 * printDetails falls through to this outer instance.
	 */
	public String getTime()	{Calendar cal = Calendar.getInstance();return timeformat.format(cal.getTime());}
	public String getDate()	{Calendar cal = Calendar.getInstance();return dateformat.format(cal.getTime());}
	
	/**
	 * Splits a comma list and trims each entry. For example, "a, b" gives {"a","b"}. A value
	 * without a comma comes back as a one-element array, untrimmed.
	 */
	public static String[] getStringArray(String s)
	{
		if (s.contains(","))
		{
			String[] temp = s.split(",");
			for (int i = 0; i < temp.length;i++)
			{
				temp[i] = temp[i].trim();
			}
			return temp;
		}
		return new String[]{s};
	}
	
	public static void main(String[] args)
	{
		new RealmMonitor(args);
	}
	
	/**
	 * The order matters. Realm nodes must exist before the config is read, because setValue
	 * applies settings to the monitors already in the lists, and settings must be applied before
	 * init reads refreshRate, outputFile and headings.
	 */
	public RealmMonitor(String[] args)
	{
		// Default output directory. A workingdir line in the config replaces it before any monitor
		// builds its output file name.
		workingdir = System.getProperty("user.dir")+"/RealmMonitorOut/";
		
		processArgs(args);
		
		//create a task for each node to take care of
		setupMonitorThreads();
		
		//sort out config file
		checkConfig();
		// A config syntax error stops parsing at that line. Settings applied before the error
		// stay, and startup continues with them.
		try{getConfigDetails();}catch(Exception e){e.printStackTrace();}

		//shutdown handler
		new ExitHandler();

		//kick off monitoring
		startMonitorThreads();
	}
	
	/**
	 * Uses the URL of the node's first interface. This gives each cluster member its own realm
	 * name in place of the URL the user supplied.
	 */
	public String getRname(nRealmNode node)
	{
		return node.getInterfaceManager().getInterfaces().get(0).getInterface().getURL();
	}
	
	/**
	 * Each block follows the same pattern. A plain realm adds one monitor, and a clustered realm
	 * adds one per cluster member. A member that throws, for example one with no interface for
	 * getRname, is skipped with a message, and the loop moves on to the next member.
	 */
	private void setupMonitorThreads()
	{
		/* for each realm passed in we add a monitor_t to every runMonitor list.*/
		if (runRealmMonitor)
		{
			for (String s : rnames)
			{
				// getRealmNode caches by URL, so all five monitor kinds for the same realm share
				// one nRealmNode connection.
				nRealmNode node = getRealmNode(s);
				if (node.isClustered())
				{
					Enumeration e = node.getCluster().getNodes();
					while (e.hasMoreElements()){try{nRealmNode n = (nRealmNode)e.nextElement();realm_m.add(new RealmMonitor_t(getRname(n)).withRnode(n));}catch(Exception e1){System.out.println("Error trying to get all nodes in cluster: attempting to continue");}}
				}
				else{realm_m.add(new RealmMonitor_t(s).withRnode(node));}
			}
		}
		if (runChannelMonitor)
		{
			for (String s : rnames)
			{
				nRealmNode node = getRealmNode(s);
				if (node.isClustered())
				{
					Enumeration e = node.getCluster().getNodes();
					while (e.hasMoreElements()){try{nRealmNode n = (nRealmNode)e.nextElement();chan_m.add(new ChannelMonitor_t(getRname(n)).withRnode(n));}catch(Exception e1){System.out.println("Error trying to get all nodes in cluster: attempting to continue");}}
				}
				else{chan_m.add(new ChannelMonitor_t(s).withRnode(node));}
			}
		}
		if (runLogMonitor)
		{
			for (String s : rnames)
			{
				nRealmNode node = getRealmNode(s);
				if (node.isClustered())
				{
					Enumeration e = node.getCluster().getNodes();
					while (e.hasMoreElements()){try{nRealmNode n = (nRealmNode)e.nextElement();log_m.add(new LogMonitor_t(getRname(n)).withRnode(n));}catch(Exception e1){System.out.println("Error trying to get all nodes in cluster: attempting to continue");}}
				}
				else{log_m.add(new LogMonitor_t(s).withRnode(node));}
			}
		}
		if (runConnectionMonitor)
		{
			for (String s : rnames)
			{
				nRealmNode node = getRealmNode(s);
				if (node.isClustered())
				{
					Enumeration e = node.getCluster().getNodes();
					while (e.hasMoreElements()){try{nRealmNode n = (nRealmNode)e.nextElement();con_m.add(new ConnectionMonitor_t(getRname(n)).withRnode(n));}catch(Exception e1){System.out.println("Error trying to get all nodes in cluster: attempting to continue");}}
				}
				else{con_m.add(new ConnectionMonitor_t(s).withRnode(node));}
			}
		}
		if (runThreadMonitor)
		{
			for (String s : rnames)
			{
				nRealmNode node = getRealmNode(s);
				if (node.isClustered())
				{
					Enumeration e = node.getCluster().getNodes();
					while (e.hasMoreElements()){try{nRealmNode n = (nRealmNode)e.nextElement();thread_m.add(new ThreadMonitor_t(getRname(n)).withRnode(n));}catch(Exception e1){System.out.println("Error trying to get all nodes in cluster: attempting to continue");}}
				}
				else{thread_m.add(new ThreadMonitor_t(s).withRnode(node));}
			}
		}
	}

	/**
	 * Each init opens the output file and writes headings. Except for the log monitor, init also
	 * starts the polling thread. The log monitor only registers as a log listener.
	 */
	private void startMonitorThreads()
	{
		if (runRealmMonitor){for (RealmMonitor_t t : realm_m){t.init();}}
		if (runChannelMonitor){for (ChannelMonitor_t t : chan_m){t.init();}}
		if (runLogMonitor){for(LogMonitor_t t : log_m){t.init();}}
		if (runConnectionMonitor){for (ConnectionMonitor_t t : con_m){t.init();}}
		if (runThreadMonitor){for (ThreadMonitor_t t  : thread_m){t.init();}}
	}

/**
* 
* ThreadMonitor_t
* each instance of this thread will monitor an instance of a ThreadPool
* config vars:
* 	refreshrate        = length of the interval at which a check is made - in ms
* 	maxQueueSize       = maximum nunber of events in queue
* 	minIdle            = minimum number of idle threads
* 	outputfile         = string if absent will be created
*   debug              = boolean
*   headings           = String[]: the headings of the output file for this monitor
*   methods            = String[]: the methods that are to be called in order to produce the
*   						results that appear in the column read respectively
*/
public class ThreadMonitor_t extends MonitorThread
{
	/**
	 * Set by withRnode during setup. init looks the node up only when it is still null.
	 */
	nRealmNode rNode;
	/**
	 * Thresholds compared in checkThreadPool. With both at 0, any queued task or a pool with no
	 * idle threads produces a line.
	 */
	long maxQueueSize = 0;
	long minIdle      = 0;
	
	/**
	 * Output is appended because FileWriter opens in append mode, so every run adds a fresh
	 * headings line to an existing file. A refresh rate of 0, meaning none was configured, becomes
	 * 5000 ms.
	 */
	void init()
	{
		if (rNode == null){rNode = getRealmNode(rname);}
		name = rNode.getName();
		if (outputFile.equals("")){outputFile=workingdir+"ThreadMonitor_"+name+".txt";}
		if (refreshRate==0){refreshRate = 5000;}
		try
		{
			FileWriter fstream = new FileWriter(outputFile,true);
			out = new BufferedWriter(fstream);
			printHeadings();
		}
		catch(Exception e){e.printStackTrace();}
		start();
	}
	
	private ThreadMonitor_t(String rname)
	{
		super();
		this.rname = rname;
		// headings and methods share one array until the config replaces either one. Column labels
		// and the values printed therefore line up only while both lists keep the same order.
		headings = methods = new String[]{"getTime", "getQueue","getIdle",  "getName", "getTotal"};
	}
	
	public ThreadMonitor_t withRnode(nRealmNode n){rNode = n;return this;}
		
	/**
	 * Every pool reported by the node is checked on each pass. A line is written only for pools
	 * that cross a threshold, or for every pool when debug is on. Interrupts are ignored, so the
	 * loop never ends.
	 */
	public void run()
	{
		while(true)
		{
			for (Object o : rNode.getThreadPoolDetails())
			{if (checkThreadPool((nThreadPool)o)){write(printDetails(o,this));}}
			try{Thread.sleep(refreshRate);}
			catch (InterruptedException e){;}
		}
	}
	
	/**
	*  return true if thread status violates any of the config var
	*/
	private boolean checkThreadPool(nThreadPool tp)
	{
		// queue is compared strictly, while idle includes equality. For example, with minIdle = 0,
		// a pool showing 0 idle threads is reported.
		return debug ||(tp.getQueue() > maxQueueSize || tp.getIdle()<=minIdle);
	}
		
	/**
	 * Only the debug flag set earlier in the same section controls whether this prints, so debug
	 * has to appear first to log the later settings.
	 */
	public void setMaxQueueSize(Object o) {maxQueueSize = Long.parseLong((String) o);if (debug)System.out.println("setting maxQueueSize = " + maxQueueSize);}
	public void setMinIdle(Object o){minIdle = Long.parseLong((String) o);if (debug)System.out.println("setting minIdle = " + minIdle);}
}




/**
* 
* Monitors the log messages for given keywords.  When a keyword appears in a line of the log 
* the entire line is output to the outputfile.
* 
* config vars:
* 	keywords = comma separated list of strings that will trigger a warning in the log file
* 	outputfile = 
* 	debug
* 	headings 
*/
public class LogMonitor_t extends MonitorThread implements nLogListener
{
	nRealmNode rNode;
	String[] keywords;

	/**
	 * No thread is started here. Lines are written from the realm node's log callbacks in report,
	 * so this init only opens the file and registers the listener.
	 */
	void init()
	{
		if (rNode == null){rNode = getRealmNode(rname);}
		name = rNode.getName();
		if (outputFile.equals("")){outputFile=workingdir+"LogMonitor_"+name+".txt";}
		try
		{		
			FileWriter fstream = new FileWriter(outputFile,true);
			out = new BufferedWriter(fstream);
			printHeadings();
			// The listener is registered after the writer is opened, so report never runs before
			// out exists.
			rNode.addLogListener(this);
		}
		catch(Exception e){e.printStackTrace();}
	}

	/**
	 * The single default heading stays in place unless the config sets headings for the logmonitor
	 * section.
	 */
	private LogMonitor_t(String rname){
		super();
		this.rname = rname;
		headings = new String[]{"Log Listener"};
	} 

	public LogMonitor_t withRnode(nRealmNode n){rNode=n;return this;}
	
	public void setKeywords(Object o){	keywords = getStringArray((String)o);if (debug)System.out.println("Setting keywords = " + o);}
	
	private boolean checkForProblems(String str)
	{
		// With no keywords configured, every log line matches and is written. Matching is a
		// case-sensitive substring test, so "exception" does not match "Exception".
		if (keywords == null){return true;}
		for (String s : keywords)
		{if (str.contains(s)){return true;}}
		return false;
	}

	/**
	 * Called for each log line. A matching line is written as is, with a newline added.
	 */
	public void report(String str)
	{
		if (checkForProblems(str))
		{write(str+"\n");}
	}
}


/**
 * Tracks live connections through the nConnectionListener add and del callbacks. On each pass it
 * writes a line for every connection whose queue or idle time crosses a limit.
 */
public class ConnectionMonitor_t extends MonitorThread implements nConnectionListener
{
	nRealmNode rNode;
	
	/**
	 * Keyed by connection id. The listener callbacks and run all lock on this table, so iteration
	 * never runs while add or del changes it.
	 */
	final Hashtable<String, nConnectionDetails> cons = new Hashtable<String, nConnectionDetails>();
	int  maxQueuedEvents  = 0;
	long keepAliveTime    = 60000;
	/**
	 * The value -1 marks the limit as not configured, and init then derives it from the realm's
	 * KeepAlive.
	 */
	Double maxTimeOfLastTransmitt = -1.;
	
	void init()
	{		
		if (rNode == null){rNode = getRealmNode(rname);}
		name = rNode.getName();
		// The KeepAlive value is taken from the "Connection Config" group, then from
		// "FanoutValues", and finally falls back to 60000. For example, a KeepAlive of 60000 gives
		// a limit of 90000 ms since the last transmit.
		if (maxTimeOfLastTransmitt ==-1)
		{
			try
			{
				keepAliveTime = Long.parseLong(rNode.getConfigGroup("Connection Config").find("KeepAlive").getValue());
			}catch(Exception e)
			{
				try
				{
					keepAliveTime = Long.parseLong(rNode.getConfigGroup("FanoutValues").find("KeepAlive").getValue());
				}catch(Exception e1){System.out.println("could not get keep alive value");
				keepAliveTime = 60000;}
			}
			maxTimeOfLastTransmitt = keepAliveTime*1.5;
		}
		if (refreshRate==0){refreshRate = 5000;}
		
		//if there is no outputfile specified, then create one
		if (outputFile.equals("")){outputFile=workingdir+"ConnectionMonitor_"+name+".txt";}
		try
		{
			// The listener is registered before the file is opened. Early callbacks only add to
			// the table, and run, which writes, starts later.
			rNode.addConnectionListener(this);
			FileWriter fstream = new FileWriter(outputFile,true);
			out = new BufferedWriter(fstream);
			printHeadings();
		}
		catch(Exception e){e.printStackTrace();}
		start();
	}
	
	private ConnectionMonitor_t(String name)
	{
		super();
		this.name = name;
		headings = methods = new String[]{"getTime", "getTimeOfLastReceive", "getQueueSize","getEventsReceived","getEventsTransmitted"};
	}
	
	public ConnectionMonitor_t withRnode(nRealmNode n){rNode = n;return this;}

	/**
	 * The table lock is held while printDetails runs for each flagged connection. A slow write
	 * therefore also delays the add and del callbacks.
	 */
	public void run(){
		while(true){
			synchronized(cons)
			{for (nConnectionDetails conn : cons.values()){if (checkForProblems(conn))write(printDetails(conn,this));}}
			try{Thread.sleep(refreshRate);}
			catch (InterruptedException e){;}
		}
	}

	//when a new connection is created, a new entry is created in the table for that con
	public void add(nConnectionDetails con)
	{
		synchronized(cons){	cons.put(con.getId(), con);	}
	}

	//when a connection is dropped it is removed from the table
	public void del(nConnectionDetails con)
	{
		synchronized(cons){	cons.remove(con.getId());}
	}

	//if the con violates any of the config var return true
	//maxQueuedEvents = 0 means if any events queued then output to outputfile
	private boolean checkForProblems(nConnectionDetails con)
	{
		// Flags a connection when more events are queued than allowed, or when it has not
		// transmitted for longer than the limit. For example, with a limit of 90000, a connection
		// last transmitting 100 s ago is written out.
		return con.getQueueSize() > maxQueuedEvents || System.currentTimeMillis()-con.getTimeOfLastTransmitt()>maxTimeOfLastTransmitt ||debug;
	}
	public void setMaxQueuedEvents(Object o){maxQueuedEvents = Integer.parseInt((String) o);if (debug)System.out.println("setting maxQueuedEvents = " + maxQueuedEvents);}
	public void setMaxTimeOfLastTransmitt(Object o){maxTimeOfLastTransmitt = Double.valueOf((String) o);if (debug)System.out.println("setting maxTimeOfLastTransmitt = " + maxTimeOfLastTransmitt);}
}

/**
 * Walks the realm's namespace on each pass and writes one line per channel or queue whose
 * statistics fall outside the configured min/max window. Its headings and methods come only from
 * the config's channelmonitor section, because the constructor sets neither.
 */
public class ChannelMonitor_t extends MonitorThread
{
	nRealmNode rNode;

public void init()
	{		
		if (rNode == null){rNode = getRealmNode(rname);}
		name = rNode.getName();
		if (outputFile.equals("")){outputFile=workingdir+"ChannelMonitor_"+name+".txt";}
		try
		{
			FileWriter fstream = new FileWriter(outputFile,true);
			out = new BufferedWriter(fstream);
			printHeadings();
		}catch(Exception e){e.printStackTrace();}
		start();
	}

	public ChannelMonitor_t withRnode(nRealmNode n){rNode = n;return this;}
	
	private ChannelMonitor_t(String rname)
	{
		super();
		this.rname = rname;
	}
	
	/**
	 * The node is re-walked every refreshRate ms. Interrupts are swallowed, so the loop never
	 * ends.
	 */
	public void run()
	{
		while (true)
		{
			try
			{
				checkForProblems(rNode);
				Thread.sleep(refreshRate);
			}catch(InterruptedException ie){;}
		}
	}
	
	public void checkForProblems(nRealmNode realm){checkForProblems(realm.getNodes());}
	
	/**
	 * Dispatches on the runtime type. Leaf nodes are checked, while nested realm nodes and
	 * containers are walked recursively, so the whole namespace tree is covered.
	 */
	public void checkForProblems(Enumeration e)
	{
		while (e.hasMoreElements())
		{
			Object obj= e.nextElement();
			if (obj instanceof nLeafNode){checkForProblems((nLeafNode)obj);}
			else if (obj instanceof nRealmNode){checkForProblems((nRealmNode)obj);}
			else if (obj instanceof nContainer){checkForProblems((nContainer)obj);}
		}
	}

	/**
	 * The else-if chain writes at most one line per leaf per pass, even when several statistics
	 * are out of range. Used space is compared with a strict less-than against its minimum, and
	 * every other minimum includes equality.
	 */
	public void checkForProblems(nLeafNode leaf)
	{
		if ((leaf.getUsedSpace()      < minUsedSpace)  ||(leaf.getUsedSpace()         >= maxUsedSpace))              {write(printDetails(leaf,this));}
		else if ((leaf.getConsumedRate()   <= minConsumedRate)   ||(leaf.getConsumedRate()      >= maxConsumedRate))     {write(printDetails(leaf,this));}
		else if ((leaf.getPublishRate()    <= minPubRate)        ||(leaf.getPublishRate()       >= maxPubRate))		    {write(printDetails(leaf,this));}
		else if ((leaf.getCacheHitRatio()  <= minCacheHitRatio)  ||(leaf.getCacheHitRatio()     >= maxCacheHitRatio))    {write(printDetails(leaf,this));}
		else if ((leaf.getConnectionRate() <= minConnectionRate) ||(leaf.getConnectionRate()    >= maxConnectionRate))   {write(printDetails(leaf,this));}
		else if((leaf.getCurrentNoOfConnections() <= minCurrentCons)||(leaf.getCurrentNoOfConnections()>=maxCurrentCons)){write(printDetails(leaf,this));}
		else if((leaf.getCurrentNumberOfEvents()  <= minCurrentEvents )||(leaf.getCurrentNumberOfEvents()>=maxCurrentEvents)){write(printDetails(leaf,this));}
		else if((leaf.getFanoutTime() <= minFanoutTime) || (leaf.getFanoutTime()>=maxFanoutTime))  {write(printDetails(leaf,this));}
		else if ((leaf.getPercentageFreeInStore() <= minPercentFreeInStore)||(leaf.getPercentageFreeInStore() >= maxPercentFreeInStore)){write(printDetails(leaf,this));}
		else if (debug){write(printDetails(leaf,this));}		
	}


	
	public void checkForProblems(nContainer container){checkForProblems(container.getNodes());}


	/**
	 * Column helper called reflectively by printDetails with the leaf as argument. It labels the
	 * leaf as a channel, a queue, or unknown.
	 */
	public String getType(Object o)
	{
		nLeafNode n = (nLeafNode) o;
		if (n.isChannel()){return "Channel";}
		else if (n.isQueue()){return "Queue";} 
		else {return "unknown";}
	}
	
	/**
	 * Reports used space divided by 1024 with integer division. For example, 5120 gives "5".
	 */
	public String getUsedSpace(Object o)
	{
		long temp = ((nLeafNode)o).getUsedSpace()/1024;
		return temp+"";
	}
	
	/**
	 * Setters for the window bounds. The parse type has to match the field type, so a decimal
	 * value for an int field throws, and setValue silently drops that setting.
	 */
	public void setMaxUsedSpace(Object o){	maxUsedSpace = Integer.parseInt((String) o);if (debug)System.out.println("setting maxUsedSpace = " + maxUsedSpace);}
    public void setMaxConsumedRate(Object o){maxConsumedRate = Float.parseFloat((String) o);if (debug)System.out.println("setting maxConsumedRate = " + maxConsumedRate);}
    public void setMaxPubRate(Object o){maxPubRate = Float.parseFloat((String) o);if (debug)System.out.println("setting maxPubRate = " + maxPubRate);}
    public void setMaxConnectionRate(Object o){	maxConnectionRate = Float.parseFloat((String) o);if (debug)System.out.println("setting maxConnectionRate = " + maxConnectionRate);}
    public void setMaxCacheHitRatio(Object o){maxCacheHitRatio = Float.parseFloat((String) o);if (debug)System.out.println("setting maxCacheHitRatio = " + maxCacheHitRatio);}
	public void setMaxCurrentCons(Object o){ maxCurrentCons = Float.parseFloat((String) o);if (debug)System.out.println("setting maxCurrentCons = " + maxCurrentCons);	}
    public void setMaxFanoutTime(Object o){maxFanoutTime = Integer.parseInt((String) o);if (debug)System.out.println("setting maxFanoutTime = " + maxFanoutTime);}
    public void setMaxPercentFreeInStore(Object o){maxPercentFreeInStore = Integer.parseInt((String) o);if (debug)System.out.println("setting maxPercentFreeInStore = " + maxPercentFreeInStore); }
    public void setMaxCurrentEvents(Object o){maxCurrentEvents = Long.parseLong((String) o);if (debug)System.out.println("setting maxCurrentEvents = " + maxCurrentEvents);}

    public void setMinPercentFreeInStore(Object o){minPercentFreeInStore = Integer.parseInt((String) o);if (debug)System.out.println("setting minPercentFreeInStore = " + minPercentFreeInStore); }
    public void setMinUsedSpace(Object o){minUsedSpace = Integer.parseInt((String) o);if (debug)System.out.println("setting minUsedSpace = " + minUsedSpace);}
    public void setMinConsumedRate(Object o){minConsumedRate = Float.parseFloat((String) o);if (debug)System.out.println("setting minConsumedRate = " + minConsumedRate);	}
    public void setMinPubRate(Object o){minPubRate = Float.parseFloat((String) o);if (debug)System.out.println("setting minPubRate = " + minPubRate);	}
    public void setMinConnectionRate(Object o){minConnectionRate = Float.parseFloat((String) o);if (debug)System.out.println("setting minConnectionRate = " + minConnectionRate);	}
    public void setMinCacheHitRatio(Object o){minCacheHitRatio = Float.parseFloat((String) o);if (debug)System.out.println("setting minCacheHitRatio = " + minCacheHitRatio);}
    public void setMinCurrentCons(Object o){minCurrentCons = Float.parseFloat((String) o);if (debug)System.out.println("setting minCurrentCons = " + minCurrentCons);}
    public void setMinFanoutTime(Object o){minFanoutTime = Integer.parseInt((String) o);if (debug)System.out.println("setting minFanoutTime = " + minFanoutTime);}
    public void setMinCurrentEvents(Object o){minCurrentEvents = Long.parseLong((String) o);if (debug)System.out.println("setting minCurrentEvents = " + minCurrentEvents);	}

	
	/**
	 * A bound left unset keeps these initial values. The max values of the form MAX_VALUE never
	 * trigger, while a max of 0 makes its test hold for any non-negative reading.
	 */
	int maxFanoutTime         =           Integer.MAX_VALUE;
	int maxUsedSpace          =           0;
	float maxConsumedRate       =           0;
	long maxCurrentEvents      =           Long.MAX_VALUE;
	float maxPubRate            =           Float.MAX_VALUE;
	float maxCacheHitRatio      =           Float.MAX_VALUE;
	float maxConnectionRate     =           Float.MAX_VALUE;
	float maxCurrentCons        =           Float.MAX_VALUE;
	int maxPercentFreeInStore =           Integer.MAX_VALUE;

	int minPercentFreeInStore = 0;
	int minFanoutTime         = 0;
	int minUsedSpace          = 0;
	float minConsumedRate       = 0;
	long minCurrentEvents      = 0;
	float minPubRate            = 0;
	float minCacheHitRatio      = 0;
	float minConnectionRate     = 0;
	float minCurrentCons        = 0;
}


/**
 * Samples realm-wide statistics on a timer. It observes the realm node, and when updates stop
 * arriving it writes zeros or the methodsError columns, so gaps stand out in graphs.
 */
public class RealmMonitor_t extends MonitorThread implements Observer
{
	nRealmNode rNode;
	/**
	 * Time of the last observer update. It is set in init so the first check does not fail at
	 * once.
	 */
	long lastUpdate;
	
	/**
	 * When no refreshrate was configured, the realm's KeepAlive value is used. Any exception
	 * inside the try, including one from opening the file, sets the rate to 60000 ms instead.
	 */
	public void init()
	{
		if (rNode == null){rNode = getRealmNode(rname);}
		name = rNode.getName();
		if (outputFile.equals("")){outputFile=workingdir+"RealmMonitor_"+name+".txt";}
		try
		{
			FileWriter fstream = new FileWriter(outputFile,true);
			out = new BufferedWriter(fstream);
			printHeadings();
			if (refreshRate == 0)
			{
				refreshRate = Long.parseLong(rNode.getConfigGroup("Connection Config").find("KeepAlive").getValue());
			}
		}
		catch(Exception e){refreshRate = 60000;}
		// Observer updates from the node drive lastUpdate, and checkForProblems relies on it.
		rNode.addObserver(this);
		lastUpdate = System.currentTimeMillis();
		start();
	}
	
	private RealmMonitor_t(String rname)
	{
		super();
		this.rname = rname;
		headings = methods =new String[]{"getTime", "getNoOfChannels","getNoOfQueues","getCurrentConnections","getTotalConnections","getFreeMemory","getTotalMemory","getNoOfThreads"};
	}

	public RealmMonitor_t withRnode(nRealmNode n){rNode = n;return this;}
	
	public void run(){
		while(true){
				try
				{
					// Unlike the other monitors, a line is written on every pass. Real figures are
					// written when the node is fresh, and placeholders when it is stale.
					if (!checkForProblems(rNode))
					{write(printDetails(rNode,this));}
					else
					{print0s();}
					Thread.sleep(refreshRate);
				}
				catch(InterruptedException ie){;}
		}
	}
	
	/**
	 * Two fallbacks exist. Without methodsError, the line is one "0" per heading, so three
	 * headings give "0,0,0". With methodsError, methods is swapped for the error list just for one
	 * printDetails call and then restored.
	 */
	public void print0s()
	{
		StringBuilder s= new StringBuilder();
		if (methodsError == null)
		{
			for (String string : headings)
			{s.append("0,");}
			// Drops the trailing comma that the loop appends after every zero.
			write(s.substring(0, s.length()-1)+"\n");
		}
		else
		{
			String temp[] = methods;
			methods = methodsError;
			write(printDetails(rNode,this));
			methods = temp;
		}
	}
	
	/**
	 * Memory figures are divided by 1048576 to get whole megabytes. For example, 536870912 bytes
	 * gives "512".
	 */
	public String getTotalMemory(Object o)
	{
		long temp = ((nRealmNode)o).getTotalMemory()/1048576;
		return temp+"";
	}
	
	public String getFreeMemory(Object o)
	{
		long temp = ((nRealmNode)o).getFreeMemory()/1048576;
		return temp+"";
	}

	public String getUsedMemory(Object o)
	{
		nRealmNode r = (nRealmNode)o;
		// Used memory is derived as total minus free, computed before the division so rounding
		// happens once.
		long temp = (r.getTotalMemory()- r.getFreeMemory())/1048576;
		return temp+"";
	}
	
	public void setMethodsError(Object o){methodsError = getStringArray((String) o);if (debug)System.out.println("setting methodsError = " + o);}	
	
	/**
	 * The node counts as stale when no update has arrived for more than twice its update interval.
	 * For example, an interval of 2000 ms means stale after 4000 ms.
	 */
	public boolean checkForProblems(nRealmNode node)
	{return (System.currentTimeMillis()-lastUpdate > node.getUpdateInterval()*2);}
	
	String[] methodsError;
	
	@Override
	public void update(Observable arg0, Object arg1)
	{
		// Called by the observed realm node. Only the time is recorded, and both arguments are
		// unused.
		lastUpdate = System.currentTimeMillis();
	}
	
}

/****************************************************************************************************************************
 *                                             Common methods for threads
 ****************************************************************************************************************************/
public class MonitorThread extends Thread
{
	/**
	 * State shared by all monitor kinds. Each field is filled by the constructor, by withRnode and
	 * init, or by the reflective setters below.
	 */
	String rname;
	String name;
	String headings[];
	String methods[];
	BufferedWriter out;
	boolean debug = false;
	/**
	 * A value of 0 means not configured. Each init substitutes its own default, apart from the
	 * channel monitor, which uses it as given.
	 */
	long refreshRate  =0;
	String outputFile = "";

	/**
	 * The writer is flushed after every write so the files can be read or graphed while monitoring
	 * runs. Write failures are ignored.
	 */
	void write(String s)
	{
		try
		{
			out.write(s);
			out.flush();
			if (debug){System.out.print(s);}
		}
		catch (IOException e){;}
	}

	String[] getHeadings(){return headings;}
	String[] getMethods(){return methods;}
	
	/**
	 * setHeadings and setMethods replace the arrays independently. Keeping them the same length
	 * and order keeps the columns aligned.
	 */
	public void setHeadings(Object o){headings = getStringArray((String) o);if (debug)System.out.println("setting headings = " + o);}
	public void setMethods(Object o){methods = getStringArray((String) o);if (debug)System.out.println("setting methods = " + o);}
	public void setDebug(Object o){debug = Boolean.valueOf((String) o);System.out.println("Setting debug mode = "+ debug);}	
	public void setRefreshrate(Object o){refreshRate = Long.parseLong((String) o);if (debug)System.out.println("setting refreshRate = " + o);}	
	public void setOutputfile(Object o){outputFile = (String)o;if (debug)System.out.println("outputFile = " + o);}
	
	public String getRname()
	{
		return rname;
	}
	
	public String getRealmName()
	{
		return name;
	}
	
	/**
	 * printDetails maps a configured "getName" to this helper. Thread already has a public
	 * getName, which would otherwise report the monitor thread's own name. This helper calls
	 * getName on the observed object instead and returns "error" if that fails.
	 */
	public String _getName(Object o)
	{
		Object getName = null;
		try{return o.getClass().getMethod("getName").invoke(o).toString();}
		catch (Exception e){return "error"; }
	}
	
	public String getID()
	{
		return name;
	}
	
	
	/**
	 * Writes the headings as one comma-joined line. For example, {"Time","Name"} gives
	 * "Time,Name\n".
	 */
	void printHeadings()
	{
		for (int i=0;i<headings.length;i++)	
		{
			write(headings[i]);
			if (i<headings.length-1){write(",");}	
			else	{write("\n");	}
		}
	}

}

/****************************************************************************************************************************
 *                                                      Helpers
 ****************************************************************************************************************************/		
/**
* Invokes the methods listed by the monitor, read from left to right, to build one output line.
* @param o the object being reported on
* @param obj the monitor thread whose methods list is used
* @return The output in csv format as seperate columns 
*/

private synchronized String printDetails(Object o, Object obj)
{
	// Each configured name is resolved in turn against the monitor, then the observed object, then
	// this outer instance. The first that has a no-argument or single-Object method wins. The
	// method is synchronized on the outer instance, so all monitor threads share the date
	// formatters one at a time.
	StringBuilder sb = new StringBuilder();
	for (String s :  ((MonitorThread)obj).getMethods())
	{
		// The rename applies to every lookup for this column, including the ones on the observed
		// object and on this class.
		if(s.equals("getName"))
			s = "_getName";
		try
		{sb.append(tryInvoke(s,obj,o));}
		catch (NoSuchMethodException e)
		{
			// Reached only when the monitor has neither form of the method. Other failures are
			// printed, and the column is dropped from the line.
			try
			{sb.append(tryInvoke(s,o,o));}
			catch(NoSuchMethodException nsm)
			{
				// The last lookup is against this outer instance, which supplies getTime and
				// getDate.
				try
				{sb.append(tryInvoke(s,this,o));}catch(Exception e1){e1.printStackTrace();}
					
			}
			catch (Exception e1){e1.printStackTrace();}
		}
		catch (Exception e){e.printStackTrace();}
	}
	// Every value from tryInvoke ends in a comma, so the last character is cut and a newline
	// added. For example, "12:00:01,realmA," becomes "12:00:01,realmA\n".
	return sb.substring(0, sb.length()-1)+"\n";
}

    
    /**
     * A no-argument method is tried first, and any failure there falls through to a method taking
     * one Object, which receives the observed item. NoSuchMethodException from the second lookup
     * propagates, so printDetails can try the next target.
     */
    public String tryInvoke(String methodName, Object obj, Object o) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException{
        Object res = null;
        try{
            res = obj.getClass().getMethod(methodName).invoke(obj);
        }catch(Exception ex){
            try {
                res = obj.getClass().getMethod(methodName, Object.class).invoke(obj, o);
            } catch (IllegalArgumentException ex1) {
                ex1.printStackTrace();
            }
        }
        if(res != null){
            if(res instanceof Long){
                // A Long result from a method whose name contains "time", in any case, is treated
                // as epoch milliseconds and shown as HH:mm:ss. Other Longs are printed as numbers.
                if(methodName.toLowerCase().contains("time")){
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis((Long)res);
                    res = timeformat.format(cal.getTime());
                }
                else{
                    res = Long.toString((Long)res);
                }
            }
            return res.toString() + ",";
        }
        // A null result still yields a comma, so the column count stays the same.
        return ",";
    }
	
	/**
	 * Keeps the process under external control through a lock file. Deleting RealmMonitor.lck in
	 * the working directory makes this thread end the JVM.
	 */
	private class ExitHandler extends Thread
	{
		File lckFile = null;
		public ExitHandler()
		{
			try
			{
				setName("LoadRunner : exit thread");
				// As a daemon, this thread alone does not keep the JVM alive. The monitor threads
				// do.
				setDaemon(true);
				lckFile = new File(workingdir+File.separator+"RealmMonitor.lck");
				start();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		public void run()
		{
			try
			{
				// When a lock file is already present, it is deleted and this thread waits 2 s.
				// Another instance polling that file once a second sees it vanish and exits before
				// this instance creates its own.
				if (lckFile.exists())
				{
					lckFile.delete();
					try
					{
						Thread.sleep(2000);
					}
					catch (InterruptedException e)
					{
					}
				}
				else
				{
					try
					{
						lckFile.getParentFile().mkdirs();
					}
					catch (Exception e2)
					{
					}
				}
				// The file is created only after the directory exists. Creation failures land in
				// the outer catch, and the thread then ends without watching.
				lckFile.createNewFile();
				//the JVM exits once the lock file has been removed
				while(lckFile.exists())
				{
					try
					{
						Thread.sleep(1000);
					}
					catch (Exception e3)
					{
					}
				}
				System.out.println("JVM exiting after lck file removal...");
				// Exits with status 1 once the file is gone, which stops all monitor threads.
				System.exit(1);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Cache of realm nodes keyed by the exact URL string. Entries are never removed.
	 */
	Hashtable<String,nRealmNode> rNodes = new Hashtable<String,nRealmNode>();
	
	/**
	 * Connects, checks authorisation and waits for the namespace to load before caching the node.
	 * An unauthorised user or any exception ends the process, because no monitor can run without
	 * its realm node.
	 */
	private nRealmNode getRealmNode(String rnameStr)
	{
		try
		{
			if (rNodes.containsKey(rnameStr)){return rNodes.get(rnameStr);}
			System.out.print("Establishing realm node...");
			nSessionAttributes nsa = new nSessionAttributes(rnameStr);
			nRealmNode r = new nRealmNode(nsa);
			if (!r.isAuthorised()){System.out.println("User not authorised on this node " + nsa);System.exit(1);}
			waitForRealmNodeNameSpace(r);
			System.out.println("done\n");
			rNodes.put(rnameStr,r);
			return r;
		}catch (Exception e){e.printStackTrace();System.exit(1);}//a realm node is essential to any test
		return null;
	}

	private void waitForRealmNodeNameSpace(nRealmNode realmNode)
	{
		// The extra sleep of one update interval lets the first statistics arrive before monitors
		// sample them.
		realmNode.waitForEntireNameSpace();
		try{Thread.sleep(realmNode.getUpdateInterval());}
		catch(InterruptedException ie){System.out.println(""+ie);}
	}

	/**
	* reads the config details from file and sets config vars
	*/
	private void getConfigDetails()throws Exception
	{
		BufferedReader in=null;
		try
		{
			File f = new File(configloc);
			in = new BufferedReader(new FileReader(f));
			String line;
			// Counts from 0, so the line number in a syntax error is one less than the file's own
			// numbering.
			int lineno = -1;
			String monitoring = "";
			while((line = in.readLine()) != null)
			{
				lineno++;
				line = line.trim();
				// After trimming, text after a '#' is cut off and one trailing ';' is removed. For
				// example, "maxQueueSize=0;" becomes var "maxQueueSize" and value "0".
				if ( line.length() == 0 || line.charAt( 0 ) == '#' ){continue;}
				//ignore anything after comment char
				if (line.contains("#")){line = line.substring(0, line.indexOf('#'));}
				//strip away ; from end
				if (line.endsWith(";")){line = line.substring(0, line.length()-1);}
				
				//This will be something like vars=1,2,3 lets get those vars in
				String[] vals = line.split("=");
				// Any line that is not exactly one key and one value, including a line with no
				// '=', aborts the rest of the file.
				if (vals.length!=2){throw new Exception("Syntax error in config file at line: " +lineno + " (too many '=')");}
				String var    = vals[0].trim();
				String value  = vals[1].trim();
				
				// A "monitor" line only switches the current section. Later settings go to that
				// section until the next "monitor" line.
				if (var.equalsIgnoreCase("monitor"))
				{
					monitoring = value;
				}
				else
				{
					// Settings that appear before any monitor line have an empty section and go to
					// this class's own setters.
					setValue(monitoring,var,value);
				}
			}
		}
		finally
		{
			if (in!=null)
			{
				in.close();
			}
		}
	}

	private void setValue(String monitoring, String var, String value)
	{
		try
		{
			String first = var.substring(0,1);
			String last = var.substring(1);
			// Builds the setter name by upper-casing the first letter. For example, "refreshrate"
			// gives "setRefreshrate" and "maxQueueSize" gives "setMaxQueueSize".
			String get = "set" + first.toUpperCase() + last;
			
			if (monitoring.equalsIgnoreCase(""))
			{this.getClass().getMethod(get,Object.class).invoke(this,(Object)value);return;}
			
			if (monitoring.equalsIgnoreCase("realmmonitor"))
			{
				// Each setting is applied to every monitor of that kind, so all realms and cluster
				// members share the section's values.
				if (runRealmMonitor){for (RealmMonitor_t t : realm_m){t.getClass().getMethod(get,Object.class).invoke(t,(Object)value);}}
				return ;
			}
			if (monitoring.equalsIgnoreCase("channelmonitor"))
			{
				if(runChannelMonitor){for (ChannelMonitor_t t : chan_m){t.getClass().getMethod(get,Object.class).invoke(t,(Object)value);}}
				return ;
			}
			if (monitoring.equalsIgnoreCase("logmonitor"))
			{
				if(runLogMonitor){for (LogMonitor_t t : log_m){t.getClass().getMethod(get,Object.class).invoke(t,(Object)value);}}
				return ;
			}
			if (monitoring.equalsIgnoreCase("connectionmonitor"))
			{
				if(runConnectionMonitor){for (ConnectionMonitor_t t : con_m){t.getClass().getMethod(get,Object.class).invoke(t,(Object)value);}}
				return ;
			}
			if (monitoring.equalsIgnoreCase("threadmonitor"))
			{
				if(runThreadMonitor){for (ThreadMonitor_t t  : thread_m){t.getClass().getMethod(get,Object.class).invoke(t,(Object)value);}}
				return ;
			}
			// This exception and every reflective or parse failure are swallowed. A setting that
			// fails on one monitor is also skipped for the rest of that list.
			throw new Exception("unknown monitor");
		}catch(Exception e)
		{
			//unknown monitors and settings are ignored
		}
	}
	
	/**
	* Tests for a config file given at runtime,  if none are found it create a sample one 
	*/
	private void checkConfig()
	{
		// The default config path lives in the same RealmMonitorOut directory as the default
		// output. An existing file there is reused and never overwritten.
		if (configloc.equals(""))
		{
			configloc = System.getProperty("user.dir")+"/RealmMonitorOut/";
			new File(configloc).mkdirs();
			configloc += "config.txt";
			if (!new File(configloc).exists())
			{
				System.out.println("No config file found so generating one > " + configloc);
				try
				{
					FileWriter fstream = new FileWriter(configloc);
					BufferedWriter out = new BufferedWriter(fstream);
					out.write(sampleConfig);
					out.close();
				}catch(Exception e)
				{
					// If the sample cannot be written, usage is shown and the program exits with
					// status 0.
					System.out.println("Error generating sample config file.  Please specify one.");
					Usage();
					System.exit(0);
				}
			}
		}
		System.out.println("Using config file : "+configloc);
	}

	/**
	* Process the input parameters
	* @param args String array of input parameters
	*/
	private void processArgs(String[] args){
		// Case 2 falls through to case 1, so two arguments set both the config path and the
		// realms. With three or more arguments, neither is set, and the defaults stay in place.
		switch (args.length)
		{
			case 2: configloc = args[1];
			case 1:
				rnames = getRnames(args[0]);
		}
		// With no arguments, usage is printed and the program exits with status 1.
		if (args.length < 1){
			Usage();
			System.exit(1);
		}
	}

	/**
	 * Unlike getStringArray, the entries are not trimmed, so "a, b" yields " b" with a leading
	 * space as the second URL.
	 */
	public String[] getRnames(String str)
	{
		return str.split(",");
	}
	/**
	 * Print the usage of the program
	 */
	public void Usage(){
			// Printed for missing arguments and for a failed sample-config write.
			System.out.println("java RealmMonitor <rnames> [config file]\n");
			System.out.println("<Required Parameters>\n");
			System.out.println("<rname> : comma separated list of rnames to monitor.\n");
			System.out.println("[Optional Parameters]\n");
			System.out.println("[config file] : configuration file location e.g. c:\\config.txt\n");
			System.out.println("All other parameters can be specified in the config file.");
			System.out.println("If realm is clustered then other realms in cluster will");
			System.out.println("be found automatically.");
	}
}//end realmmonitor class
