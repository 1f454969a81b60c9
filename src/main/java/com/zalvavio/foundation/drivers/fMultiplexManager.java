/*
 * Carries many logical connections, each an fMultiplexDriver keyed by an int id, over one
 * underlying fDriver. Every frame is a one-byte command, a big-endian channel id, a length field
 * for data frames only, and a sequence number. create, send and close write frames under the
 * output stream's lock, and handleRead parses incoming frames to open, feed or close channels.
 * handleRead runs either on an fStreamReader thread looping in run, or as a read-pool task that
 * dataReady queues when the driver supports async reading. start must be called after construction
 * to choose between these, and any read or write failure ends in handleDriverFailure, which closes
 * every channel and the base driver.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.io.fConnectionAsyncReadHandler;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThread;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class fMultiplexManager implements fAsyncReadListener, fTask {
	private final Object dataReadyLock = new Object();
	/**
	 * Command bytes, sent as the first byte of each frame and switched on in handleRead.
	 */
	private static final byte sData = 0x10;
	private static final byte sOpen = 0x20;
	private static final byte sUserOpen = 0x25;

	private static final byte sClose = 0x30;

	/**
	 * Largest chunk readFromStream pushes to a channel at once, 10240 bytes.
	 */
	private static final int sBufferSize = 0x2800;
	private static final boolean sDebug = fEnvironment.isDebugEnabled("multiplex");
	/**
	 * Channels by id, guarded by its own monitor rather than this manager's lock.
	 */
	private final Long2ObjectOpenAddressingHashMap<fMultiplexDriver> myInstances;
	private final fAcceptHandler myServer;
	private final Closer closer;
	public final Object myReconnectMutex = new Object();
	private fStreamReader myReader;
	private fDriver myDriver;
	private OutputStream myOS;
	private InputStream myIS;
	private boolean isOpen;
	private boolean isQueued;
	/**
	 * Next id handed out by create(String). It starts at 1, so locally opened channels never take
	 * id 0, which start and reconnectDriver give to create(0).
	 */
	private int myCount = 0;
	/**
	 * Sequence number stamped on each outgoing frame, incremented per frame.
	 */
	private int myTXId = 0;
	/**
	 * Expected sequence number of the next incoming frame; a mismatch is only logged in debug
	 * mode.
	 */
	private int myRXId = 0;
	/**
	 * isStarted and isDataReady, both guarded by dataReadyLock, let a dataReady that arrives
	 * before start be replayed once start completes.
	 */
	private boolean isStarted;
	private boolean isDataReady;

	public fMultiplexManager(fDriver driver, fAcceptHandler handler) throws IOException {
		// Stacking one multiplexer on another channel is refused.
		if (driver instanceof fMultiplexDriver) {
			throw new IOException("Can not create multiplex driver on top of another");
		}
		myReader = null;
		myDriver = driver;
		if (handler != null) {
			// An HTTP server driver is unwrapped so that incoming opens go to its inner accept
			// handler.
			if (handler instanceof fServerHTTPDriver) {
				handler = ((fServerHTTPDriver) handler).myAcceptHandler;
			}
			myServer = handler;
		} else {
			myServer = null;
		}
		myInstances = new Long2ObjectOpenAddressingHashMap<>();
		myOS = myDriver.getOutputStream();
		myIS = myDriver.getInputStream();
		myCount = 1;
		isOpen = true;
		isQueued = false;
		isStarted = false;
		closer = new Closer(this);
	}

	/**
	 * In async mode, channel 0 takes over the base driver's current listener and this manager
	 * becomes the driver's listener, so raw bytes reach handleRead first. Otherwise a daemon
	 * reader thread is started.
	 */
	public void start() throws IOException {
		if (myDriver.supportAsyncReading()) {
			try {
				fMultiplexDriver freeMultiplexDriver0 = create(0);
				freeMultiplexDriver0.registerListener(myDriver.getListener());
				myDriver.registerListener(this);
			} catch (Exception e) {
				throw new IOException(e.getMessage());
			}
			// Replays a dataReady that came in before isStarted was set; doing this under the same
			// lock as dataReady means no notification can be lost between the two.
			synchronized (dataReadyLock) {
				isStarted = true;
				if (isDataReady) {
					dataReady();
				}
			}
			if (myOS instanceof MonitoredOutputStream) {
				OutputStream os = ((MonitoredOutputStream) myOS).getBaseOutputStream();
				if (os instanceof fNIOOutputStream) {
					((fNIOOutputStream) os).registerCallback(null);
				}
			}
		} else {
			synchronized (this) {
				myReader = new fStreamReader();
			}
		}
	}

	/**
	 * Opens a channel from this side: it registers the next local id and sends an sOpen frame, or
	 * an sUserOpen frame when a subject is given. myCount is only advanced after the frame is
	 * flushed. Any exception from the map put is reported as duplicate ids.
	 */
	public synchronized fMultiplexDriver create(String subject) throws IOException {
		fMultiplexDriver d = new fMultiplexDriver(myCount, this, myDriver.myAuthHandler);
		try {
			synchronized (myInstances) {
				myInstances.put(myCount, d);
			}
		} catch (Exception e) {
			throw new IOException("Duplicate multiplex Ids");
		}
		if (subject == null) {
			// 9 bytes: the command, then a 4-byte id and a 4-byte sequence number, with no length
			// field because len is -1.
			byte[] buffer = new byte[9];
			synchronized (myOS) {
				packHeader(buffer, sOpen, myCount, -1, myTXId++);
				myOS.write(buffer);
			}
		} else {
			// 9 header bytes, plus 2 bytes of subject length, plus the subject itself.
			byte[] buffer = new byte[9 + subject.length() + 2];
			synchronized (myOS) {
				packHeader(buffer, sUserOpen, myCount, -1, myTXId++, fStringByteConverter.convert(subject));
				myOS.write(buffer);
			}
		}
		myOS.flush();
		myCount++;
		return d;
	}

	/**
	 * Registers a channel under an id chosen elsewhere and sends nothing. It is used for channel 0
	 * and for opens received from the peer. Asking for id 0 again returns the existing channel.
	 */
	public synchronized fMultiplexDriver create(int id) throws IOException {
		if (!isOpen) {
			if (sDebug) {
				log("Multiplexed manager has been closed, no new drivers can be created");
			}
			throw new IOException("Multiplexed manager has been closed, no new drivers can be created");
		}
		if (id == 0 && find(id) != null) {
			return find(id);
		}
		fMultiplexDriver d = new fMultiplexDriver(id, this, myDriver.myAuthHandler);
		try {
			synchronized (myInstances) {
				myInstances.put(id, d);
			}
			return d;
		} catch (Exception e) {
			throw new IOException("Duplicate multiplex ids");
		}
	}

	/**
	 * Moves the manager onto a new base driver. The map is cleared without closing the old
	 * channels, and the ids and both sequence counters restart. An existing reader thread is kept
	 * rather than started again.
	 */
	public synchronized void reconnectDriver(fDriver driver) throws IOException {
		synchronized (myInstances) {
			myInstances.clear();
		}
		myDriver = driver;
		myCount = 1;
		myTXId = 0;
		myRXId = 0;
		myOS = myDriver.getOutputStream();
		myIS = myDriver.getInputStream();
		isOpen = true;
		isQueued = false;
		if (myDriver.supportAsyncReading()) {
			try {
				create(0).registerListener(myDriver.getListener());
				myDriver.registerListener(this);
			} catch (Exception e) {
				throw new IOException(e.getMessage());
			}
		} else {
			if (myReader == null) {
				myReader = new fStreamReader();
			} else {
				if (sDebug) {
					log("reconnectDriver - already have a reader");
				}
			}
		}
	}

	@Override
	public boolean isSecure() {
		return myDriver.isSecure();
	}

	public String getID() {
		return myDriver.getId();
	}

	/**
	 * Sends a close frame for the id and forgets the channel. When it was the last one, the
	 * manager is marked closed and the base driver is shut down.
	 */
	public synchronized void close(int id) throws IOException {
		byte[] buf = new byte[9];
		synchronized (myOS) {
			packHeader(buf, sClose, id, -1, myTXId++);
			myOS.write(buf);
		}
		myOS.flush();
		fMultiplexDriver m = remove(id);
		if (m != null) {
			if (sDebug) {
				log("closed requested for (ID:" + myDriver.getId() + ")(Local:" + myDriver.getLocalId() + ")-" + id + " Vended:" + myInstances.size());
			}
		} else {
			if (sDebug) {
				log("No known vended driver (ID:" + myDriver.getId() + ")(Local:" + myDriver.getLocalId() + ")-" + id + " Vended:" + myInstances.size());
			}
		}
		if (myInstances.size() == 0) {
			if (sDebug) {
				log("Closing base driver (ID:" + myDriver.getId() + ")(Local:" + myDriver.getLocalId() + ")");
			}
			try {
				isOpen = false;
				try {
					// The sleep runs while this manager's lock is held, so for 100 ms other
					// synchronized calls such as send and create wait.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// NOOP
				}
				myDriver.close();
			} catch (fException e) {
				// ignore
			}
		}
	}

	public String getLocalId() {
		return myDriver.getLocalId();
	}

	public fDriver getDriver() {
		return myDriver;
	}

	public fConnectionDetails getConnectionDetails() {
		return myDriver.getConnectionDetails();
	}

	public fSubject getSubject() {
		return myDriver.getSubject();
	}

	public String getType() {
		return myDriver.getType();
	}

	public boolean isConnected() {
		return !myDriver.isClosed;
	}

	/**
	 * Reads and handles exactly one frame. Its command byte tells how many header bytes follow: 12
	 * for data, 8 for open and close, and 10 plus the subject for a user open.
	 */
	private void handleRead() throws IOException {
		int com = -1;
		synchronized (myIS) {
			com = myIS.read();
		}
		switch (com) {
		case -1:
			throw new IOException("Stream closed");
		case sData: {
			int id;
			int len;
			int rxId;
			int rc;
			boolean clearStream = false;
			// id, payload length and sequence number, each 4 bytes big-endian.
			byte[] b = new byte[12];
			synchronized (myIS) {
				readComplete(b);
				id = unpackHeader(b, 0);
				len = unpackHeader(b, 4);
				rxId = unpackHeader(b, 8);
				if (sDebug) {
					log("Receiving " + len + " bytes");
					if (rxId != myRXId) {
						log("Data RX id out of sync <" + rxId + " - " + myRXId + "> Len:" + len + " (ID:" + myDriver.getId() + ")(Local:" + myDriver.getLocalId()
								+ ")-" + id);
					}
				}
				myRXId = rxId + 1;
				fMultiplexDriver d = find(id);
				// Payload for an unknown channel is read and thrown away byte by byte so the next
				// frame starts at the right place; a close frame is then sent back for that id.
				if (d == null) {
					if (sDebug) {
						log("clearing stream for unknown driver " + id + " len:" + len);
					}
					clearStream = true;
					while (len != 0) {
						rc = myIS.read();
						if (rc == -1) {
							throw new IOException("Socket closed");
						}
						len--;
					}
				} else {
					readFromStream(d, len);
				}
			}
			// close runs after the input stream lock is released, so that lock isn't held while
			// close takes this manager's lock and writes.
			if (clearStream) {
				close(id);
			}
			break;
		}
		case sOpen: {
			byte[] b = new byte[8];
			int id;
			// The 8 header bytes are consumed even when there is no server handler, so the stream
			// stays aligned on frame boundaries.
			readComplete(b);
			if (myServer != null) {
				id = unpackHeader(b, 0);
				int rxId = unpackHeader(b, 4);
				if (rxId != myRXId) {
					if (sDebug) {
						log("Open RX id out of sync <" + rxId + " - " + myRXId + "> (ID:" + myDriver.getId() + ")(Local:" + myDriver.getLocalId() + ")-" + id);
					}
				}
				myRXId = rxId + 1;

				// A peer-initiated channel keeps the peer's id and is handed to the accept handler
				// together with the driver that vended the base connection.
				fMultiplexDriver newDriver = create(id);
				if (sDebug) {
					log("New driver : " + id + " Size:" + myInstances.size() + " (ID:" + myDriver.getId() + ")(Local:" + myDriver.getLocalId() + ")-" + id);
				}
				myServer.accept(newDriver, (fServerDriver) myDriver.getVendingDriver());
			}
			break;
		}
		case sUserOpen: {
			byte[] b = new byte[10];
			int id;
			readComplete(b);
			if (myServer != null) {
				id = unpackHeader(b, 0);
				int rxId = unpackHeader(b, 4);
				if (rxId != myRXId) {
					if (sDebug) {
						log("Open RX id out of sync <" + rxId + " - " + myRXId + "> (ID:" + myDriver.getId() + ")(Local:" + myDriver.getLocalId() + ")-" + id);
					}
				}
				myRXId = rxId + 1;

				// Two-byte big-endian subject length; for example, bytes 0x00 0x05 give 5 bytes of
				// subject to read next.
				int subjectLen = (b[8] << 8) + (b[9] & 0xff);
				byte[] subject = new byte[subjectLen];
				readComplete(subject);

				fMultiplexDriver newDriver = create(id);
				// The received user name is lowercased and paired with the host of the new
				// channel's existing subject.
				newDriver.setSubject(new fSubject(fStringByteConverter.convert(subject).toLowerCase(), newDriver.getSubject().getHost()));
				if (sDebug) {
					log("New driver : " + id + " Size:" + myInstances.size() + " (ID:" + myDriver.getId() + ")(Local:" + myDriver.getLocalId() + ")-" + id
							+ " username " + newDriver.getSubject().getUser());
				}
				myServer.accept(newDriver, (fServerDriver) myDriver.getVendingDriver());
			}
			break;
		}
		case sClose: {
			byte[] b = new byte[8];
			int id;
			readComplete(b);
			id = unpackHeader(b, 0);
			int rxId = unpackHeader(b, 4);
			if (rxId != myRXId) {
				if (sDebug) {
					log("Close RX id out of sync <" + rxId + " - " + myRXId + ">");
				}
			}
			myRXId = rxId + 1;
			fMultiplexDriver vd = remove(id);
			if (vd != null) {
				if (sDebug) {
					log("close driver : " + id + " Left:" + myInstances.size() + " TXID:" + myTXId + " (ID:" + myDriver.getId() + ")(Local:" + myDriver.getLocalId()
							+ ")-" + id);
				}
				// A failure to close the channel becomes an IOException, which makes the caller
				// (run or execute) tear down the whole manager.
				try {
					vd.close();
				} catch (fException e) {
					throw new IOException(e.getMessage());
				}
			} else {
				if (sDebug) {
					log("close unknown driver : " + id);
				}
			}
			break;
		}
		// An unknown command means the framing can no longer be trusted, so every channel is
		// failed.
		default:
			handleDriverFailure(new Exception("Unknown command received : " + com));
		}
	}

	/**
	 * Reader-thread loop: handles frames until isOpen goes false. Any throwable stops the loop and
	 * clears myReader. A full teardown runs only if the base driver isn't already closed and
	 * channels remain.
	 */
	public void run() {
		while (isOpen) {
			try {
				handleRead();
			} catch (Throwable e) {
				synchronized (this) {
					isOpen = false;
					myReader = null;
				}
				if (!myDriver.isClosed && myInstances.size() != 0) {
					handleDriverFailure(e);
				}
			}
		}
	}

	// The map has its own lock, held only briefly: the reader thread must not wait for this
	// manager's lock, which send() holds while a write blocks.
	private fMultiplexDriver find(long id) {
		synchronized (myInstances) {
			return myInstances.get(id);
		}
	}

	/**
	 * Takes only the map's own lock, like find.
	 */
	private fMultiplexDriver remove(long id) {
		synchronized (myInstances) {
			return myInstances.remove(id);
		}
	}

	/**
	 * Closes every channel and then the base driver. A null argument is the request from Closer
	 * rather than an error. The channels are copied under the map lock and closed after it is
	 * released, and each close error is swallowed so one failing channel doesn't stop the rest.
	 */
	private void handleDriverFailure(Throwable e) {
		if (e == null) {
			fLogger.println(fLogger.sInformative, "Unknown Exception");
		} else if (e instanceof EOFException) {
			fLogger.log.report(fLogger.sWarning, "Driver error - " + e);
		} else {
			fLogger.println(e);
		}
		ArrayList<fMultiplexDriver> v = new ArrayList<fMultiplexDriver>();
		synchronized (myInstances) {
			Iterator<fMultiplexDriver> i = myInstances.iterator();
			while (i.hasNext()) {
				Object o = i.next();
				v.add((fMultiplexDriver) o);
			}
		}
		Iterator<fMultiplexDriver> i = v.iterator();
		while (i.hasNext()) {
			fMultiplexDriver dr = i.next();
			try {
				dr.close();
			} catch (Exception e1) {
				// NOOP
			}
		}
		try {
			myDriver.close();
		} catch (Exception e1) {
			fLogger.println(e1);
		}
		isOpen = false;
	}

	/**
	 * Writes one data frame for channel id. A null or empty array only flushes. Errors never reach
	 * the caller: they tear the manager down instead.
	 */
	protected synchronized void send(int id, byte[] b) {
		try {
			if (b == null || b.length == 0) {
				myOS.flush();
				return;
			}
			// protocol first
			synchronized (myOS) {
				// 13 bytes: the command, id, length and sequence number. The header and payload
				// are written under one myOS lock so frames from concurrent senders can't
				// interleave.
				byte[] buf = new byte[9 + 4];
				packHeader(buf, sData, id, b.length, myTXId++);
				myOS.write(buf);
				// now data
				myOS.write(b);
				if (sDebug) {
					log("Sending TX  <" + myTXId + "> Len:" + b.length + " (ID:" + myDriver.getId() + ")(Local:" + myDriver.getLocalId() + ")-" + id);
				}
			}
			myOS.flush();
		} catch (Throwable e) {
			handleDriverFailure(e);
		}
	}

	/**
	 * Copies len payload bytes into pooled buffers and pushes them to the channel. For example,
	 * len 25000 gives two 10240-byte buffers and one 4520-byte buffer. The listener is told after
	 * the first full buffer, so the consumer can start early, and again at the end; with len 0 it
	 * is told once.
	 */
	private void readFromStream(fMultiplexDriver d, int len) throws IOException {
		byte[] buf;
		int l = len;
		boolean notified = false;
		while (l >= sBufferSize) {
			buf = fMemoryManager.getInstance().allocateBuffer(sBufferSize);
			readComplete(buf);
			l -= sBufferSize;
			d.push(buf);
			if (!notified) {
				notified = true;
				if (d.myListener != null) {
					d.myListener.dataReady();
				}
			}
		}
		if (l > 0) {
			buf = fMemoryManager.getInstance().allocateBuffer(l);
			readComplete(buf);
			d.push(buf);
		}
		if (d.myListener != null) {
			d.myListener.dataReady();
		}
	}

	/**
	 * Blocks until buf is completely filled, and throws EOFException if the stream ends first.
	 */
	private void readComplete(byte[] buf) throws IOException {
		int i = 0;
		synchronized (myIS) {
			while (i < buf.length) {
				int read = myIS.read(buf, i, buf.length - i);
				i += read;
				if (read == -1) {
					throw new EOFException("Socket Stream reach EOF");
				}
			}
		}
	}

	/**
	 * Reads four bytes at offset as a big-endian int; for example, 00 00 01 02 gives 258.
	 */
	private int unpackHeader(byte[] buf, int offset) {
		long l = 0;
		int shift = 24;
		for (int i = 0; i < 4; i++) {
			l = ((((long) buf[i + offset]) & 0xff) << shift) | l;
			shift -= 8;
		}
		return (int) l;
	}

	/**
	 * Writes the command at dest[0], then the id, the length (left out when len is -1) and txId,
	 * each as 4 big-endian bytes. dest must hold 9 bytes without the length or 13 with it.
	 */
	private static void packHeader(byte[] dest, byte command, int id, int len, int txId) {
		dest[0] = command;
		int on = 1;
		int shift = 24;
		for (int i = 0; i < 4; i++) {
			dest[on++] = (byte) ((id >> shift) & 0xff);
			shift -= 8;
		}

		if (len != -1) {
			shift = 24;
			for (int i = 0; i < 4; i++) {
				dest[on++] = (byte) ((len >> shift) & 0xff);
				shift -= 8;
			}

		}

		shift = 24;
		for (int i = 0; i < 4; i++) {
			dest[on++] = (byte) ((txId >> shift) & 0xff);
			shift -= 8;
		}
	}

	/**
	 * Same layout, followed by the subscription's length in 2 big-endian bytes (only its low 16
	 * bits are kept) and its bytes. dest must have room for all of them.
	 */
	private static void packHeader(byte[] dest, byte command, int id, int len, int txId, byte[] subscription) {
		dest[0] = command;
		int on = 1;
		int shift = 24;
		for (int i = 0; i < 4; i++) {
			dest[on++] = (byte) ((id >> shift) & 0xff);
			shift -= 8;
		}

		if (len != -1) {
			shift = 24;
			for (int i = 0; i < 4; i++) {
				dest[on++] = (byte) ((len >> shift) & 0xff);
				shift -= 8;
			}

		}
		shift = 24;
		for (int i = 0; i < 4; i++) {
			dest[on++] = (byte) ((txId >> shift) & 0xff);
			shift -= 8;
		}
		dest[on++] = (byte) (subscription.length >> 8);
		dest[on++] = (byte) (subscription.length & 0xff);
		System.arraycopy(subscription, 0, dest, on, subscription.length);
	}

	/**
	 * In debug mode, writes the message both to standard error and to the logger.
	 */
	private static void log(String log) {
		if (sDebug) {
			System.err.println(log);
			fLogger.println(fLogger.sFailure, "MultiplexManager: " + log);
		}
	}

	/**
	 * Reader thread for drivers without async reading. It starts itself in its constructor and is
	 * a daemon, so it doesn't keep the JVM alive.
	 */
	public final class fStreamReader extends fThread {
		public fStreamReader() {
			super();
			setDaemon(true);
			setName("UM-MultiplexStreamReader");
			start();
		}

		@Override
		public void run() {
			fMultiplexManager.this.run();
		}
	}

	/**
	 * Listener callback from the base driver. Before start it only records that data is waiting.
	 * After start it queues this task on the read pool, at most once until reQueue clears
	 * isQueued.
	 */
	@Override
	public void dataReady() throws IOException {
		synchronized (dataReadyLock) {
			if (!isStarted) {
				isDataReady = true;
				return;
			}
			if (!isQueued) {
				isQueued = true;
				fThreadPool.getReadPool().addTask(this);
			}
		}
	}

	@Override
	public void close() {
		closer.scheduleCloser();
	}

	/**
	 * Handles frames for as long as the input stream reports bytes available, so a partial frame
	 * is read with blocking calls once its first byte is present.
	 */
	@Override
	public void execute() {
		try {
			while (myIS.available() != 0) {
				handleRead();
			}
		} catch (Exception e) {
			handleDriverFailure(e);
		}
	}

	/**
	 * Checks again under dataReadyLock whether input is waiting and returns the result. When none
	 * is, isQueued is cleared so the next dataReady can queue this task again, and the base driver
	 * is told to resume reading. Once the manager is closed it returns false.
	 */
	@Override
	public boolean reQueue() {
		if (isOpen) {
			synchronized (dataReadyLock) {
				try {
					isQueued = myIS.available() != 0;
					if (!isQueued) {
						myDriver.resumeReading();
					}
					return isQueued;
				} catch (IOException e) {
					handleDriverFailure(e);
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Runs handleDriverFailure(null) on the close pool. Its own isQueued flag keeps at most one
	 * pending run, and the flag is cleared when the teardown finishes so a later close can
	 * schedule another.
	 */
	private static class Closer implements fTask {

		private final fMultiplexManager myManager;
		boolean isQueued = false;

		Closer(fMultiplexManager handler) {
			this.myManager = handler;
		}

		synchronized void scheduleCloser() {
			if (isQueued) {
				return;
			} else {
				isQueued = true;
				fConnectionAsyncReadHandler.getClosePool().addTask(this);
			}
		}

		@Override
		public void execute() {
			myManager.handleDriverFailure(null);
			synchronized (this) {
				isQueued = false;
			}
		}

		@Override
		public boolean reQueue() {
			return false;
		}
	}
}
