package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * This class is an empty event
 * <p>
 * Title: nEmptyEvent
 * </p>
 * <p>
 * Description: This class is an empty event. 
 * </p>
 */
public class nEmptyEvent extends nEvent {
    
	/** 
	 * Writes this event to the output stream
     *
	 *       IOException	Passes through socket exeptions
	 */
    protected void performWrite(fEventOutputStream eventOut) throws IOException {
    }

	/**
	 * Reads this event from the input stream
     *
	 * java.io.IOException	Passes through socket exeptions
	 */
    protected void performRead(fEventInputStream eventIn) throws IOException {
    }

	/**
	 * The factory uses this type for every id it has no class for; with no body, only the trailing
	 * zero frame int is read and written.
	 */
	public nEvent createInstance()
    {
        return new nEmptyEvent();
    }
}
