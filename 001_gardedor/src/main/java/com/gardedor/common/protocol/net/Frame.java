/*
 * Builds and reads the fixed 12-byte big-endian header that comes before each network payload:
 * magic, protocol version, payload size, and a CRC32 computed while the CRC field is zero. Payload
 * fills the instance header through encode(int) before sending. TcpConnection copies 12 received
 * bytes into that header and calls decode to get the payload size. The static encode writes the
 * same layout into a buffer the caller supplies.
 */
package com.gardedor.common.protocol.net;

import com.gardedor.common.Version;
import com.gardedor.common.contrib.CRC32;
import com.gardedor.common.protocol.Protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Frame {
	public static final short NET_MAGIC = 0x4654;
	public static final int HEADER_SZ = 12; // [2b magic][2b version][4b msize][4b CRC32]
	
	private static final int OFFSET_MAGIC = 0;
	private static final int OFFSET_VERSION = 2;
	private static final int OFFSET_PAYLOAD_SZ = 4;
	private static final int OFFSET_CRC = 8;
	
	final ByteBuffer header = ByteBuffer.allocate(HEADER_SZ);
	
	Frame () {
		header.order(ByteOrder.BIG_ENDIAN);
	}
	
	public static void encode(ByteBuffer bb, int psize) {
		bb.rewind();
        bb.putShort(NET_MAGIC);
        bb.putShort(Protocol.NET_PROTOCOL_VERSION);
        bb.putInt(psize);
        // A zero placeholder, so the checksum is computed over the header with its CRC field
        // empty; the real value is then written at offset 8.
        bb.putInt(0);
        bb.rewind();
        
        int crc = CRC32.crc32_8(bb, 0);
        bb.position(8);
        bb.putInt(crc);
        bb.rewind();
	}
	
	void encode (int psize) {
		header.rewind();
        
        header.putShort(NET_MAGIC);
        header.putShort(Protocol.NET_PROTOCOL_VERSION);
        header.putInt(psize);
        // As in the static variant, the CRC slot stays zero while the checksum is computed and is
        // overwritten at offset 8 afterwards.
        header.putInt(0);
        
        header.rewind();
        int crc = CRC32.crc32_8(header, 0);
        header.position(8);
        header.putInt(crc);
        header.rewind();
	}
	
	int decode() throws Exception {
		header.rewind();
		
		short magic = header.getShort();
		if (NET_MAGIC != magic) {
			throw new Exception("Invalid response: " + Integer.toHexString(magic));
		}
		
		short version = header.getShort();
		// Clears the low six bits before comparing, so a header whose version differs only in
		// those bits is still accepted; the error message reports the full value.
		int netVersion = version & ~0x3F;
		if (Protocol.NET_PROTOCOL_VERSION != netVersion) {
			Version v = new Version(version);
			throw new Exception(String.format("Incompatible Gardedor protocol version. Required %s but decoded %s!", Version.CURRENT, v));
		}
		
		int payloadSize = header.getInt();
		
		return payloadSize;
	}

	
}
