package com.gardedor.common.contrib;

import com.gardedor.common.Compressable;
import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Exception;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4SafeDecompressor;

/**
 * LZ4 block compression, handed on to lz4-java.
 */
public class LZ4Compression implements Compressable {

    private final LZ4Compressor compressor;
    private final LZ4SafeDecompressor decompressor;

    public LZ4Compression() {
        final LZ4Factory factory = LZ4Factory.fastestInstance();
        compressor = factory.fastCompressor();
        decompressor = factory.safeDecompressor();
    }

    @Override
    public int compress(byte[] in_data, int in_len, byte[] out_data) {
        try {
            return compressor.compress(in_data, 0, in_len, out_data, 0, out_data.length);
        } catch (LZ4Exception e) {
            return 0;
        }
    }

    @Override
    public int decompress(byte[] in_data, int in_len, byte[] out_data, int out_len) {
        try {
            return decompressor.decompress(in_data, 0, in_len, out_data, 0, out_len);
        } catch (LZ4Exception e) {
            return -1;
        }
    }

    @Override
    public int compressBound(int inputSize) {
        return compressor.maxCompressedLength(inputSize);
    }
}
