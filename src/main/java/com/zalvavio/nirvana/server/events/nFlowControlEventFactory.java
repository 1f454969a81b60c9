/*
 * Wraps another event factory and passes every call straight to it, except read, which can
 * throttle producer connections. When the flow control manager is enabled and this connection has
 * already delivered a producer event, read asks the manager for a wait time. A positive wait
 * pauses the connection's stream and schedules EventFlowControlledStream. That task later clears
 * the queued flag, grants one read and unpauses the stream. The two atomic flags are shared
 * between the reading thread and the scheduler thread.
 */
package com.zalvavio.nirvana.server.events;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fOutOfBandEventHandler;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.base.events.nBaseEventFactory;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.server.nConstants;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class nFlowControlEventFactory extends nBaseEventFactory {
	private static final boolean isDebug = fEnvironment.isDebugEnabled("FlowControlSessions");
	private final nBaseEventFactory myFactory;
    private final EventFlowControlledStream scheduledTask;
    private final fConnection myConnection;
    private final nEventFlowControlManager myFlowControlManager;
    /**
     * True from the moment a pause is scheduled until the resume task runs; while it is set, read
     * returns null without touching the stream.
     */
    private AtomicBoolean isQueued = new AtomicBoolean(false);
    /**
     * Set by the resume task so that the next read skips the wait-time check once; read clears it
     * again, so each resume lets exactly one read bypass the manager.
     */
    private AtomicBoolean allowMessageToBeRead = new AtomicBoolean(false);
    /**
     * Set after the first producer event is read and never reset, so throttling starts only with
     * the read that follows it.
     */
    private boolean isProducerConnection = false;

	public nFlowControlEventFactory(nBaseEventFactory factory,fConnection connect,nEventFlowControlManager man) {
		myFactory=factory;
		// The task keeps a reference back to this factory so it can reset the flags and unpause
		// the connection.
		scheduledTask=new EventFlowControlledStream(this);
		myConnection = connect;
		myFlowControlManager = man;
	}
	
	public int getEventId(fBaseEvent event) {return myFactory.getEventId(event);}
	public fBaseEvent getEvent(int id) {return myFactory.getEvent(id);}
    public void write(nEvent e,fEventOutputStream strm) throws IOException{ myFactory.write(e, strm);}
	
	
    public nEvent read(fConnection connect, fOutOfBandEventHandler[] myHandlers) throws IOException
    {
      
        if(myFlowControlManager.isEnabled())
        {
        	if (isProducerConnection){
        	    
                if(isQueued.get())
                {
                    nConstants.logger.debug("FlowControl: isQueued");
                    return null;
                }
                else if (allowMessageToBeRead.get() != true)
                {
                    // Only a positive value pauses; zero or negative falls through to a normal
                    // read with allowMessageToBeRead still false, so the next read asks the
                    // manager again.
                    long t = myFlowControlManager.waitTime();
                    if(t > 0)
                    {
                        // The flag is raised before pausing and scheduling, so a read that slips
                        // in before the pause takes effect returns null instead of scheduling a
                        // second task.
                        isQueued.getAndSet(true);
                        // Pause the reading of messages on the stream
                        myConnection.pauseStream();
                        fThreadScheduler inst = fThreadScheduler.getInstance();
                        // The resume task runs after t milliseconds, e.g. a wait of 250 keeps the
                        // stream paused for roughly 250 ms.
                        inst.addTask(this.scheduledTask,t);
                         nConstants.logger.debug("FlowControl: Connection with ID ["+myConnection.getID()+"] paused for "+t+"ms");
                         return null; 
                    }
                }else
                {
                    allowMessageToBeRead.getAndSet(false);
                }
        	}

        }
      	
      // Reached when flow control is disabled, when no producer event has been seen yet, when the
      // wait time is not positive, or on the single read granted after a resume.
      nEvent e = myFactory.read(connect,myHandlers);
      
      if (e != null && e.isProducerEvent()){
    	  isProducerConnection = true;
      }

      return e;
    }

	public nBaseEventFactory getBaseFactory() {
		return myFactory;
	}
	
    private static final class EventFlowControlledStream extends fScheduledTask
    {

		private final nFlowControlEventFactory streamToStart;

        EventFlowControlledStream(nFlowControlEventFactory stream)
        {
            streamToStart = stream;
        }

        public void execute()
        {
            // The flags are updated before unpausing, so the read that the resumed stream triggers
            // sees isQueued false and allowMessageToBeRead true.
            streamToStart.isQueued.getAndSet(false);
            streamToStart.allowMessageToBeRead.getAndSet(true);
            // Resume the reading and interpreting on nEvents
            streamToStart.myConnection.unPauseStream();
            nConstants.logger.debug("FlowControl: Connection with ID ["+streamToStart.myConnection.getID()+"] resumed");
        }

        public long reSchedule()
        {
            return -1;
        }

    }

	@Override
	public void close() {
		this.myFactory.close();
	}


	public boolean enableCompression() {
		return this.myFactory.enableCompression();
	}


	public nEvent getKeepAlive() {
		// The cast assumes the wrapped factory's keep-alive event is an nEvent.
		return (nEvent) this.myFactory.getKeepAlive();
	}


	public void setMaxBufferSize(int maxBufferSize) {
		this.myFactory.setMaxBufferSize(maxBufferSize);
	}


	public int getVersion() {
		return this.myFactory.getVersion();
	}


	public boolean isMulticastEnabled() {
		return this.myFactory.isMulticastEnabled();
	}
 

}
