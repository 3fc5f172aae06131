package com.gardedor.common.contrib;

import com.gardedor.common.Compressable;
import com.ning.compress.lzf.LZFDecoder;
import com.ning.compress.lzf.LZFEncoder;
import com.ning.compress.lzf.LZFException;

/**
 * LZF compression, handed on to compress-lzf.
 */
public class LZFCompression implements Compressable {

    @Override
    public int compress(byte[] in_data, int in_len, byte[] out_data) {
        try {
            return LZFEncoder.safeAppendEncoded(in_data, 0, in_len, out_data, 0);
        } catch (ArrayIndexOutOfBoundsException e) {
            return 0;
        }
    }

    @Override
    public int decompress(byte[] in_data, int in_len, byte[] out_data, int out_len) {
        try {
            return LZFDecoder.safeDecode(in_data, 0, in_len, out_data);
        } catch (LZFException e) {
            return -1;
        }
    }

    @Override
    public int compressBound(int inputSize) {
        return LZFEncoder.estimateMaxWorkspaceSize(inputSize);
    }
}
