/*
 * Rebuilds payloads produced by Payload from bytes read off a socket and passes each contained
 * message to the subclass through onMessage. recv copies incoming bytes first into the Frame
 * header, then into a receive buffer that only grows, with rread counting the bytes of the current
 * frame. When a frame is complete, handlePayload decompresses it if needed and onData splits it
 * into messages. This state carries across recv calls, so one frame may span many reads.
 */
package com.gardedor.common.protocol.net;

import com.gardedor.common.Compression;
import com.gardedor.common.Utils;
import com.gardedor.common.protocol.MessageType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;

public abstract class TcpConnection {
	private final Frame frame = new Frame();
	private final SocketChannel socketChannel;
	
	private int rread;
	private int rcvbufSize;
	private ByteBuffer rcvbuf;
	
	private final Compression compression = Compression.getDefault();
	
	/**
	 * Called once full message is received from the server.
	 * 
	 * @param messageType type of the received message
	 * @param response message body, limited to the message size
	 */
	public abstract void onMessage(MessageType messageType, final ByteBuffer response);
	
	public TcpConnection(final SocketChannel socket) {
		this.socketChannel = socket;
	}
	
	private void onData(final ByteBuffer data) throws Exception {
		final int globalLimit = data.limit();
		
		while (data.hasRemaining()) {
			final byte messageType = data.get();
			final int messageSize = data.getInt();
			final MessageType mt = MessageType.fromValue(messageType);
			if (MessageType.UNSPEC == mt) {
				throw new Exception("Incorrect message type.");
			}
			
			final int limit = (data.position()+messageSize);
			if (limit > data.capacity()) {
				throw new Exception("Invalid messageSize: " + messageSize + " (" + data.capacity()+")");
			}
			data.limit(limit);
			
			// onMessage sees the buffer limited to this message, and position is then set to the
			// message end whatever the handler read. A payload packed with a global type arrives
			// as one message whose data holds the nested messages.
			onMessage(mt, data);
			data.position(limit);
			data.limit(globalLimit);
		}
	}
	
	private void handlePayload() throws Exception {
		rcvbuf.flip(); // limit == rcvbufSize

		// The last 4 bytes hold the uncompressed size written by Payload.pack. For example, 44
		// received bytes leave 40 data bytes, and an osz of 100 means those bytes must decompress
		// to exactly 100.
		int csz = rcvbuf.remaining()-4;
		rcvbuf.position(csz);
		final int osz = rcvbuf.getInt();
		if (osz < 0 || osz > Payload.MAX_SZ + Frame.HEADER_SZ) {
			throw new Exception("Data corrupted. Incorrect uncompressed size: " + osz);
		}
		
		// if uncompressed size is bigger than rcvbufSize then it must be compressed
		ByteBuffer out = null;
		if (osz > csz) {
			final byte[] odata = new byte[osz];
			final int oSize = compression.decompress(rcvbuf.array(), csz, odata, osz);
			
			if (oSize != osz) {
				throw new Exception("Decompression failure. Data corrupted.");
			}
			
			out = ByteBuffer.wrap(odata);
			out.order(ByteOrder.BIG_ENDIAN);
		}
		
		// Not compressed: in that case the sender stores osz equal to the data length, so the
		// bytes are copied unchanged.
		if (null == out) {
			out = ByteBuffer.allocate(osz);
			out.order(ByteOrder.BIG_ENDIAN);
			out.put(rcvbuf.array(), 0, csz);
		}
		
		out.rewind();
		onData(out);
	}
	
	public final void recv(final ByteBuffer data) throws Exception {
		// The caller fills data in write mode; it is flipped here for reading and cleared at the
		// end for the next read.
		data.flip();
		
		while (data.hasRemaining()) {
			// start of the data, read size, and prepare to read payload
			if (rread == Frame.HEADER_SZ) {
				// Runs once per frame, when exactly the 12 header bytes are in. A body that holds
				// only the 4-byte trailer, or one larger than MAX_SZ plus 12, is refused.
				rcvbufSize = frame.decode();
				if (Payload.MIN_SZ >= rcvbufSize || rcvbufSize > Payload.MAX_SZ + Frame.HEADER_SZ) {
					throw new Exception("Data corrupted. Incorrect payload size: " + rcvbufSize);
				}
				
				if (null == rcvbuf || rcvbuf.capacity() < rcvbufSize) {
					rcvbuf = ByteBuffer.allocate(rcvbufSize);
					rcvbuf.order(ByteOrder.BIG_ENDIAN);
				}
			}
			
			final int toRead;
			final ByteBuffer bb;
			if (frame.header.capacity() > rread) {
				toRead = frame.header.capacity() - rread;
				bb = frame.header;
			} else {
				toRead = rcvbufSize + frame.header.capacity() - rread;
				bb = rcvbuf;
			}
			
			final int remaining = (data.remaining() < toRead) ? data.remaining() : toRead;
			
			rread += Utils.copyBuffers(remaining, bb, data);
			
			if ((rcvbufSize > 0) && (rcvbufSize+Frame.HEADER_SZ == rread)) {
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
