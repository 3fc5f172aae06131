package com.gardedor.common;

/**
 * Wrapper for different compression algorithms -- LZF, LZ4.
 */
public interface Compressable {

    /**
     * The minimum message size for compression, in bytes.
     */
    public final static int COMPRESSION_LIMIT = 512; 

    /**
     * Compresses data array.
     *
     * @param in_data input data
     * @param in_len length of input buffer
     * @param out_data compressed output data buffer
     * @return length of compressed data output buffer
     */
    public int compress(byte[] in_data, int in_len, byte[] out_data);

    /**
     * Decompresses data array.
     *
     * @param in_data input data
     * @param in_len length of input buffer
     * @param out_data decompressed output data buffer
     * @param out_len maximum space of output buffer
     * @return length of decompressed data output buffer
     */
    public int decompress(byte[] in_data, int in_len, byte[] out_data, int out_len);

    /**
     * Calculates the maximum compressed size of a block to be compressed
     *
     * @param inputSize Uncompressed payload size
     * @return Maximum compressed payload size
     */
    public int compressBound(final int inputSize);
}
