/*
 * Holds constants shared across the protocol, such as size limits, separator characters and call
 * flag bits. It also has helpers for UTF-8 string conversion and a fixed 20-byte socket address
 * encoding. The two nUrl methods are inverses: one writes family, port and a 16-byte address
 * field, and the other reads them back. The class has no instances or state.
 */
package com.gardedor.core.protocol;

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
    public static final int INTEGER_SIZE = Integer.SIZE / 8;
    public static final int LONG_SIZE = Long.SIZE / 8;
    
    /**
     * Family codes written into the first two bytes of an encoded address; any value other than
     * AF_INET is decoded as a 16-byte address.
     */
    private static final short AF_INET = 2;

    private static final short AF_INET6 = 10;

    // family(2) + port(2) + address(16)
    public static final int NURL_SZ = 2 + 2 + 16;

    public static final String NA = "NA";
    public static final String NANA = NA + "|" + NA;

    public static final byte[] NAB = NA.getBytes();
    public static final byte[] NANAB= NANA.getBytes();
    
    public static final int USERNAME_MAX_SIZE = 128;
    public static final int PASSWORD_MAX_SIZE = 64;

    /**
     * Control character 30; the _S form is the regular expression escape text for the same
     * character, for use with split or match.
     */
    public static final char PARAMETER_SEPARATOR = 30;
    public static final String PARAMETER_SEPARATOR_S = "\\u001E";

    public static final char SYMBOL_SEPARATOR = 31;
    public static final String SYMBOL_SEPARATOR_S = "\\u001F";

    /**
     * Built from "CPU", the symbol separator character 31 and "usage".
     */
    public static final String CPU_SYMBOL_KEY = "CPU" + SYMBOL_SEPARATOR + "usage";


    /**
     * 16777212 bytes; the thread dump encoder stops adding entries before a payload would pass
     * this.
     */
    public static final int NET_PAYLOAD_DATA_MAXSZ = (1 << 24) - 4;

    public static final short NET_PROTOCOL_VERSION = Version.CURRENT.getNetVersion();

    public static final int GARDEDOR_ID_SIZE = 64;
    /**
     * 62, two less than the 64-byte id size.
     */
    public static final int GARDEDOR_ID_LENGTH = GARDEDOR_ID_SIZE - 2;

    /**
     * 16777215, the largest value that fits in 24 bits, which is the width of the 3-byte DUR field
     * in the call layout.
     */
    public static final int AGENT_DURATION_MS_MAX = (1 << 24) - 1;
    public static final int FS2_PROT_PATTERN_LENGTH_MAX = 512;
    

    // call flags - start
    public static final byte FLAG_CALL_SUPER = 0x1;
    /**
     * Each flag is a separate bit, from bit 0 to bit 6, so they can be combined with OR and tested
     * with AND.
     */
    public static final byte FLAG_CALL_PRM = 0x1 << 1;
    public static final byte FLAG_CALL_PRM_DROPPED = 0x1 << 2;
    public static final byte FLAG_CALL_EXC = 0x1 << 3;
    public static final byte FLAG_CALL_EXC_DROPPED = 0x1 << 4;
    public static final byte FLAG_CALL_INITIATOR = 0x1 << 5;
    public static final byte FLAG_CALL_TIMEOUT = 0x1 << 6;
    // call flags - end
    
    public static final int FS2_PROT_SYMBOL_MAX_SIZE = 1009;

    /**
     * 15 seconds converted to 15000 milliseconds.
     */
    public static final long KV_MIN_TIME_FREQ_MS = TimeUnit.MILLISECONDS.convert(15, TimeUnit.SECONDS);

    public static final short FLP_HDR_BASIC_SIZE = 10;
    public static final short FLP_HDR_SIZE = 26;

    public static byte[] encodeString(String s) {
        try {
            // Uses UTF-8 so both sides agree on the bytes for non-ASCII text, falling back to the
            // platform charset.
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 encoding is a mandatory everywhere
            return s.getBytes();
        }

    }

    public static String decodeString(byte[] b) {
        try {
            return  new String(b, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 encoding is a mandatory everywhere
            return  new String(b);
        }
    }

    public static InetSocketAddress nUrl(ByteBuffer bb) throws UnknownHostException {
        // At least 20 bytes must remain, so a short buffer fails before anything is read.
        if (Protocol.NURL_SZ > bb.remaining()) {
            throw new UnknownHostException("Incorrect address size.");
        }

        short inet = bb.getShort();
        // The mask reads the port as unsigned, so a stored short of -1 gives back 65535.
        int port = ((int) bb.getShort()) & 0xFFFF;
        byte[] baddr = new byte[16];
        bb.get(baddr);

        // For IPv4 only the first 4 of the 16 address bytes are used. Any other family passes all
        // 16 bytes on, which getByAddress treats as IPv6.
        if (AF_INET == inet) {
            byte[] baddr4 = new byte[4];
            System.arraycopy(baddr, 0, baddr4, 0, baddr4.length);
            baddr = baddr4;
        }


        InetAddress addr = InetAddress.getByAddress(baddr);
        return new InetSocketAddress(addr, port);
    }

    public static ByteBuffer nUrl(InetSocketAddress address) {
        ByteBuffer bb = ByteBuffer.allocate(NURL_SZ);
        bb.order(ByteOrder.BIG_ENDIAN);

        // A null address returns 20 zero bytes at position 0, which decodes with family 0 and so
        // as a 16-byte address.
        if (address == null) {
            return bb;
        }

        boolean inet4 = address.getAddress() instanceof Inet4Address;
        bb.putShort(inet4 ? AF_INET : AF_INET6);
        // Ports above 32767 wrap negative in the short cast, and the decoder's mask restores them.
        bb.putShort((short) address.getPort());
        byte[] baddr = address.getAddress().getAddress();

        // A 4-byte IPv4 address is padded with 12 trailing zero bytes, so every encoding fills
        // exactly 16 bytes.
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
