/*
 * Event factory writer that hands each event straight to the factory's own write method.
 */
package com.zalvavio.nirvana.server.jdk.acceleration;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fBaseEventFactoryWriter;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nFactoryWrite extends fBaseEventFactoryWriter {
	@Override
	public void write(fBaseEventFactory aFactory, fBaseEvent aEvent, fEventOutputStream aStream)
			throws IOException {
		
		aFactory.write(aEvent, aStream);
	}
	
	/**
	 * Template method whose body nAssistLoader replaces with Javassist before this class is
	 * loaded.
	 */
	public void specialisedWrite(fBaseEventFactory aFactory, fBaseEvent aEvent, fEventOutputStream aStream)
			throws IOException {
		
		aFactory.write(aEvent, aStream);
	}
}
