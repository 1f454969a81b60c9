/*
 * Turns received multicast buffers into a byte stream for an asynchronous reader. push decrypts
 * each buffer when a decoder is set, first switching to the next queued key once a buffer's id
 * reaches that key's change point. It then passes non-empty payloads to handleCompleteMessage.
 * Until the stream marker appears, buffers are dropped; after it, the bytes that follow and all
 * later buffers go into the queue input stream, and the listener is signalled. execute drains
 * myProcessQueue into the same stream, and an overrun unlocks the stream, closes the listener and
 * notifies the manager.
 */
package com.zalvavio.foundation.drivers.multicast.client;

import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.multicast.changeKeyInfo;
import com.zalvavio.foundation.drivers.multicast.crypto.fBufferDecoder;
import com.zalvavio.foundation.drivers.multicast.fBuffer;
import com.zalvavio.foundation.drivers.multicast.fMulticastConstants;
import com.zalvavio.foundation.io.fByteArrayQueueInputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.threads.fTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import javax.crypto.BadPaddingException;

public class fMulticastInputStream implements fTask, fBufferStreamHandler {
	/**
	 * Raw list of byte arrays. Removals happen under this object's lock in execute.
	 */
	protected final LinkedList myProcessQueue;
	private final fMulticastReceiverManager myManager;
	private final fAsyncReadListener myListener;
	private final fByteArrayQueueInputStream myIn = new fByteArrayQueueInputStream();
	private final fBufferDecoder myDecoder;
	private boolean isQueued;
	/**
	 * True once the marker has been seen; reset sets it back to false, so the marker must appear
	 * again.
	 */
	private boolean isLocked;
	private boolean isClosed;
	/**
	 * Pending key changes in arrival order; the head is the next one to apply.
	 */
	private LinkedList<changeKeyInfo> rollingCodes;
	
	public fMulticastInputStream(fMulticastReceiverManager manager,
			fBufferDecoder decoder, fAsyncReadListener listener) throws IOException {
		myListener = listener;
		myProcessQueue = new LinkedList();
		myManager = manager;
		isQueued = false;
		isLocked = false;
		isClosed = false;
		myDecoder = decoder;
		rollingCodes = new LinkedList<changeKeyInfo>();
	}

	public synchronized void push(fBuffer buffer){
		if (isClosed) {
			return;
		}
		byte[] data = buffer.getData();
		if (myDecoder != null) {
			try {
				if (rollingCodes.size()>0){
					long changeNext=rollingCodes.getFirst().getMyChangekeyAt();
					// Example: with the head change at id 500, buffers up to 499 decode with the
					// current key, and buffer 500 switches keys before it is decoded. An id of -1
					// or a change point of 0 never triggers a switch.
					if (buffer.getId()!=-1 && changeNext!=0 && buffer.getId() == changeNext) changeEncodingKey();
				}
				data = myDecoder.decode(buffer.getId(), data, data.length);
				// The decoded bytes replace the buffer's data, so the length check below sees the
				// decrypted payload.
				buffer.setData(data);
			} catch (Exception e) {
				if (e instanceof BadPaddingException) {
					fLogger.println(fLogger.sFailure, "Bad AES Decryption key");
				}
				fLogger.println(fLogger.sFailure, e);
				// A buffer that fails to decode is dropped and never reaches the stream.
				return;
			}
		}
		if (buffer.getData().length != 0) {
			handleCompleteMessage(buffer);
		}
	}

	protected void handleCompleteMessage(fBuffer buffer) {
		byte[] data = buffer.getData();
		if (!isLocked) {
			// Scan for the stream marker and drop everything before it
			for (int i = 0; i < data.length; i++) {
				// Candidate positions are bytes equal to 8 that have at least five bytes from i to
				// the end of the array.
				if (data[i] == 8
						&& i + 5 <= data.length) {
					boolean found = true;
					for (int j = 0; j < fMulticastConstants.sMyMarker.length; j++) {
						if (data[i+j] != fMulticastConstants.sMyMarker[j]) {
							found = false;
						}
					}
					if (found) {
						// Keeps only the bytes after i + 5. Example: length 20 with a match at i =
						// 3 gives a 12-byte copy starting at index 8.
						byte[] tmp = fMemoryManager.getInstance()
								.allocateBuffer((data.length-(i+5)));
						System.arraycopy(data, i + 5, tmp, 0, tmp.length);
						data = tmp;
						isLocked = true;
						break;
					}
				}
			}
			// With no marker found, the whole buffer is discarded.
			if (!isLocked) {
				return;
			}
		}
		
		myIn.push(data);
		try {
			myListener.dataReady();
		} catch (IOException e) {
			fLogger.println(e);
		}
	}

	public int getBufferSize() {
		return myIn.getQueueSize();
	}

	public void bufferOverRun() {
		reset();
	}

	protected void reset() {
		isLocked = false;
		if (myListener != null) {
			myListener.close();
		}
		myManager.receivedReset();
	}

	public InputStream getInputStream() {
		return myIn;
	}

	public void execute() {
		// A closed input stream closes the listener even before the isClosed check.
		if (myIn.isClosed()) {
			try {
				myListener.close();
			} catch (Exception e) {
				fLogger.println(e);
			}
		}
		if (isClosed) {
			return;
		}
		while (myProcessQueue.size() != 0) {
			byte[] data = null;
			// The size is checked again under the lock because the loop condition reads it outside
			// the lock.
			synchronized (this) {
				if (myProcessQueue.size() == 0) {
					return;
				}
				data = (byte[]) myProcessQueue.removeFirst();
			}
			if (data == null) {
				continue;
			}

			try {
				synchronized (myIn) {
					myIn.push(data);
				}
				myListener.dataReady();
				data = null;
			} catch (Exception e) {
				fLogger.println(e);
				continue;
			}
			
		}
	}

	public synchronized boolean reQueue() {
		if (isClosed) {
			return false;
		}
		// Reports whether more queued data remains for another run.
		isQueued = myProcessQueue.size() != 0;
		return isQueued;
	}
	
	//Security
	public void changeEncodingKey(long myChangekeyAt,byte[] newDecodingKey,byte[] cookie){
		// Appended in order; push applies them one at a time as buffer ids reach each change
		// point.
		rollingCodes.addLast(new changeKeyInfo(myChangekeyAt, newDecodingKey, cookie));
	}
	
	private void changeEncodingKey(){
		try{
			// Only called when the list is non-empty; any failure while switching keys is logged,
			// and decoding continues.
			changeKeyInfo myChangeKeyInfo=rollingCodes.removeFirst();
			myDecoder.changeKey(myChangeKeyInfo.getMyNewKey(),myChangeKeyInfo.getCookie());
		}catch (Exception e) {
			fLogger.println(e);
		}
	}

	public synchronized void close() {
		try {
			isClosed = true;
			myProcessQueue.clear();
			rollingCodes.clear();
			// After this, push returns early on isClosed before it can touch the list.
			rollingCodes=null;
			myIn.close();
		} catch (Exception e) {
			fLogger.println(e);
		}
	}

}
