package com.gardedor.common;

import com.gardedor.common.contrib.LZ4Compression;
import com.gardedor.common.contrib.LZFCompression;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Compression {

    private final Compressable compression;
    private static Compression defaultCompress;

    public static enum CompressionAlgorithm {LZF, LZ4}

    public Compression(CompressionAlgorithm ca) {
        if (ca == CompressionAlgorithm.LZF) {
            compression = new LZFCompression();
        } else {
            compression = new LZ4Compression();
        }
    }

    /**
     * Returns the default compression, LZ4, created on first use.
     */
    
    public static Compression getDefault() {
        if (defaultCompress == null) {
            defaultCompress = new Compression(CompressionAlgorithm.LZ4);
        }
        return defaultCompress;
    }

    /**
     * Calculates the maximum compressed size of a block to be compressed
     *
     * @param osize Uncompressed payload size
     * @return Maximum compressed payload size
     */
    public final int compressBound(final int osize) {
        return compression.compressBound(osize);   
    }

    //calculates if we should try to compress, depending on uncompressed data size
    public static boolean shouldCompress(int in_len) {
        // Strictly greater, so exactly 512 bytes gives false, while compress still sends a
        // 512-byte input to the compressor.
        return in_len > Compressable.COMPRESSION_LIMIT;
    }

    /**
     * Compresses data array. Also performs heuristics for minimum compression size.
     *
     * @param in_data input data
     * @param in_len length of input buffer
     * @param out_data compressed output data buffer
     * @return length of compressed data output buffer, if compressed; returns original buffer size if input is very low, so the compression should be aborted.
     */
    public int compress(byte[] in_data, int in_len, byte[] out_data) {
        // Below 512 bytes out_data is left untouched and in_len comes back, so callers must not
        // read out_data in that case.
        if (Compressable.COMPRESSION_LIMIT > in_len) {
            return in_len; //don't try compression for very small sizes 
        } else {
            return compression.compress(in_data, in_len, out_data);
        }
    }

    /**
     * Decompresses data array.
     *
     * @param in_data input data
     * @param in_len length of input buffer
     * @param out_data decompressed output data buffer
     * @param out_len maximum space of output buffer
     * @return length of decompressed data output buffer
     */
    public int decompress(byte[] in_data, int in_len, byte[] out_data, int out_len) {
        return compression.decompress(in_data, in_len, out_data, out_len);
    }

    /**
     * A limit equal to osize means the payload is taken as uncompressed and bb comes back
     * unchanged. Data should therefore be stored compressed only when its compressed length
     * differs from osize.
     */
    public ByteBuffer tryUncompress(ByteBuffer bb, final int osize) {
        if (bb.limit() == osize) {
            return bb;
        }
        final byte[] odata = new byte[osize];
        // Reads the backing array from index 0 up to the limit, ignoring position and arrayOffset.
        int dsize = compression.decompress(bb.array(), bb.limit(), odata, odata.length);
        if (osize != dsize) {
            // null means the decompressed length did not match osize.
            return null;
        }

        ByteBuffer out = ByteBuffer.wrap(odata);
        // The result is a new buffer at position 0.
        out.order(ByteOrder.BIG_ENDIAN);

        return out;
    }
}
