/*
 * Builds and parses agent-side protocol payloads: hello handshakes, key-value samples, and query
 * responses carrying hot methods, class-loader statuses and thread dumps. Query-response encoders
 * reserve space through MessageType.QUERY_RESPONSE, write the client id and then the payload, and
 * rewind so the buffer is read from position 0. The hot-method and class-loader decoders expect a
 * buffer positioned at the payload after the client id and read until no bytes remain. The offset
 * constants describe fixed call-record layouts whose field widths follow from consecutive offsets.
 */
package com.gardedor.common.protocol;

import com.gardedor.common.ClassLoaderInstrumentStatus;
import com.gardedor.common.Component;
import com.gardedor.common.HotMethodsDump;
import com.gardedor.common.JavaPlatform;
import com.gardedor.common.JvmVersion;
import com.gardedor.common.ThreadDump;
import com.gardedor.common.Utils;
import com.gardedor.common.Version;
import com.gardedor.common.protocol.net.Payload;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AgentProtocol {

    /**
     * These are distinct bits, so both profile kinds can be combined with bitwise OR (1 | 2 = 3).
     */
    public static final long PROFILE_CPU_FLAG = 1;
    public static final long PROFILE_NET_FLAG = 2;


    /**
     * Selects the lowest byte of an int.
     */
    public static final int MSG_TYPE_MASK_FLAGS = 0x000000FF;

    // Data
    public static final int RCALL_BASE_SIZE = 23;

    /**
     * Offsets of the 23-byte record: a 1-byte data id, 2-byte flags, 8-byte fields at 3 and 11,
     * and a 4-byte field at 19 that ends exactly at RCALL_BASE_SIZE.
     */
    public static final int RCALL_OFFSET_DATA_ID = 0;
    public static final int RCALL_OFFSET_FLAGS = 1;
    public static final int RCALL_OFFSET_SID = 3;
    public static final int RCALL_OFFSET_MID = 11;
    public static final int RCALL_OFFSET_TID = 19;

    /**
     * Extension bytes start right after the base record, so this offset equals RCALL_BASE_SIZE.
     */
    public static final int RCALL_OFFSET_EXT = 23;

    public static final int CALL_BASE_SIZE = 37;
    /**
     * Eight bytes more than the base record.
     */
    public static final int CALL_BASE_PRM_SIZE = 45;

    /**
     * Field widths from the offset gaps are: data id 1, flags 2, SID 8, MID 8, CORD 4, SDPT 2,
     * TSTAMP 6, CPU 3 and DUR 3 bytes. Together they total CALL_BASE_SIZE of 37.
     */
    public static final int CALL_OFFSET_DATA_ID = 0;
    public static final int CALL_OFFSET_FLAGS = 1;
    public static final int CALL_OFFSET_SID = 3;
    public static final int CALL_OFFSET_MID = 11;
    public static final int CALL_OFFSET_CORD = 19;
    public static final int CALL_OFFSET_SDPT = 23;
    public static final int CALL_OFFSET_TSTAMP = 25;
    public static final int CALL_OFFSET_CPU = 31;
    public static final int CALL_OFFSET_DUR = 34;

    public static final int CALL_OFFSET_EXT = 37;

    public static final int MCALL_SIZE_THREAD = 255;
    public static final int MCALL_SIZE_EXCEPTION = 8192;
    public static final int MCALL_SIZE_PRM = 8192;

    // Hello
    private static final int HELLO_DATABASE_SZ = Protocol.LONG_SIZE + 10 + Protocol.LONG_SIZE + Protocol.GARDEDOR_ID_SIZE;

    /**
     * Builds a raw big-endian database hello with no type or length prefix. It holds the agent
     * component id, the database target id, the startup time and the id bytes, and is rewound to
     * position 0.
     */
    public static ByteBuffer helloDatabase(long systemStartup, byte[] gardedorId) {
        ByteBuffer bb = ByteBuffer.allocate(HELLO_DATABASE_SZ);
        bb.order(ByteOrder.BIG_ENDIAN);

        bb.putLong(Component.AGENT.id);
        bb.putShort(Payload.GARDEDOR_TARGET_ID_DB);
        bb.putLong(systemStartup);
        bb.put(gardedorId);

        bb.rewind();
        return bb;
    }

    /**
     * Starts from MessageType.HELLO.hello, which has already written the 8-byte source and 2-byte
     * target. The data part is 12 fixed bytes plus the id plus helloSize. The buffer is returned
     * without a rewind, positioned after the id, so the caller appends helloSize more bytes.
     */
    public static ByteBuffer helloManager(long systemStartup, byte[] gardedorId, JavaPlatform platform, JvmVersion version, int helloSize) {
        final int HELLO_MANAGER_SZ = 12 + gardedorId.length + helloSize;
        ByteBuffer bb = MessageType.HELLO.hello(Component.AGENT.id, Payload.GARDEDOR_TARGET_ID_MGR, HELLO_MANAGER_SZ);

        bb.putShort(Version.CURRENT.getEncoded());
        bb.put(platform.id);
        bb.put(version.num);
        bb.putLong(systemStartup);
        bb.put(gardedorId);

        return bb;
    }

    /**
     * Produces a standalone 21-byte KEY_VALUE record (a tag byte plus 4 + 8 + 8 bytes), written
     * big-endian by hand, with no message header. For example, id 0x01020304 lands as bytes 01 02
     * 03 04 at indexes 1 to 4, then tstamp fills 5 to 12 and value fills 13 to 20.
     */
    public static byte[] encodeKeyValue(int id, long tstamp, long value) {
        short size =  Protocol.INTEGER_SIZE + Protocol.LONG_SIZE + Protocol.LONG_SIZE;

        byte[] bb = new byte[1 + size];

        int offset = 0;
        bb[offset++] = AgentDataId.KEY_VALUE.rawValue;
        bb[offset++] = (byte) (id >> 24);
        bb[offset++] = (byte) (id >> 16);
        bb[offset++] = (byte) (id >> 8);
        bb[offset++] = (byte) id;

        bb[offset++] = (byte) (tstamp >> 56);
        bb[offset++] = (byte) (tstamp >> 48);
        bb[offset++] = (byte) (tstamp >> 40);
        bb[offset++] = (byte) (tstamp >> 32);
        bb[offset++] = (byte) (tstamp >> 24);
        bb[offset++] = (byte) (tstamp >> 16);
        bb[offset++] = (byte) (tstamp >> 8);
        bb[offset++] = (byte) tstamp;

        bb[offset++] = (byte) (value >> 56);
        bb[offset++] = (byte) (value >> 48);
        bb[offset++] = (byte) (value >> 40);
        bb[offset++] = (byte) (value >> 32);
        bb[offset++] = (byte) (value >> 24);
        bb[offset++] = (byte) (value >> 16);
        bb[offset++] = (byte) (value >> 8);
        bb[offset++] = (byte) value;

        return bb;
    }

    public static ByteBuffer encodeHotMethodsReportMessage(long requestId, byte[] clientId, HotMethodsDump hotDump) {
        // A null or empty dump yields an ENOENT response whose body is only the client id.
        if (hotDump == null || hotDump.getHots().isEmpty()) {
            final int respSize = clientId.length;
            ByteBuffer response = MessageType.QUERY_RESPONSE.queryResponse(requestId, QueryResponseStatus.ENOENT, respSize);
            response.put(clientId);
            response.rewind();
            return response;
        }

        // each entry: value followed by fixed-size class and method name fields
        final int respSize = Long.SIZE / Byte.SIZE + (Protocol.LONG_SIZE + 2 * Protocol.FS2_PROT_SYMBOL_MAX_SIZE) * hotDump.getHots().size() + clientId.length;
        // For example, two entries give 8 + 2 * (8 + 2 * 1009) = 4060 bytes plus the client id.
        // Every entry takes the same 2026 bytes whatever its name lengths.
        ByteBuffer response = MessageType.QUERY_RESPONSE.queryResponse(requestId, QueryResponseStatus.SUCCESS, respSize);

        response.put(clientId);

        response.putLong(hotDump.getHotMethodsLastHarvestTime());
        // bsize tracks the absolute position where the current entry's fixed-size slot ends. Names
        // shorter than a slot leave the zero bytes of the freshly allocated buffer as padding.
        int bsize = response.position();
        for (HotMethodsDump.HotMethod h : hotDump.getHots()) {
            response.putLong(h.getValue());
            // Names are encoded with the platform default charset and cut at
            // FS2_PROT_SYMBOL_MAX_SIZE bytes, which can split a multi-byte character.
            byte[] bc = h.getClassName().getBytes();
            byte[] bn = h.getMethod().getBytes();

            int len = bc.length;
            if (len > Protocol.FS2_PROT_SYMBOL_MAX_SIZE) {
                len = Protocol.FS2_PROT_SYMBOL_MAX_SIZE;
            }
            if (len > 0) {
                response.put(bc, 0, len);
            }

            bsize += Protocol.LONG_SIZE + Protocol.FS2_PROT_SYMBOL_MAX_SIZE;
            // Jumping to bsize skips the unused rest of the class slot. Without it, the method
            // name would follow a short class name directly and break the fixed layout the decoder
            // reads.
            response.position(bsize);

            len = bn.length;
            if (len > Protocol.FS2_PROT_SYMBOL_MAX_SIZE) {
                len = Protocol.FS2_PROT_SYMBOL_MAX_SIZE;
            }
            if (len > 0) {
                response.put(bn, 0, len);
            }

            bsize += Protocol.FS2_PROT_SYMBOL_MAX_SIZE;
            response.position(bsize);
        }
        response.rewind();
        return response;
    }

    /**
     * Reads the harvest time, then 2026-byte entries until the buffer is empty. A trailing partial
     * entry makes getLong or get throw BufferUnderflowException, which is not caught here.
     */
    public static HotMethodsDump decodeHotMethodsReportPayload(ByteBuffer bb) {
        HotMethodsDump dump = new HotMethodsDump();

        dump.setHotMethodsLastHarvestTime(bb.getLong());

        // One scratch array serves both names; new String copies its bytes each time, so no data
        // carries over between entries.
        byte[] symbol = new byte[Protocol.FS2_PROT_SYMBOL_MAX_SIZE];
        while (bb.hasRemaining()) {
            HotMethodsDump.HotMethod h = new HotMethodsDump.HotMethod();
            h.setValue(bb.getLong());

            bb.get(symbol);
            // Utils.trim is applied to the whole zero-padded slot.
            String c = Utils.trim(new String(symbol));
            h.setClassName(c);

            bb.get(symbol);
            String m = Utils.trim(new String(symbol));
            h.setMethod(m);

            dump.getHots().add(h);
        }
        return dump;
    }

    public static ByteBuffer encodeQueryResponseMessage(long requestId, byte[] clientId, byte[] data) {
        // Null and empty data are treated alike: ENOENT status with only the client id as the
        // body.
        final int dataSize = data == null ? 0 : data.length;
        final int size = clientId.length + dataSize;

        QueryResponseStatus responseId = dataSize > 0 ? QueryResponseStatus.SUCCESS : QueryResponseStatus.ENOENT;

        ByteBuffer response = MessageType.QUERY_RESPONSE.queryResponse(requestId, responseId, size);
        response.put(clientId);
        if (dataSize > 0) {
            response.put(data);
        }

        response.rewind();

        return response;
    }

    /**
     * Works in two passes. The first iterates keySet once, collecting name bytes and statuses in
     * matching order and adding 2 status + 2 length + name bytes per entry (so "app" adds 7). The
     * second writes them in that order. The status is SUCCESS even for an empty map.
     */
    public static ByteBuffer encodeClassLoadersStatusMessage(long requestId, byte[] clientId, Map<String, ClassLoaderInstrumentStatus> map) {
        final int msize = map.size();

        List<byte[]> names = new ArrayList<byte[]>(msize);
        List<ClassLoaderInstrumentStatus> statuses = new ArrayList<ClassLoaderInstrumentStatus>(msize);
        int size = clientId.length;
        byte[] b;
        for (String k : map.keySet()) {
            b = k.getBytes();
            size += Short.SIZE / Byte.SIZE + Short.SIZE / Byte.SIZE + b.length;
            names.add(b);
            statuses.add(map.get(k));
        }

        ByteBuffer response = MessageType.QUERY_RESPONSE.queryResponse(requestId, QueryResponseStatus.SUCCESS, size);
        response.put(clientId);
        for (int i = 0; i < msize; ++i) {
            response.putShort(statuses.get(i).getValue());
            b = names.get(i);
            // The length is written as a short, and the decoder reads it unsigned, so names up to
            // 65535 bytes round-trip.
            response.putShort((short) b.length);
            response.put(b);
        }
        response.rewind();
        return response;
    }

    /**
     * Reads triples of status short, unsigned length short and name bytes until the buffer is
     * empty. An unknown status or a zero length throws, and truncated data surfaces as a
     * GardedorProtocolException wrapping the underflow. A repeated name replaces the earlier map
     * entry.
     */
    public static Map<String, ClassLoaderInstrumentStatus> decodeClassLoadersStatusPayload(ByteBuffer bb) throws GardedorProtocolException {
        Map<String, ClassLoaderInstrumentStatus> map = new HashMap<String, ClassLoaderInstrumentStatus>();
        try {
            while (bb.hasRemaining()) {
                short value = bb.getShort();
                ClassLoaderInstrumentStatus status = null;
                // Linear lookup of the status by its short code.
                for (ClassLoaderInstrumentStatus cli : ClassLoaderInstrumentStatus.values()) {
                    if (cli.getValue() == value) {
                        status = cli;
                        break;
                    }
                }
                if (null == status) {
                    throw new GardedorProtocolException("Incorrect class loader status: !");
                }
                int len = (bb.getShort() & 0xffff);
                if (0 == len) {
                    throw new GardedorProtocolException("Incorrect class loader status: !");
                }
                byte[] arr = new byte[len];
                bb.get(arr);
                map.put(new String(arr), status);
            }
        }
        catch (BufferUnderflowException ex) {
            throw new GardedorProtocolException(ex);
        }
        return map;
    }

    /**
     * The body is the client id, three 8-byte thread counters, then the encoded ThreadInfo
     * buffers. Threads are added in array order while the running total stays within
     * NET_PAYLOAD_DATA_MAXSZ. The first thread that would exceed the limit ends the loop, so that
     * thread and every later one are left out.
     */
    public static ByteBuffer encodeThreadsDumpMessage(long requestId, byte[] clientId, ThreadMXBean threadMXBean, ThreadInfo[] tinfo) {
        List<ByteBuffer> bbs = new ArrayList<ByteBuffer>(tinfo.length);

        int totalBBSize = 3 * Protocol.LONG_SIZE + clientId.length; //minimum size

        for (ThreadInfo ti : tinfo) {
            ByteBuffer bb = ThreadDump.ThreadData.encode(ti);
            if (totalBBSize + bb.capacity() > Protocol.NET_PAYLOAD_DATA_MAXSZ) {
                break;
            }
            totalBBSize += bb.capacity();
            bbs.add(bb);
        }

        ByteBuffer message = MessageType.QUERY_RESPONSE.queryResponse(requestId, QueryResponseStatus.SUCCESS, totalBBSize);
        message.put(clientId);
        message.putLong(threadMXBean.getPeakThreadCount());
        message.putLong(threadMXBean.getDaemonThreadCount());
        message.putLong(threadMXBean.getTotalStartedThreadCount());

        for (ByteBuffer buf : bbs) {
            message.put(buf);
        }

        message.rewind();

        return message;
    }

    /**
     * Parsing is left entirely to the ThreadDump constructor.
     */
    public static ThreadDump decodeThreadsDumpPayload(ByteBuffer bb) {
        return new ThreadDump(bb);
    }

}
