/*
 * Uses Javassist to build an accelerated event factory writer. The constructor rewrites
 * nFactoryWrite.specialisedWrite and defines the changed class. getAcceleratedWriter then creates
 * a new instance of it on each call.
 */
package com.zalvavio.nirvana.server.jdk.acceleration;

import com.zalvavio.foundation.io.fBaseEventFactoryWriter;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.server.jdk.AssistLoader;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;

public class nAssistLoader implements AssistLoader {
	private Class myWriterClass;

	public nAssistLoader() {
		try {
			ClassPool lPool = ClassPool.getDefault();
			CtClass lClass = lPool.get("com.zalvavio.nirvana.server.jdk.acceleration.nFactoryWrite");
			CtMethod lMethod = lClass.getDeclaredMethod("specialisedWrite");
			// In Javassist's body syntax $1, $2 and $3 are the factory, event and stream
			// arguments. An nEventFactory is called through its concrete type rather than the base
			// type.
			lMethod.setBody("{ " +
					"if ($1 instanceof com.zalvavio.nirvana.base.events.nEventFactory) { " +
					"((com.zalvavio.nirvana.base.events.nEventFactory)$1).write($2, $3); " +
					"} else { " +
					"return $1.write($2, $3); " +
					"}" +
					" }");
			
			// Javassist cannot define a class that is already loaded in this loader. If it throws,
			// myWriterClass stays null, the NullPointerException it causes later is caught in
			// getAcceleratedWriter, and that method returns aWriter.
			myWriterClass = lClass.toClass();
			fLogger.println(fLogger.sLog, "ByteCode Acceleration enabled and activated");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** 
	 * {@inheritDoc}
	 */	
	public fBaseEventFactoryWriter getAcceleratedWriter(fBaseEventFactoryWriter aWriter) {
		try {
			// On success aWriter is ignored, and each call returns a fresh instance of the
			// rewritten class.
			return (fBaseEventFactoryWriter) myWriterClass.newInstance();
		} catch (Throwable lException) {
			lException.printStackTrace();
		}
		return aWriter;
	}
}
