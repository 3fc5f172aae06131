/*
 * Holds shared protocol constants, string encoding helpers and a fixed 20-byte encoding of socket
 * addresses. Address encoding writes a family code, a port and 16 address bytes, padding IPv4 with
 * zeros, and the ByteBuffer overload of nUrl reads that layout back.
 */
package com.gardedor.common.protocol;

import com.gardedor.common.Version;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

public abstract class Protocol {

    public static final int INTEGER_SIZE = Integer.SIZE/Byte.SIZE;
	public static final int LONG_SIZE = Long.SIZE/Byte.SIZE;

    /**
     * Family codes written into encoded addresses; decoding treats any value other than AF_INET as
     * a 16-byte address.
     */
    private static final short AF_INET = 2;
    private static final short AF_INET6 = 10;
    /**
     * A family short, a port short and 16 address bytes.
     */
    public static final int NURL_SZ = Short.SIZE/Byte.SIZE + Short.SIZE/Byte.SIZE + 16; //20

    public static final String NA = "NA";
    public static final String NANA = NA + "|" + NA;
    public static final byte[] NAB = NA.getBytes();
    public static final byte[] NANAB = NANA.getBytes();


    /**
     * This is the control character U+001E itself; the _S form below is the six-character escape
     * text, not the character.
     */
    public static final char PARAMETER_SEPARATOR = (char)"\u001E".codePointAt(0);
    public static final String PARAMETER_SEPARATOR_S = "\\" + "u001E";

    public static final char SYMBOL_SEPARATOR = (char)"\u001F".codePointAt(0);
    public static final String SYMBOL_SEPARATOR_S = "\\" + "u001F";
    /**
     * "CPU" and "usage" joined by the symbol separator.
     */
    public static final String CPU_SYMBOL_KEY = "CPU" + SYMBOL_SEPARATOR + "usage";

    public static final int NET_PAYLOAD_DATA_MAXSZ = 16777212;
	public static final short NET_PROTOCOL_VERSION = Version.CURRENT.getNetVersion();

    public static final int GARDEDOR_ID_SIZE = 64;
    public static final int GARDEDOR_ID_LENGTH = 62;

    /**
     * The largest 3-byte value, matching the width of the duration field in a call record (offsets
     * 34 to 37).
     */
    public static final int AGENT_DURATION_MS_MAX = 16777215;

    /**
     * CALL_FLAG_ROOT equals ROOT_START | ROOT_END (1 | 2). The other flags are single bits from 4
     * to 64, so they can be combined.
     */
    public static final short CALL_FLAG_ROOT_START = 1;
    public static final short CALL_FLAG_ROOT_END = 2;
    public static final short CALL_FLAG_ROOT = 3;
    public static final short CALL_FLAG_PRM = 4;
    public static final short CALL_FLAG_PRM_DROPPED = 8;
    public static final short CALL_FLAG_PRM_HASH = 32;
    public static final short CALL_FLAG_EXC = 16;
    public static final short CALL_FLAG_EXC_HASH = 64;

    public static final int FS2_PROT_SYMBOL_MAX_SIZE = 1009;

    /**
     * 15 seconds expressed as 15000 milliseconds.
     */
    public static final long KV_MIN_TIME_FREQ_MS = TimeUnit.MILLISECONDS.convert(15, TimeUnit.SECONDS);

    /**
     * 10 bytes: an 8-byte source and a 2-byte target, the same layout MessageType.hello writes.
     */
    public static final short FLP_HDR_BASIC_SIZE = Protocol.LONG_SIZE + //source
            Short.SIZE/Byte.SIZE; //target
    public static final short FLP_HDR_SIZE = 26;

    /**
     * Encodes as UTF-8, falling back to the platform default charset if UTF-8 is reported
     * unsupported; decodeString mirrors this.
     */
    public static byte[] encodeString(String s) {
        byte[] d;

        try {
            d = s.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            d = s.getBytes();
        }
        return d;
    }
    public static String decodeString(byte[] b) {
        String s;

        try {
            s = new String(b, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            s = new String(b);
        }
        return s;
    }

    /**
     * Needs at least 20 remaining bytes, otherwise it throws UnknownHostException before consuming
     * anything. The port is read unsigned, so a stored short of -1 yields 65535. For AF_INET only
     * the first 4 of the 16 address bytes are used.
     */
    public static InetSocketAddress nUrl(ByteBuffer bb) throws UnknownHostException {
        if (NURL_SZ > bb.remaining()){
            throw new UnknownHostException("Incorrect address size.");
        }

        short inet = bb.getShort();
        int port = bb.getShort() & 0xffff;
        byte[] baddr = new byte[16];
        bb.get(baddr);

        if (AF_INET == inet) {
            byte[] baddr4 = new byte[4];
            System.arraycopy(baddr, 0, baddr4, 0, baddr4.length);
            baddr = baddr4;
        }

        InetAddress addr = InetAddress.getByAddress(baddr);

        return new InetSocketAddress(addr, port);

    }

    /**
     * Writes 20 bytes at the buffer's current position, and a null address throws
     * NullPointerException. The port is cast to short and recovered by the unsigned read in the
     * decoder.
     */
    public static void nUrl(InetSocketAddress address, ByteBuffer bb) {
        if (null == address) {
            throw new NullPointerException("Address cannot be null.");
        }

        boolean inet4 = address.getAddress() instanceof Inet4Address;
        bb.putShort(inet4 ? AF_INET : AF_INET6);
        bb.putShort((short)address.getPort());
        byte[] baddr = address.getAddress().getAddress();
        if (inet4) {
            byte[] ba = new byte[16];
            System.arraycopy(baddr, 0, ba, 0, baddr.length);
            baddr = ba;
        }
        bb.put(baddr);
    }

    /**
     * Unlike the two-argument form, a null address returns a zeroed 20-byte buffer. Otherwise the
     * encoded address is returned rewound to position 0.
     */
    public static ByteBuffer nUrl(InetSocketAddress address) {
        ByteBuffer bb = ByteBuffer.allocate(NURL_SZ);
        bb.order(ByteOrder.BIG_ENDIAN);
        if (null == address) {
            return bb;
        }

        boolean inet4 = address.getAddress() instanceof Inet4Address;
        bb.putShort(inet4 ? AF_INET : AF_INET6);
        bb.putShort((short)address.getPort());
        byte[] baddr = address.getAddress().getAddress();
        if (inet4) {
            byte[] ba = new byte[16];
            System.arraycopy(baddr, 0, ba, 0, baddr.length);
            baddr = ba;
        }
        bb.put(baddr);
        bb.rewind();

        return bb;
    }
}
