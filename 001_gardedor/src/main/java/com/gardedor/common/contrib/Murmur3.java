package com.gardedor.common.contrib;

import org.apache.commons.codec.digest.MurmurHash3;

/**
 * 64-bit Murmur3 hashes, handed on to commons-codec's {@link MurmurHash3}.
 */
@SuppressWarnings("deprecation")
public final class Murmur3 {

    private Murmur3() {
    }

    public static long hash64(byte[] data) {
        return MurmurHash3.hash64(data);
    }

    public static long hash64(byte[] data, int offset, int length) {
        return MurmurHash3.hash64(data, offset, length);
    }
}
