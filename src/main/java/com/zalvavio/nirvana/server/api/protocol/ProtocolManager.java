/*
 * Base for a pluggable protocol that holds a name, a version and interceptors that each match a
 * byte header at a stream offset. start registers every collected interceptor with
 * fServerLoginContext, and aliases added later are registered at once. When an interceptor accepts
 * a connection, it runs the subclass hooks in a fixed order: createDriver, then createEventFactory
 * with the factory attached to the driver, then startConnection. It then hands the driver to the
 * client connection handler for a user manager, and finally calls completeConnection.
 */
package com.zalvavio.nirvana.server.api.protocol;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.io.fConnectionInterception;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fServerLoginContext;
import com.zalvavio.nirvana.server.cUserRequestManager;
import com.zalvavio.nirvana.server.nClientConnectionHandler;

import java.io.IOException;
import java.util.ArrayList;

public abstract class ProtocolManager {

	private final String name;
	private final String version;
	protected final ArrayList<InterceptorProxy> interceptors;
	protected ClassLoader classLoader;
	private boolean started;
		
	public ProtocolManager(final String name, final String version, final byte[] uniqueHeader, final int headerOffset) {
		this.name = name;
		this.version = version;
		interceptors = new ArrayList<InterceptorProxy>();
		// The offset is narrowed to a byte, so values above 127 wrap; for example, 200 becomes
		// -56.
		interceptors.add(new InterceptorProxy(uniqueHeader, (byte) headerOffset));
		started=false;
	}

	public void registerAlias(final byte[] uniqueHeader, final int headerOffset) {
		InterceptorProxy intProx = new InterceptorProxy(uniqueHeader, (byte) headerOffset);
		// After start the alias is registered directly and is not kept in the list, so a later
		// setRestricted does not reach it.
		if (started) {
			fServerLoginContext.setInterceptor(intProx);
		} else {
			interceptors.add(intProx);
		}
	}
	
	public void start() {
		fLogger.println(fLogger.sAudit, "Starting Protocol : " + name);
		for (InterceptorProxy intProx: interceptors) {
		    fServerLoginContext.setInterceptor(intProx);
		}
		started = true;
	}
	
	public abstract ProtocolDriver createDriver(final fDriver driver, final fEventInputStream inputStream, final fEventOutputStream outputStream, final byte[] interceptHeader) throws IOException ;

	public abstract ProtocolEventFactory createEventFactory(final ProtocolDriver driver);

	public abstract void startConnection(final ProtocolEventFactory nFactory, final ProtocolDriver driver);
	
	public abstract void completeConnection(final ProtocolEventFactory nFactory, final ProtocolDriver driver, final cUserRequestManager userManager);
	
	public ClassLoader getClassLoader() {
		return classLoader;
	}
	
	public void setClassLoader(final ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public void setRestricted(boolean restricted) {
		for (InterceptorProxy intProx: interceptors) {
			intProx.setRestricted(restricted);
		}
	}

	protected final class InterceptorProxy implements fConnectionInterception {

		private final byte[] header;
		private final byte offset;
		private boolean isRestricted = false;
		
		public InterceptorProxy(byte[] header, byte offset) {
			super();
			this.header = header;
			this.offset = offset;
		}

		@Override
		public byte[] getUniqueHeader() {
			return header;
		}
		
		@Override
		public byte getStreamOffset() {
			return offset;
		}
		
		@Override
		public boolean acceptDriver(fDriver d, fEventInputStream in,
				fEventOutputStream out, byte[] header) throws IOException {
			try {
				ProtocolDriver driver = createDriver(d, in, out, header);
				// A null driver means the protocol is not enabled; the IOException is caught and
				// rethrown below with the same message.
				if (driver == null) {
					throw new IOException("Protocol not enabled");
				}
                ProtocolEventFactory nFactory = createEventFactory(driver);
                // The factory is attached before startConnection so the driver's getConnection can
                // hand it to new connections.
                driver.setFactory(nFactory);

                startConnection(nFactory, driver);
                
                cUserRequestManager userManager = nClientConnectionHandler.getInstance().acceptWithReturn(driver, null);
                
    			completeConnection(nFactory, driver, userManager);
    			
    			return true;
			} catch (Exception e) {
				fLogger.println(e);
				// Any failure from the hooks is logged and rethrown as a new IOException carrying
				// only the message.
				throw new IOException(e.getMessage());
			}
		}

		@Override
		public String getName() {
			return name;
		}
		
		/**
		 * Registration and the class loader setter do nothing here; the class loader is kept on
		 * the enclosing manager.
		 */
		@Override
		public void register() {
		}

		@Override
		public void setClassLoader(ClassLoader classLoader) {
		}

		@Override
		public boolean isRestricted() {
			return isRestricted;
		}

		@Override
		public void setRestricted(boolean isRestricted) {
			this.isRestricted = isRestricted;
		}
	}

}
