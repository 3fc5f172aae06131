/*
 * Reassembles frames from a socket's byte stream and hands each message inside to the subclass.
 * recv copies bytes first into the frame header, whose decoded value gives the body length, then
 * into rcvbuf. Because rread persists between calls, a frame may span several recv calls and one
 * call may finish several frames. Each complete body goes to handlePayload, which reads the
 * trailing original size, decompresses if needed, and passes the result to onData to split into
 * type-length-value records for onMessage.
 */
package com.gardedor.core.protocol.net;

import com.gardedor.common.Compression;
import com.gardedor.common.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;

/**
 * Class that wraps Java {@link java.nio.channels.SocketChannel} and implements the gardedor protocol specific logic.
 */
public abstract class TcpConnection {
    
    
    /**
     * Receives data positioned at the message body and limited to its end; onData resets position
     * and limit afterwards, so the callee may read any amount.
     */
    public abstract void onMessage(MessageType type, ByteBuffer data);
    
    private final Frame frame = new Frame();
    private final SocketChannel socketChannel;
    /**
     * Bytes of the current frame received so far, header bytes included.
     */
    private int rread;
    /**
     * Body length decoded from the header; 0 while the header is incomplete.
     */
    private int rcvbufSize;
    /**
     * Reused across frames and replaced only when a frame needs more capacity.
     */
    private ByteBuffer rcvbuf;
    
    private final Compression compression = Compression.getDefault();
    
    public TcpConnection(SocketChannel socket) {
        socketChannel = socket;
    }
    
    private void onData(ByteBuffer data) throws Exception {
        
        int globalLimit = data.limit();
        
        while(data.hasRemaining()) {
        
            byte messageType = data.get();
            int messageSize = data.getInt();
            
            MessageType mt = MessageType.fromValue(messageType);
            if(MessageType.UNSPEC == mt) {
                throw new Exception("Incorrect message type.");
            }
            
            int limit = data.position() + messageSize;
            if(limit > data.capacity()) {
                throw new Exception("Invalid messageSize: " + messageSize);
            }
            
            data.limit(limit);
            onMessage(mt, data);
            // Skips to the end of the body however much onMessage read, then restores the overall
            // limit for the next record.
            data.position(limit);
            data.limit(globalLimit);
        }
        
    }
    
    
    private void handlePayload() throws Exception {
        
        rcvbuf.flip();
        
        // The body ends with the 4-byte original size written by Payload.pack, and the csz bytes
        // before it are the stored data.
        int csz = rcvbuf.remaining() - 4;
        rcvbuf.position(csz);
        int osz = rcvbuf.getInt();
        if(osz < 0 || osz > Payload.MAX_SZ + Frame.HEADER_SZ) {
            throw new Exception("Data corrupted. Incorrect uncompressed size: " + osz);
        }
        
        ByteBuffer out = null;
        // The sender compresses only when that shrinks the data, so an original size larger than
        // the stored size marks compressed data; e.g. csz 300 and osz 1000 decompress into a
        // 1000-byte array, and any other result count fails.
        if(osz > csz) {
            byte[] odata = new byte[osz];
            
            int oSize = compression.decompress(rcvbuf.array(), csz, odata, osz);
            
            if(oSize != osz) {
                throw new Exception("Decompression failure. Data corrupted.");
            }
            
            out = ByteBuffer.wrap(odata);
            out.order(ByteOrder.BIG_ENDIAN);
        }
        
        // Uncompressed case, where csz equals osz, so the stored bytes are copied as they are.
        if(out == null) {
            out = ByteBuffer.allocate(osz);
            out.order(ByteOrder.BIG_ENDIAN);
            out.put(rcvbuf.array(), 0, csz);
        }
        
        out.rewind();
        onData(out);
    }
    
    public final void recv(ByteBuffer data) throws Exception {
        
        // Expects data in write mode, as after a channel read; it is cleared at the end so the
        // caller can read into it again.
        data.flip();
        
        while(data.hasRemaining()) {
        
            // The header has just filled, so its body length is decoded and checked, and rcvbuf is
            // grown if needed.
            if(rread == frame.header.capacity()) {
                rcvbufSize = frame.decode();
                // payload must hold more than the trailing 4-byte original size
                if(4 >= rcvbufSize || rcvbufSize > Payload.MAX_SZ + Frame.HEADER_SZ) {
                    throw new Exception("Data corrupted. Incorrect payload size: " + rcvbufSize);
                }
                
                if(null == rcvbuf || rcvbuf.capacity() < rcvbufSize) {
                    rcvbuf = ByteBuffer.allocate(rcvbufSize);
                    rcvbuf.order(ByteOrder.BIG_ENDIAN);
                }
            }
            
            int toRead;
            ByteBuffer bb;
            
            if(frame.header.capacity() > rread) {
                toRead = frame.header.capacity() - rread;
                bb = frame.header;
            }else {
                // Body bytes still missing; e.g. with rcvbufSize 100 and rread at header capacity
                // plus 30, 70 remain.
                toRead = rcvbufSize + frame.header.capacity() - rread;
                bb = rcvbuf;
            }
            // Takes only what this call has; the rest of the frame waits for the next recv.
            if(data.remaining() < toRead) {
                toRead = data.remaining();
            }
            rread += Utils.copyBuffers(toRead, bb, data);
            
            // The frame is complete; clearing all counters makes the next byte start a new header.
            if(rcvbufSize > 0 && rcvbufSize + frame.header.capacity() == rread) {
                handlePayload();
                frame.header.clear();
                rcvbuf.clear();
                rread = 0;
                rcvbufSize = 0;
            }
        }
        
        data.clear();
    }
    
    public final SocketChannel getSocketChannel() {
        return socketChannel;
    }
}
