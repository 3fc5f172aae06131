package com.gardedor.common.contrib;

import java.nio.ByteBuffer;

/**
 * CRC-32 (IEEE 802.3) of a buffer, handed on to {@link java.util.zip.CRC32}.
 */
public final class CRC32 {

    private CRC32() {
    }

    /**
     * CRC-32 of the bytes from offset up to the buffer's limit.
     */
    public static int crc32_8(ByteBuffer bb, int offset) {
        final java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        final ByteBuffer data = bb.duplicate();
        data.position(offset);
        crc.update(data);
        return (int) crc.getValue();
    }
}
