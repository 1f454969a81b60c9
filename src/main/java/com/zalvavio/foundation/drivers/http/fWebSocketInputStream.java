package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.logger.fLogger;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class fWebSocketInputStream extends InputStream
{
    /**
     * WebSocket version 8 frame format:
     * 
     *    0                   1                   2                   3
     *    0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
     *   +-+-+-+-+-------+-+-------------+-------------------------------+
     *   |F|R|R|R| opcode|M| Payload len |    Extended payload length    |
     *   |I|S|S|S|  (4)  |A|     (7)     |             (16/63)           |
     *   |N|V|V|V|       |S|             |   (if payload len==126/127)   |
     *   | |1|2|3|       |K|             |                               |
     *   +-+-+-+-+-------+-+-------------+ - - - - - - - - - - - - - - - +
     *   |     Extended payload length continued, if payload len == 127  |
     *   + - - - - - - - - - - - - - - - +-------------------------------+
     *   |                               |Masking-key, if MASK set to 1  |
     *   +-------------------------------+-------------------------------+
     *   | Masking-key (continued)       |          Payload Data         |
     *   +-------------------------------- - - - - - - - - - - - - - - - +
     *   :                     Payload Data continued ...                :
     *   + - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - +
     *   |                     Payload Data continued ...                |
     *   +---------------------------------------------------------------+
     */
    
    private static final byte OP_CODE_CLOSE_VALUE = 0x8;
    private static final byte OP_CODE_PING_VALUE = 0x9;
    private static final byte OP_CODE_PONG_VALUE = 0xA;
    private static final byte PAYLOAD_LENGTH_MASK = (byte) 0x7F;
    
    private final InputStream myInputStream;
    private final fWebSocketProtocol myProtocolHandler;
    private final byte[] myMaskingKey;
    
    private int myMaskingKeyIdx;
    private long myAvailable;
    private boolean isClosed = false;

    
    //Fragmented frame buffer information
    private List<byte[]> frameBuffer = null;
    private int readFrameIndex = 0;
    private int readFramePos = 0;
    private int maxBufferSize;

    
    public fWebSocketInputStream(final InputStream stream, final fWebSocketProtocol protocolHandler)
    {
       myInputStream = stream;
       myAvailable = 0;
       myProtocolHandler = protocolHandler;
       myMaskingKey = new byte[4];
    }

    

    /**
     * @see java.io.InputStream#read
     */
    @Override
    public synchronized int read() throws IOException
    {
        int result = -1;
        while (myAvailable == 0 && !isClosed)
            readWebSocketHeader();
        
        if (myAvailable > 0)
        {
           myAvailable--;
           if (frameBuffer != null)
              return readFrameBuffer();

           result = myInputStream.read();
           
           if (result != -1)
           {
               result = (result & 0xFF) ^ (myMaskingKey[myMaskingKeyIdx % 4] & 0xFF);
               myMaskingKeyIdx++;
           }
        }


        return result;
    }


    /**
     * @see java.io.InputStream#read(byte[], int, int)
     */
    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException
    {
        if (myAvailable == 0)
        {
           readFromUnderlyingStream();           
           if (myAvailable == 0)
              return 0;
        }
        int bytesCopied = 0;

        if (frameBuffer != null)
        {
            bytesCopied = readFrameBuffer(b, off, len);
        }
        else
        {
            bytesCopied = readInternalStream(b, off, (int) Math.min(len, myAvailable));
        }
        myAvailable -= bytesCopied;
        return bytesCopied;
    }

    /**
     * @see java.io.InputStream#close
     */
    @Override
    public void close() throws IOException
    {
       isClosed = true;
       super.close();
    }

    /**
     * Read in a frame from the underlying stream.
     * 
     * @throws IOException
     */
    protected void readWebSocketHeader() throws IOException
    {
        final int firstByte = myInputStream.read();

        if (firstByte == -1)
            throw new IOException("Stream has been closed");

        final boolean finalFrame = (firstByte & 0x80) == 0x80;
        final int opCode = firstByte & 0xF;
      
        switch (opCode)
        {
            case OP_CODE_CLOSE_VALUE:
                myProtocolHandler.closeReceived();
                handleInterleavedControlFrame(opCode);
                break;
            case OP_CODE_PING_VALUE:
                myProtocolHandler.pingReceived();
                handleInterleavedControlFrame(opCode);
                break;
            case OP_CODE_PONG_VALUE:
                myProtocolHandler.pongReceived();
                handleInterleavedControlFrame(opCode);
                break;
            default :
                final int secondByte = myInputStream.read();
                final boolean isMasked = (secondByte & 0x80) > 0;

                // Read in the frame length, fields are delimited.
                long payloadLength = (secondByte & PAYLOAD_LENGTH_MASK);
                if (payloadLength == 126)
                {
                    payloadLength = (myInputStream.read() & 0xFF) << 8;
                    payloadLength += (myInputStream.read() & 0xFF);

                }
                else if (payloadLength == 127)
                {
                    payloadLength = ((long) (myInputStream.read() & 0XFF)) << 56;
                    payloadLength += ((long) (myInputStream.read() & 0XFF)) << 48;
                    payloadLength += ((long) (myInputStream.read() & 0XFF)) << 40;
                    payloadLength += ((long) (myInputStream.read() & 0XFF)) << 32;
                    payloadLength += ((long) (myInputStream.read() & 0XFF)) << 24;
                    payloadLength += ((long) (myInputStream.read() & 0XFF)) << 16;
                    payloadLength += ((long) (myInputStream.read() & 0XFF)) << 8;
                    payloadLength += ((long) (myInputStream.read() & 0XFF));
                }

                // Add the payload length to the available, the number of events availble will
                // actually be higher once all frame data is read in, but for the maintaining
                // the available count its the number of bytes that is important.
                myAvailable += payloadLength;
                
                if (maxBufferSize > 0 && myAvailable > maxBufferSize)
                {
                    fLogger.log.report(fLogger.sFailure, "IO : Input exceeded input buffer size");
                    throw new IOException("IO : Input exceeded input buffer size");
                }
                
                // We cannot allocate a buffer larger than maximum integer because arrays are int too
                if (payloadLength > Integer.MAX_VALUE)
                {
                    throw new IOException("IO : Cannot handle event of size "+payloadLength+" bytes.");
                }

                // its safe to cast to int from this point.
                int payloadLengthInt = (int) payloadLength;

                // Read in the masking key.
                if (isMasked)
                {
                   for (int k = 0; k < myMaskingKey.length; k++)
                   {
                      final int keyByte = myInputStream.read();
                      if (keyByte == -1)
                         throw new IOException("Stream has been closed");
                      myMaskingKey[k] = (byte) keyByte;
                   }
                }
                else
                {
                   myMaskingKey[0] = 0;
                   myMaskingKey[1] = 0;
                   myMaskingKey[2] = 0;
                   myMaskingKey[3] = 0;
                }
                
                // Recycle the masking key.
                myMaskingKeyIdx = 0;
                if (isClosed)
                   myAvailable = 0;

                if (finalFrame)
                {
                    if (opCode > 0)
                    {
                        if (fDriver.sDebug) fDriver.log("WebSocketInput stream " + hashCode() + " received single-frame event, size: " + payloadLength);
                            
                    }
                    else
                    {
                        if (fDriver.sDebug)
                        {
                            final StringBuilder sb = new StringBuilder();
                            sb.append("WebSocketInput stream ");
                            sb.append(hashCode());
                            sb.append(" received final frame index: ");
                            sb.append(frameBuffer.size());
                            sb.append(", size: ");
                            sb.append(payloadLength);
                            fDriver.log(sb.toString());
                        }
                        // Read final frame from stream into buffer
                        readFrameToBuffer(payloadLengthInt);
                    }
                }
                else
                {
                    // Start of new fragmented frame
                    if (opCode > 0)
                        frameBuffer = new ArrayList<byte[]>();
                    // Consecutive or final frame
                    if (fDriver.sDebug)
                    {
                        final StringBuilder sb = new StringBuilder();
                        sb.append("WebSocketInput stream ");
                        sb.append(hashCode());
                        sb.append(" received fragmented frame index: ");
                        sb.append(frameBuffer.size());
                        sb.append(", size: ");
                        sb.append(payloadLength);
                        fDriver.log(sb.toString());
                    }
                    // Read in frame from new fragment to buffer 
                    readFrameToBuffer(payloadLengthInt);

                    readWebSocketHeader();
                }
                break;
        }
    }

    
    /**
     * Forces all the data that is available on the base inputstream to 
     * be processed. This is used as a check to see if there is any
     * websocket frames sent that require protocol level handling. This handling
     * will result in available() returning a non 0 value.
     */
    public synchronized void readFromUnderlyingStream() throws IOException
    {
       if (myAvailable == 0 && myInputStream.available() > 0)
       {  
          readWebSocketHeader();
          notify();
       }
    }
    
    /**
     * @see java.io.InputStream#available()
     */
    @Override
    public synchronized int available() throws IOException
    {
        readFromUnderlyingStream();
        return (int)myAvailable;
    }
    
    /**
     * Continue reading the fragmented event if a control frame arrived in between its fragments.
     * @param opCode
     */
    private void handleInterleavedControlFrame(int opCode) throws IOException
    {
        final int secondByte = myInputStream.read();
        final int skip = (secondByte & PAYLOAD_LENGTH_MASK) + ((secondByte & 0x80) != 0 ? 4 : 0);
        for (int i = 0; i < skip; i++)
        {
            if (myInputStream.read() == -1)
                throw new IOException("Stream has been closed");
        }

        if (frameBuffer == null || frameBuffer.size() == 0)
            return;
        
        if (fDriver.sDebug)
        {
            final StringBuilder sb = new StringBuilder();
            sb.append("WebSocketInput stream ");
            sb.append(hashCode());
            sb.append(" received a control frame with opcode ");
            sb.append(opCode);
            sb.append(" in between a multi-fragment event.");
            fDriver.log(sb.toString());
        }
        readWebSocketHeader();
    }


    private void readFrameToBuffer(int payloadLength) throws IOException
    {
        byte[] byteFrame = new byte[payloadLength];
        readInternalStream(byteFrame, 0, byteFrame.length);
        frameBuffer.add(byteFrame);
    }

    /**
     * Read len bytes from input stream down into the byte buffer.
     * @param b
     * @param off
     * @param len
     * @return int
     * @throws IOException
     */
    private int readInternalStream(byte[] b, int off, int len) throws IOException
    {
        int bytesCopied = 0;

        // Copy bytes from input stream to byte array buffer.
        while (bytesCopied != len)
        {
            int read = myInputStream.read(b, off + bytesCopied, len - bytesCopied);
            if (read == -1)
                return -1;

            bytesCopied += read;
        }

        // Unmask the bytes in the byte array buffer.
        int i = 0;
        for (; i < len - 3; i += 4)
        {
            b[off + i] ^= myMaskingKey[myMaskingKeyIdx & 3];
            b[off + i + 1] ^= myMaskingKey[(myMaskingKeyIdx + 1) & 3];
            b[off + i + 2] ^= myMaskingKey[(myMaskingKeyIdx + 2) & 3];
            b[off + i + 3] ^= myMaskingKey[(myMaskingKeyIdx + 3) & 3];
            myMaskingKeyIdx += 4;
        }

        switch (len - i)
        {
            case 3:
                b[off + i + 2] ^= myMaskingKey[(myMaskingKeyIdx + 2) & 3];
            case 2:
                b[off + i + 1] ^= myMaskingKey[(myMaskingKeyIdx + 1) & 3];
            case 1:
                b[off + i] ^= myMaskingKey[myMaskingKeyIdx & 3];
        }
        myMaskingKeyIdx += len - i;
        
        return bytesCopied;
    }
    
    /**
     * Returns len bytes from the buffer in b
     * @param b
     * @param off
     * @param len
     * @return int
     * @throws EOFException
     */
    private int readFrameBuffer(byte[] b, int off, int len) throws EOFException
    {
        if (off < 0 || len < 0 || (len > b.length - off))
        {
            throw new IndexOutOfBoundsException();
        }
        if (frameBuffer == null || frameBuffer.size() == 0)
            throw new EOFException("End of frame buffer reached.");

        //get next frame
        byte[] nextFrame = frameBuffer.get(readFrameIndex);
        int remaining = nextFrame.length - readFramePos;
        int length = Math.min(len, remaining);
        System.arraycopy(nextFrame, readFramePos, b, off, length);
        
        if (len < remaining)
        {
            readFramePos += len;
            return length;
        }
        else
        {
            readFrameIndex++;
            readFramePos = 0;
            if (readFrameIndex == frameBuffer.size())
            {
                if (len > remaining)
                {
                    readFrameIndex = 0;
                    frameBuffer = null;
                    return length;
                }
                else
                {
                    readFrameIndex = 0;
                    frameBuffer = null;
                    return length;
                }
            }
            return (length + readFrameBuffer(b, off + length, len - length));
        }
    }
    
    /** 
     * Returns the next byte from the buffer
     * @return attribute value
     * @throws EOFException
     */
    private int readFrameBuffer() throws EOFException
    {
        if (frameBuffer == null || frameBuffer.size() == 0)
            throw new EOFException("End of frame buffer reached.");
        
        //get next frame
        byte[] nextFrame = frameBuffer.get(readFrameIndex);
        byte value = nextFrame[readFramePos++];
        if (readFramePos == nextFrame.length)
        {
            readFramePos = 0;
            readFrameIndex++;
            if (readFrameIndex == frameBuffer.size())
            {
                readFrameIndex = 0;
                frameBuffer = null;
            }
        }
        return value & 0xFF;
    }
    
   /**
     * Set the max event size to accept
     * @param maxbuffer
     */
    public void setMaxBufferSize(int maxbuffer)
    {
        maxBufferSize = maxbuffer;
    }
}
