package com.zalvavio.nirvana.server.plugins.protocols.mqtt;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.server.api.protocol.ProtocolDriver;
import com.zalvavio.nirvana.server.api.protocol.ProtocolEventFactory;
import com.zalvavio.nirvana.server.api.protocol.ProtocolHelper;
import com.zalvavio.nirvana.server.api.protocol.ProtocolManager;
import com.zalvavio.nirvana.server.cUserRequestManager;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory31;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory311;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.session.mSessionStateManager;

import java.io.EOFException;
import java.io.IOException;

public class mMQTTProtocol extends ProtocolManager
{	
	private static final String PROTOCOL_NAME = "MQTT";
	private static final byte[] MQTT_CONNECT;
		  // 0x1000 00 10	CONNECT	Client request to connect to Server	down
//		  0x2000 00 20	CONNACK	Connect acknowledgment	up
//		  0x3000 00 30	PUBLISH	Publish message	up / Down
//		  0x4000 00 40	PUBACK	Publish acknowledgment up / Down
//		  0x5000 00 50	PUBREC	Publish received (assured delivery part 1)	up / Down
//		  0x6000 00 60	PUBREL	Publish release (assured delivery part 1)	up / Down
//		  0x7000 00 70	PUBCOMP	Publish complete (assured delivery part 3)	up / Down
//		  0x8000 00 80	SUBSCRIBE	Client subscribe request	down
//		  0x9000 00 90	SUBACK	Subscribe acknowledgment	up
//		  0xA000 00 A0	UNSUBSCRIBE	Client unsubscribe request	down
//		  0xB000 00 B0	UNSUBACK	Unsubscribe acknowledgment	up
//		  0xC000 00 C0	PINGREQ	PING request	down
//		  0xD000 00 D0	PINGRESP	PING response	up
//		  0xE000 00 E0	DISCONNECT	Client is disconnecting	Down
		  
	static {
		//Ensure any config is loaded and started
		mMQTTConfig.getInstance();
		mSessionStateManager.getInstance();
		// 16 is 0x10, the CONNECT packet type in the high nibble with all flag bits clear.
		MQTT_CONNECT = new byte[] { 16 };
	}
	
	public mMQTTProtocol(){
		this(PROTOCOL_NAME, "3.1");
	}

	public mMQTTProtocol(String protocol, String version){
		super(protocol, version, MQTT_CONNECT, 0);
		
		// Adds interceptors for first bytes 17 through 30, i.e. CONNECT with nonzero low flag
		// bits. Each proxy gets its own header array.
		for(int i = 1; i < 15; i++) { 
			byte[] temp = new byte[1];
			temp[0] = (byte) (MQTT_CONNECT[0] + ((byte) i)); 
			this.interceptors.add(new InterceptorProxy(temp, (byte)0));
		}        
	}

