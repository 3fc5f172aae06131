/*
 * Collects typed messages into one buffer, compresses it when that helps, and sends it over a
 * socket channel as a framed payload. Callers call put for each message, call pack once, then call
 * send until it returns true; send then resets the object for reuse. The body holds an optional
 * 5-byte global header, then messages as [1-byte type][4-byte size][data], then a 4-byte trailer
 * with the uncompressed size.
 */
package com.gardedor.common.protocol.net;

import com.gardedor.common.Component;
import com.gardedor.common.Compression;
import com.gardedor.common.protocol.MessageType;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;

public class Payload {
	public static final short GARDEDOR_TARGET_ID_MGR = (short) (Component.MANAGER.id & 0xFFFF);
	public static final short GARDEDOR_TARGET_ID_DB = (short) (Component.DATABASE.id & 0xFFFF);
	
	public static final int MIN_SZ = 4; // payload without any data
	
	
	/**
	 * This is 16777216 bytes; MAX_DATA_SZ leaves 16777212 of them for data once the 4-byte trailer
	 * is counted.
	 */
	public static final int MAX_SZ = (1 << 24);
	public static final int MAX_DATA_SZ = MAX_SZ - MIN_SZ;
	
	private static final int MESSAGE_HEADER_SIZE = 5;
	
	private final MessageType globalType;
	private final ByteBuffer packedBuffer;
	private final ByteBuffer buffer;
	private final Frame frame = new Frame();
	private long sent;
	private ByteBuffer current;
	private final int bufferOffset;
	private final int maxMessageSize;
	
	public Payload(final MessageType globalType, final int bufferSize) {
		if (0 >= bufferSize) {
			throw new IllegalArgumentException("Payload buffer size must be greater than zero.");
		}
		if (bufferSize > MAX_DATA_SZ) {
			throw new IllegalArgumentException("Payload buffer size too big.");
		}
		
		this.globalType = globalType;
		bufferOffset = (globalType == MessageType.UNSPEC) ? 0 : MESSAGE_HEADER_SIZE;
		// Adds room for the optional global header and 4 bytes kept free for the size trailer that
		// pack appends; for example, bufferSize 100 gives a 109-byte buffer.
		final int bs = MESSAGE_HEADER_SIZE + bufferSize + 4;
		buffer = ByteBuffer.allocate(bs);
		buffer.order(ByteOrder.BIG_ENDIAN);
		packedBuffer = ByteBuffer.allocate(bs);
		packedBuffer.order(ByteOrder.BIG_ENDIAN);
		maxMessageSize = bufferSize;
		reset();
	}
	
	public Payload(final int bufferSize) {
		this(MessageType.UNSPEC, bufferSize);
	}
	
	public Payload() {
		this(MessageType.UNSPEC, MAX_DATA_SZ);
	}
	
	public boolean put(final byte[] data, final MessageType dataType, final int dataSize) {
		if (dataSize > maxMessageSize) {
			throw new IllegalArgumentException(String.format("Message size exceeds %d !", maxMessageSize));
		}
		final int tsz = MESSAGE_HEADER_SIZE + dataSize;
		// Subtracting 4 keeps the trailer slot free, so pack can always append the uncompressed
		// size.
		if (buffer.remaining() - 4 >= tsz) {
			buffer.put(dataType.rawValue);
			buffer.putInt(dataSize);
			buffer.put(data, 0, dataSize);
			return true;
		}
		return false;
	}

	/**
	 * Copies the bytes exactly as given, with no type or size header, so the caller must pass
	 * message bytes that are already framed.
	 */
	public boolean put(final byte[] message) {
		if (message.length > maxMessageSize) {
			throw new IllegalArgumentException(String.format("Message size exceeds %d !", maxMessageSize));
		}
		if (buffer.remaining() - 4 >= message.length) {
			buffer.put(message);
			return true;
		}
		return false;
	}

	/**
	 * Uses bytes 0 up to limit of the backing array, so data must be array-backed and its content
	 * must start at index 0.
	 */
	public boolean put(final ByteBuffer data, final MessageType dataType) {
		data.rewind();
		return put(data.array(), dataType, data.limit());
	}
	
	public void reset() {
		current = null;
		sent = 0;
		packedBuffer.clear();
		buffer.clear();
		// Skips the global-header slot, which pack fills in once the total length is known.
		buffer.position(bufferOffset);
	}
	
	public int pack() {
		if (isPacked()) {
			throw new IllegalStateException("Payload already packed!");
		}
		
		if (bufferOffset > 0) {
			final int bufferEnd = buffer.position();
			buffer.position(0);
			buffer.put(globalType.rawValue);
			buffer.putInt(bufferEnd - bufferOffset);
			buffer.position(bufferEnd);
		}
		
		current = buffer;
		
		packedBuffer.rewind();
		
		final byte[] out = packedBuffer.array();
		final byte[] in = buffer.array();
		final int osz = buffer.position();
		int csz = Compression.getDefault().compress(in, osz, out);

		// Compressed output is used only when it is strictly smaller. Because osz is at most
		// capacity minus 4, whichever buffer is chosen still has room for the trailer.
		if (0 < csz && csz < osz) {
			current = packedBuffer;
			packedBuffer.position(csz);
		} else {
			csz = osz;
		}
		
		// store original uncompressed size
		current.putInt(osz);
		current.limit(csz+4);
		current.rewind();
		
		// encode gardedor header
		frame.encode(current.limit());
		
		sent = 0;
		
		// Total bytes to send: the body with its trailer plus the 12-byte header. For example, 96
		// compressed bytes give 96 + 4 + 12 = 112.
		return current.limit()+frame.header.limit();
	}
	
	public boolean isPacked() {
		return null != current;
	}
	
	public boolean hasDataToSend() {
		if (null == current) {
			return false;
		}
		return sent < frame.header.limit() + current.limit();
	}
	
	public boolean send(final SocketChannel socket) throws IOException {
		if (null == current) {
			throw new IllegalStateException("Payload not packed!");
		}

		final ByteBuffer[] data = new ByteBuffer[] { frame.header, current };
		
		int offset = 0;
		int length = data.length;
		// Once the header has been fully written, only the body is passed, so partial writes on a
		// non-blocking channel resume in the right buffer.
		if (!frame.header.hasRemaining()) {
			offset = 1;
			length = 1;
		}

		final long written = socket.write(data, offset, length);
		sent += written;

		if (sent == (frame.header.limit() + current.limit())) {
			reset();
			return true;
		}
		
		return false;
	}
	
	ByteBuffer[] getPackedFrame() {
		return new ByteBuffer[] { frame.header, current };
	}
}
