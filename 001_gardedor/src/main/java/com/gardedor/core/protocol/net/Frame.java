package com.gardedor.core.protocol.net;

import com.gardedor.common.Version;
import com.gardedor.common.contrib.CRC32;
import com.gardedor.core.protocol.Protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class represents Gardedor net frame.
 * <ul>
 * <li><strong>Frame format</strong>: [MAGIC 16b] [VERSION 16b] [PAYLOAD SIZE 32b] [CRC-32 of frame header 32b] [PAYLOAD]</li>
 * <li><strong>Payload</strong>: [MESSAGE_TYPE 8b] payload</li>
 * </ul>
 */
class Frame {
    
    /**
     * All Gardedor net protocol frames start with this magic word.
     */
    public static final short NET_MAGIC = (short)0x4654;
    /**
     * Frame header size.
     */
    public static final int HEADER_SZ = 12;
    /**
     * Magic byte position in the frame.
     */
    private static final int OFFSET_MAGIC = 0;
    /**
     * Protocol version byte position in the frame.
     */
    private static final int OFFSET_VERSION = 2;
    /**
     * Payload size byte position in the frame.
     */
    private static final int OFFSET_PAYLOAD_SZ = 4;
    /**
     * Frame header CRC-32 byte position in the frame.
     */
    private static final int OFFSET_CRC = 8;
    
    /**
     * Fixed header size ByteBuffer.
     */
    final ByteBuffer header = ByteBuffer.allocate(HEADER_SZ);
    
    
    {
        //set byte order to the whole family of ByteBuffers
        header.order(ByteOrder.BIG_ENDIAN);
    }
    
    /**
     * Fills the header for a payload of psize bytes. The CRC slot is zeroed before the checksum is
     * taken, so the CRC covers the header with that field as zero. Position is left at 0, ready
     * for sending.
     */
    void encode(int psize) {
        header.rewind();
        header.putShort(NET_MAGIC);
        header.putShort(Protocol.NET_PROTOCOL_VERSION);
        header.putInt(psize);
        header.putInt(0);
        header.rewind();
        
        int crc = CRC32.crc32_8(header, 0);
        header.position(OFFSET_CRC);
        header.putInt(crc);
        header.rewind();
    }
    

    int decode() throws Exception {
        
        header.rewind();
        
        short magic = header.getShort();
        if(NET_MAGIC != magic) {
            throw new Exception("Invalid response: " + Integer.toHexString(magic));
        }
        
        short version = header.getShort();
        // The low six bits are masked off, so peers whose versions differ only in those bits still
        // match.
        int netVersion = version & ~0x3f;
        if(Protocol.NET_PROTOCOL_VERSION != netVersion) {
            Version v = new Version(version);
            throw new Exception(
                String.format(
                    "Incompatible Gardedor protocol version. Required %s but decoded %s!", 
                    Version.CURRENT, v
                )
            );
        }
        
        int payloadSize = header.getInt();
        
        // This size includes the trailing 4-byte original-size field that Payload appends.
        return payloadSize;
    }
}
