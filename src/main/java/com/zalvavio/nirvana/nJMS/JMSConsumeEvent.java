/*
 * Wraps consumed event data for the JMS layer: each constructor forwards to nConsumeEvent and logs
 * its construction when Constants.trace is set. A single shared instance backs the static
 * getHeader, which copies another event's header onto that instance and returns it.
 */
package com.zalvavio.nirvana.nJMS;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventProperties;

class JMSConsumeEvent extends nConsumeEvent {

    /**
     * Shared by every getHeader call, which replaces its header each time.
     */
    private static final JMSConsumeEvent helper= new JMSConsumeEvent();
    
    public JMSConsumeEvent() {
        super((byte[])null,(byte[])null);
        if (Constants.trace) fLogger.log.report( fLogger.sInformative, "[TRACE] Constructing " + getClass().getSimpleName() );
    }

    public JMSConsumeEvent (byte[] aHedaer, byte[] aData) {
        super(aHedaer, aData);
        if (Constants.trace) fLogger.log.report( fLogger.sInformative, "[TRACE] Constructing " + getClass().getSimpleName() );
    }
    
    public JMSConsumeEvent(String aChannel, byte[] aData) {
        super(aChannel, aData,false);
        if (Constants.trace) fLogger.log.report( fLogger.sInformative, "[TRACE] Constructing " + getClass().getSimpleName() );
    }
    
    public JMSConsumeEvent(String aChannel, byte[] aData, boolean aEchoFlag){
        super(aChannel, aData,aEchoFlag);
        if (Constants.trace) fLogger.log.report( fLogger.sInformative, "[TRACE] Constructing " + getClass().getSimpleName() );
    }
    
    public JMSConsumeEvent(nEventProperties aTag,byte[] aData){
        // A null tag becomes an empty nEventProperties, so the superclass never receives null
        // properties.
        super((aTag==null)?new nEventProperties():aTag,aData);
        if (Constants.trace) fLogger.log.report( fLogger.sInformative, "[TRACE] Constructing " + getClass().getSimpleName() );
    }
    
    protected nHeader getHeaderInstance(nConsumeEvent ce){
        nHeader header = ce.getHeader();
        setHeader( header );
        return header;
    }

    /**
     * Class-level synchronization stops concurrent callers from interleaving setHeader on the
     * shared helper.
     */
    public static synchronized nHeader getHeader(nConsumeEvent ce) {
        return helper.getHeaderInstance(ce);
    }
}