	public ProtocolDriver createDriver(fDriver driver, fEventInputStream in, fEventOutputStream out, byte[] data) throws IOException
	{
		boolean shouldAcceptConnection = true;
		
		//Check if MQTT Initialised and is an enabled protocol.
		if(!mMQTTConfig.getInstance().isEnabled())
		{
			fLogger.println(fLogger.sWarning, "MQTT protocol currently not enabled. Closing incoming connection : " + driver.getId());
			shouldAcceptConnection = false;
		}
		else if(ProtocolHelper.isClustered() && !ProtocolHelper.isClusterFormed()) {
			fLogger.println(fLogger.sWarning, "MQTT protocol currently disabled since UM cluster has not yet formed. Closing incoming connection : " + driver.getId());
			shouldAcceptConnection = false;
		}
		
		if(shouldAcceptConnection){
			if (fLogger.canLog(fLogger.sSuccess))
			{
				fLogger.println(fLogger.sSuccess, "MQTT Interceptor performing connection accept for: " + driver.getId());
			}
			//We want to read the packet type + remaining length (max 4 bytes) + 2 Bytes (Length of Protocol Descriptor) + 4 bytes
			byte[] buf = new byte[11];
			// Reads the packet type byte and the first remaining-length byte.
			int bytesread = readBytes(in, buf, 0, 2);
			
			if(bytesread < 0) {
				throw new EOFException("Failed to parse MQTT Header: EOF Reached");
			}
			
			int i = 1;
			// While a length byte has its continuation bit set, one more byte is read. A fifth
			// length byte is rejected, so the buffer of 11 = 1 + 4 + 2 + 4 bytes is never overrun.
			while((buf[i] & (byte) 0x80) != 0) {
				if(i >= 4) {
					throw new IOException("Failed to parse MQTT Header: Invalid Remaining Length");
				}
				i++;
				bytesread = this.readBytes(in, buf, i, 1);
				if(bytesread < 0) {
					throw new EOFException("Failed to parse MQTT Header: EOF Reached");
				}				
			}
			// i now points just past the last length byte. With one length byte, i = 2, the next 6
			// bytes land at 2..7, and fullbuf has 8 bytes.
			i++;
			
			bytesread = this.readBytes(in, buf, i, 6);
			
			if(bytesread < 0) {
				throw new EOFException("Failed to parse MQTT Header: EOF Reached");
			}
			
			// fullbuf holds only the bytes actually read, not the whole 11-byte buffer.
			final byte[] fullbuf = new byte[i+6];
			System.arraycopy(buf, 0, fullbuf, 0, fullbuf.length);
			
			// The header bytes are pushed back so the driver can read the complete CONNECT packet
			// from the start.
			in.rollback(fullbuf);

			//Skip the 2 byte length of the protocol descriptor
			i += 2;
			
			// Only the first 4 bytes of the protocol name are compared with the mMQTTVersion
			// texts.
			String protocolType = new String(fullbuf, i, 4);

			mMQTTVersion version;
			if (mMQTTVersion.MQTT_3_1_1.toString().equals(protocolType)){
				if (fLogger.canLog(fLogger.sSuccess))
				{
					fLogger.println(fLogger.sSuccess, "MQTT interceptor identified connection as MQTT v3.1.1: " + driver.getId());
				}
				version = mMQTTVersion.MQTT_3_1_1;
			} else if (mMQTTVersion.MQTT_3_1.toString().equals(protocolType)){
				if (fLogger.canLog(fLogger.sSuccess))
				{
					fLogger.println(fLogger.sSuccess, "MQTT interceptor identified connection as MQTT v3.1: " + driver.getId());
				}
				version = mMQTTVersion.MQTT_3_1;
			} else {
				if (fLogger.canLog(fLogger.sFatal))
				{
					fLogger.println(fLogger.sFatal, "MQTT interceptor failed to identify potential MQTT connection: " + driver.getId());
				}
				throw new IOException("Failed to parse MQTT Header: Invalid Protocol Descriptor");
			}

			return  new mMQTTDriver(version, driver, in, out);
		} else {
			if (fLogger.canLog(fLogger.sFatal))
			{
				fLogger.println(fLogger.sFatal, "MQTT interceptor failed to identify potential MQTT connection, driver: " + driver.getId());
			}
			throw new IOException("MQTT interceptor failed to identify a potential MQTT connection");
		}
	}
	
	public ProtocolEventFactory createEventFactory(ProtocolDriver driver) {
		mMQTTVersion protocolVersion = ((mMQTTDriver) driver).getProtocolVersion();
		mEventFactory eventFactory = null;
		// Returns null for any other version, although createDriver only produces these two.
		if (protocolVersion == mMQTTVersion.MQTT_3_1_1) {
			eventFactory = new mEventFactory311(driver);
		} else if (protocolVersion == mMQTTVersion.MQTT_3_1) {
			eventFactory = new mEventFactory31(driver);
		}
		return eventFactory;
	}
	
	public void startConnection(ProtocolEventFactory eventFactory, ProtocolDriver driver) {
		
	}
	
	public void completeConnection(ProtocolEventFactory eventFactory, ProtocolDriver driver,
			cUserRequestManager urm) {
		
	}
	
	/**
	 * Loops until len bytes are read. A read returning 0 or less ends it early, and that value is
	 * returned in place of the partial count.
	 */
	private static int readBytes(fEventInputStream in, byte[] buf, int startPos, int len) throws IOException {
		int totalread = 0;
		while(totalread < len) {
			int bytesread = in.read(buf, startPos + totalread, len - totalread);
			if(bytesread <= 0) {
				return bytesread;
			}
			totalread+= bytesread;
		}
		return totalread;
	}

}
