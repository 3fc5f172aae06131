package com.gardedor.common;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public final class Utils {

    private static final short AF_INET = 2;

    private Utils() {
    }

    /**
     * Cuts a string read from a NUL-padded field at its first NUL.
     */
    public static String trim(String s) {
        final int end = s.indexOf('\0');
        return end < 0 ? s : s.substring(0, end);
    }

    /**
     * Copies up to count bytes from src into dst.
     *
     * @return number of bytes copied
     */
    public static int copyBuffers(int count, ByteBuffer dst, ByteBuffer src) {
        final int n = Math.min(count, Math.min(dst.remaining(), src.remaining()));
        for (int i = 0; i < n; i++) {
            dst.put(src.get());
        }
        return n;
    }

    /**
     * Reads a host address: family (2 bytes) and 16 address bytes, IPv4 in the first 4.
     */
    public static InetAddress decodeHost(ByteBuffer bb) throws UnknownHostException {
        final short family = bb.getShort();
        byte[] addr = new byte[16];
        bb.get(addr);
        if (AF_INET == family) {
            byte[] addr4 = new byte[4];
            System.arraycopy(addr, 0, addr4, 0, addr4.length);
            addr = addr4;
        }
        return InetAddress.getByAddress(addr);
    }
}
