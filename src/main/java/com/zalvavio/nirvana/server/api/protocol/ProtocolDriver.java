/*
 * Presents a protocol as a driver stacked on a lower transport driver. Reads come from the event
 * input stream supplied at construction, while writes, listeners, timeouts, ids, activity times
 * and security queries all pass to the lower driver. The event factory must be attached with
 * setFactory before getConnection, which hands it to the new fConnection; ProtocolManager's
 * interceptor does this right after creating the driver. Connection details keep the lower
 * driver's host and port but report this protocol's id.
 */
package com.zalvavio.nirvana.server.api.protocol;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fSSLDriver;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.fSubject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.SSLPeerUnverifiedException;

public class ProtocolDriver extends fDriver {

	/**
	 * Reported in getConnectionDetails in place of the lower driver's protocol.
	 */
	private final int protocolId;
	private final String protocolName;
	private final fDriver myLowerDriver;
	/**
	 * Null until setFactory is called.
	 */
	private fBaseEventFactory myFactory;
	
	public ProtocolDriver(final int protocolId, final String protocolName, final fDriver lowerDriver, final fEventInputStream inputStream, final fEventOutputStream outputStream) {
		super(null);
		this.protocolId = protocolId;
		this.protocolName = protocolName;
		this.myLowerDriver = lowerDriver;
		// Kept in the inherited field so getInputStream returns this stream rather than the lower
		// driver's.
		this.myInputStream = inputStream;
		
		myLowerDriver.setChain(this);
	}

	@Override
    public void close() throws IOException, fException
    {
        // The isClosed flag makes repeat calls return at once, so the lower driver is closed only
        // on the first call.
        if (isClosed){
            return;
        }

        isClosed = true;

        // The lower transport is closed before the superclass close runs.
        myLowerDriver.close();
        super.close();
    }
	
	public fConnection getConnection(final fEventOutputStream out, final fEventInputStream in, final boolean isAsync, final boolean isDurable) {
		// Passes whatever factory is set at the time, which is null if setFactory has not yet run.
		return new fConnection(this, out, in, myFactory, isAsync, isDurable); 
	}

	@Override
	public String getType() {
		return protocolName;
	}

	@Override
	public boolean sendTimeOutEvent() {
		return false;
	}

	@Override
	public void registerListener(fAsyncReadListener asyncReadListener) throws Exception {
		myLowerDriver.registerListener(asyncReadListener);
	}

	@Override
	public fAsyncReadListener getListener() {
		return myLowerDriver.getListener();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return myInputStream;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return myLowerDriver.getOutputStream();
	}

	@Override
	public void setTimeout(final int timeout) {
		myLowerDriver.setTimeout(timeout);
	}

	@Override
	public int getTimeout() {
		return myLowerDriver.getTimeout();
	}

	@Override
	public String getId() {
		return myLowerDriver.getId();
	}

	@Override
	public String getLocalId() {
		return myLowerDriver.getLocalId();
	}

	@Override
	public int getLocalPort() {
		return myLowerDriver.getLocalPort();
	}

	@Override
	public boolean isNative() {
		return false;
	}

	@Override
	public boolean supportAsyncReading() {
		return myLowerDriver.supportAsyncReading();
	}

	@Override
	public boolean supportAsyncWriting() {
		return myLowerDriver.supportAsyncWriting();
	}
	
	public fBaseEventFactory getFactory() {
		return myFactory;
	}

	public void setFactory(final fBaseEventFactory factory) {
		myFactory = factory;
	}

	@Override
    public fConnectionDetails getConnectionDetails()
    {
		fConnectionDetails details = myLowerDriver.getConnectionDetails();
		// For example, lower details with host h and port p become details for protocolId with the
		// same h and p.
		return new fConnectionDetails(protocolId, details.getHost(), details.getPort(), null);
    }

	@Override
	public void resumeReading() {
		myLowerDriver.resumeReading();
	}

	@Override
	public fSubject getSubject() {
		// The subject is held on this driver and is not forwarded to the lower one.
		return mySubject;
	}

	@Override
	public void setSubject(fSubject subject) {
		mySubject = subject;
	}

	@Override
	public boolean isSecure() {
		return myLowerDriver.isSecure();
	}

	/**
	 * The certificates the peer presented on the SSL/TLS transport under this protocol.
	 * @return the chain, or null when the transport is not SSL/TLS
	 * @throws SSLPeerUnverifiedException when the peer presented none
	 */
	public X509Certificate[] getPeerCertificateChain() throws SSLPeerUnverifiedException {
		if (!(myLowerDriver instanceof fSSLDriver)) {
			return null;
		}
		Certificate[] certs = ((fSSLDriver) myLowerDriver).getSSLSession().getPeerCertificates();
		ArrayList<X509Certificate> chain = new ArrayList<X509Certificate>();
		for (Certificate cert : certs) {
			// Entries that are not X509 certificates are dropped, so a peer list of three with one
			// certificate of another type yields two.
			if (cert instanceof X509Certificate) {
				chain.add((X509Certificate) cert);
			}
		}
		return chain.toArray(new X509Certificate[chain.size()]);
	}
	
	@Override
	public long getLastRead()
	{
		return myLowerDriver.getLastRead();
	}

	@Override
	public long getLastWrite()
	{
		return myLowerDriver.getLastWrite();
	}
	
	@Override
    public void setLastWrite()
    {
        myLowerDriver.setLastWrite();
    }
	
	@Override
    public void setLastRead()
    {
        myLowerDriver.setLastRead();
    }
	
}
