/*
 * Builds one outgoing frame out of typed messages and writes it to a socket channel, possibly over
 * several non-blocking writes. Callers append messages with put, call pack once, then call send
 * until it returns true. pack fills an optional global header and tries compression into
 * packedBuffer. It then appends the uncompressed length as a 4-byte trailer and lets Frame encode
 * the body length. When the last byte is written, reset readies both buffers for a new round of
 * put calls.
 */
package com.gardedor.core.protocol.net;

import com.gardedor.common.Compression;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;

public class Payload {

    public static final long GARDEDOR_COMPONENT_ID_AGENT = 280368598612L;
    public static final long GARDEDOR_COMPONENT_ID_UI =    6145517161449606740L;
    public static final long GARDEDOR_COMPONENT_ID_DB =    4918304907326477125L;
    public static final long GARDEDOR_COMPONENT_ID_MGR = 21745377565164882L;

    public static final short GARDEDOR_TARGET_ID_MGR = 17746;
    public static final short GARDEDOR_TARGET_ID_DB = 21317;
    
    /**
     * 2^24 bytes, the bound on one frame body; TcpConnection checks received sizes against this
     * plus the frame header size.
     */
    static final int MAX_SZ = 16777216;
    /**
     * Leaves room for the 4-byte uncompressed-size trailer that pack appends.
     */
    public  static final int MAX_DATA_SZ = MAX_SZ - 4;
    /**
     * One type byte plus a 4-byte big-endian length, written before each message by put and before
     * the whole content by pack when a global type is set.
     */
    private static final int MESSAGE_HEADER_SIZE = 5;
	
    private final MessageType globalType;
	private final ByteBuffer packedBuffer;
	private final ByteBuffer buffer;
	private final Frame frame = new Frame();
	
	/**
	 * Bytes of frame header plus body written by send so far, summed across calls.
	 */
	private long sent;
	/**
	 * Null until pack, then whichever of buffer or packedBuffer holds the body to send; isPacked
	 * and send depend on it.
	 */
	private ByteBuffer current;
	
	/**
	 * 0 for UNSPEC, otherwise 5, so the global header slot stays free until pack fills it.
	 */
	private final int bufferOffset;
	private final int maxMessageSize;
	
	public Payload(MessageType globalType, int bufferSize) {
        
	    if(0 >= bufferSize ) {
            throw new IllegalArgumentException("Payload buffer size must be greater than zero.");
        }
	    
	    if(bufferSize > MAX_DATA_SZ) {
	        throw new IllegalArgumentException("Payload buffer size too big.");
	    }
	    
	    this.globalType = globalType;
	    bufferOffset = globalType == MessageType.UNSPEC ? 0 : MESSAGE_HEADER_SIZE;
	    // Covers a header slot, the data and the trailer, e.g. bufferSize 100 gives 109 bytes;
	    // packedBuffer gets the same size so a smaller compressed copy plus trailer always fits.
	    int bs = MESSAGE_HEADER_SIZE + bufferSize + 4;
	    
		buffer = ByteBuffer.allocate(bs);
		buffer.order(ByteOrder.BIG_ENDIAN);
		
		packedBuffer = ByteBuffer.allocate(bs);
		packedBuffer.order(ByteOrder.BIG_ENDIAN);
		
		maxMessageSize = bufferSize;
		reset();
	}
	
	public Payload(int bufferSize) {
	    this(MessageType.UNSPEC, bufferSize);
	}
	
	public Payload() {
        this(MessageType.UNSPEC, MAX_DATA_SZ);
    }

	public boolean put(byte[] data, MessageType dataType, int dataSize) {
	    if(dataSize > maxMessageSize) {
	        throw new IllegalArgumentException(String.format("Message size exceeds %d !", maxMessageSize));
	    }
	    int tsz = MESSAGE_HEADER_SIZE + dataSize;
		// Keeps 4 bytes free for the trailer; e.g. with 20 bytes remaining a 10-byte message fits,
		// since 16 >= 15.
		if(buffer.remaining() - 4 >= tsz) {
			buffer.put(dataType.getValue());
			buffer.putInt(dataSize);
			buffer.put(data, 0, dataSize);
			return true;
		}
		return false;
	}
    
	/**
	 * Appends the bytes as given with no header, so the caller must supply any type and length
	 * fields itself.
	 */
	public boolean put(byte[] message) {
	    if(message.length > maxMessageSize) {
            throw new IllegalArgumentException(String.format("Message size exceeds %d !", maxMessageSize));
        }
        if(buffer.remaining() - 4 >= message.length) {
            buffer.put(message);
            return true;
        }
        return false;
    }
    
    public boolean put(ByteBuffer data, MessageType dataType) {
        // Sends the backing array from index 0 up to limit, whatever the buffer's position was.
        data.rewind(); //ensure
        return put(data.array(), dataType, data.limit());
    }
    
    private void reset() {
        current = null;
        sent = 0;
        packedBuffer.clear();
        buffer.clear();
        buffer.position(bufferOffset);
    }
    
    /**
     * @return the total size of the payload header, data and data size values included.
     */
    public int pack() {
        
        if(isPacked()) {
            throw new IllegalStateException("Payload already packed!");
        }
        
        // Writes the global type and the length of everything after the header, then restores the
        // position so osz below counts the header too.
        if(bufferOffset > 0){
            int bufferEnd = buffer.position();
            buffer.position(0);
            buffer.put(globalType.getValue());  //1::Message type
            buffer.putInt(bufferEnd - bufferOffset);    //4::Data size
            buffer.position(bufferEnd);
        }
        
        current = buffer;
        packedBuffer.rewind();
        
        byte[] out = packedBuffer.array();
        byte[] in = buffer.array();
        int osz = buffer.position(); //this is the original size
        
        int csz = Compression.getDefault().compress(in, osz, out);
        // The compressed copy is used only if it is shorter, and the receiver relies on this. E.g.
        // 1000 bytes compressed to 300 give a 300-byte body, a trailer holding 1000 and limit 304.
        // Otherwise the body stays in buffer, whose position is already osz.
        if(0 < csz && csz < osz) {
            current = packedBuffer;
            packedBuffer.position(csz);
        }else {
            csz = osz;
        }
        
        current.putInt(osz);
        current.limit(csz + 4);
        current.rewind();
        
        // The frame header carries the body length including the trailer, and the return value
        // adds the header's own length.
        frame.encode(current.limit());
        sent = 0;
        return current.limit() + frame.header.limit();
    }
    
    public boolean isPacked() {
        return null != current;
    }
    
    public boolean hasDataToSend() {
        if(null == current) return false;
        return sent < frame.header.limit() + current.limit();
    }
    
    public boolean send(SocketChannel socket) throws IOException {
        
        if(null == current) {
            throw new IllegalStateException("Payload not packed!");
        }
        
        ByteBuffer[] data = { frame.header, current };
        int offset = 0;
        int length = data.length;
        // Once an earlier call has written the whole header, only the body is written.
        if(!frame.header.hasRemaining()) {
            offset = 1;
            length = 1;
        }
        long written = socket.write(data, offset, length);
        sent += written;
        
        // A write may be partial; only when every byte is out does reset clear current, so
        // isPacked turns false and put can start again.
        if(sent == frame.header.limit() + current.limit()) {
            reset();
            return true;
        }
        
        return false;
    }
    
    /**
     * Returns the buffers themselves, not copies; the body is null while unpacked.
     */
    ByteBuffer[] getPackedFrame() {
        return new ByteBuffer[] {frame.header, current};
    }
}
