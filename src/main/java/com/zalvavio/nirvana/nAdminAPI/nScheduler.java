/*
 * Represents one scheduler built from source text. The constructor has the nSchedulerManager parse
 * and evaluate that text, then wraps the triggers and initial tasks of the first namespace as
 * nTrigger and nTask objects. The name comes from the source text, and remove hands deletion to
 * the parent manager.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.scheduler.parser.fMetaNamespace;
import com.zalvavio.foundation.scheduler.parser.fMetaTask;
import com.zalvavio.foundation.scheduler.parser.fMetaTrigger;
import com.zalvavio.foundation.scheduler.parser.grammer.fScheduler;

import java.util.Vector;

/**
 * nScheduler holds the tasks and triggers that make up a scheduler
 */
public class nScheduler extends nNode implements nRemovable
{
	private String mySource;
	private String mySubject;
	private boolean isClusterWide;
	private fScheduler scheduler;
	private fMetaNamespace myNamespace;
	
	private Vector<nTrigger> myTriggers = new Vector<nTrigger>();
	private Vector<nTask> myInitialTasks = new Vector<nTask>();
	
	/*
	 * (non-Javadoc)
	 * @see com.zalvavio.nirvana.nAdminAPI.nNode#isMatch(java.lang.Object)
	 */
	@Override
	public boolean isMatch(Object o) {
		// Matches another nScheduler or a plain String by comparing names. Any other type,
		// including null, gives false.
		if (o instanceof nScheduler) {
			nScheduler nO = (nScheduler) o;
			if (this.getName().equals(nO.getName())) {
				return true;
			}
		} else if (o instanceof String) {
			String sO = (String) o;
			if (this.getName().equals(sO)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * @deprecated
	 */
	@Override
	@Deprecated
	public boolean equals(Object o) {
		return isMatch(o);
	}
	
	public String getSource() 
	{
		return mySource;
	}
	
	public String getSubject()
	{
		return mySubject;
	}

	@Override
	public String getName()
	{
		// The second space-separated word is the name, cut before any '{'. For example, "scheduler
		// daily{" gives "daily". The source needs at least one space, or indexing [1] throws.
		String name = getSource().split(" ")[1];
		if (name.indexOf("{")!=-1)
		{
			name=name.substring(0,name.indexOf("{"));
		}
		return name.trim();
	}
	
	public boolean isClusterWide()
	{
		return isClusterWide;
	}
	
	@Override
	public void remove(boolean cascadeRemove) throws nUnsupportedRemoveException, nNodeException {
		// The cast assumes the parent is an nSchedulerManager. Any failure, including a failed
		// cast, is rethrown as nUnsupportedRemoveException carrying only the message.
		try {
			((nSchedulerManager) myParent).delete(this);
		} catch (Exception e) {
			throw new nUnsupportedRemoveException(e.getMessage());
		}		
	}
	
	public Vector getTriggers()
	{
		return myTriggers;
	}
	
	public Vector getInitialTasks()
	{
		return myInitialTasks;
	}
	
	
	protected nScheduler(nSchedulerManager sMan, String name, String sourceCode, String subject, boolean isClusterWide) {
		super(name,sMan);		
		this.mySource = sourceCode;
		this.mySubject = subject;
		this.isClusterWide = isClusterWide;

		try
		{
			// Failures are logged; a failure to construct is also thrown. The namespace read
			// below needs scheduler to be non-null.
			this.scheduler = sMan.constructScheduler(mySource);
			scheduler.evaluate();
		}
		catch (Exception e)
		{
			fLogger.log.report(fLogger.sFailure, "nScheduler() exception generated constructing scheduler : " + e.getMessage());
			fLogger.log.report(fLogger.sFailure, e);
			// If construction succeeded but evaluate() threw, the failure is only logged, and the
			// triggers and tasks are read from the unevaluated scheduler.
			if (this.scheduler == null)
			{
				throw new IllegalStateException("nScheduler() unable to construct scheduler : " + e.getMessage(), e);
			}
		}

		// Only the first namespace is read; an empty namespace list throws here.
		this.myNamespace = this.scheduler.getNameSpace().elementAt(0);
		
		for (int x = 0; x < myNamespace.getTrigger().size(); x++)
		{
			fMetaTrigger t = (fMetaTrigger) myNamespace.getTrigger().elementAt(x);
			myTriggers.add(new nTrigger(t));
		}
		
		for (int x = 0; x < myNamespace.getInitialTasks().size(); x++)
		{
			fMetaTask t = (fMetaTask) myNamespace.getInitialTasks().elementAt(x);
			myInitialTasks.add(new nTask(t,false));
		}
	}

}
