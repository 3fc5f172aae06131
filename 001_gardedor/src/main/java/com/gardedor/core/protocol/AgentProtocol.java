/*
 * Builds and parses the binary messages exchanged with an agent: hello packets, key-value samples
 * and query responses carrying hot methods, class loader statuses, raw data or thread dumps. Each
 * query response encoder first works out its payload size and then gets a buffer from
 * MessageType.QUERY_RESPONSE.queryResponse with that size and a status. It writes the client id
 * first, then the payload, and rewinds the buffer. The decoders expect a buffer already placed at
 * the first payload byte after that client id. The class keeps no state; every method is static
 * and works only on its arguments.
 */
package com.gardedor.core.protocol;

import com.gardedor.common.ClassLoaderInstrumentStatus;
import com.gardedor.common.ThreadDump;
import com.gardedor.common.Utils;
import com.gardedor.core.protocol.net.MessageType;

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
     * 8 + 8 + 2 + 64 = 82 bytes, the same four fields that helloDatabase writes: constant, packet
     * id, startup time and the 64-byte id.
     */
    private static final int HELLO_DATABASE_SZ = 8 + 8 + 2 + 64;
    /**
     * Also totals 82 bytes, the same four fields, though the manager hello buffer itself is
     * allocated with HELLO_MANAGER_SZ.
     */
    public static final int HELLO_MANAGER_FIXED_PREFIX_SZ = 8 + 2 + 8 + 64;
    private static final int HELLO_MANAGER_SZ = 126;

    /**
     * Equals 255, so it keeps only the low eight bits of a value.
     */
    public static final int MSG_TYPE_MASK_FLAGS = (1 << 8) - 1;


    /** Complex agent call payload, fixed part:
    @verbatim
| DID(1) | MSIZE(2) | FLAGS(2) | AGNTID(8) | MID(8) | CORD(4) | SD(2) | TSTAMP(6) | CPU(3) | DUR(3) | EXT(0)...
     @endverbatim
    **/
    public static final int CALL_BASE_SIZE = 39;
    public static final int CALL_OFFSET_DATA_ID = 0;
    public static final int CALL_OFFSET_SIZE = 1;
    public static final int CALL_OFFSET_FLAGS = 3;
    public static final int CALL_OFFSET_SID = 5;
    /**
     * Each offset adds the width of the field before it. SID at 5 plus 8 puts MID at 13, then CORD
     * at 21, SDPT at 25, TSTAMP at 27, CPU at 33 (after 6 bytes), DUR at 36 and EXT at 39, which
     * equals CALL_BASE_SIZE.
     */
    public static final int CALL_OFFSET_MID = CALL_OFFSET_SID + Long.SIZE / 8;
    public static final int CALL_OFFSET_CORD = CALL_OFFSET_MID + Long.SIZE / 8;
    public static final int CALL_OFFSET_SDPT = CALL_OFFSET_CORD + Integer.SIZE / 8;
    public static final int CALL_OFFSET_TSTAMP = CALL_OFFSET_SDPT + Short.SIZE / 8;
    public static final int CALL_OFFSET_CPU = CALL_OFFSET_TSTAMP + 6;
    public static final int CALL_OFFSET_DUR = CALL_OFFSET_CPU + 3;
    public static final int CALL_OFFSET_EXT = CALL_OFFSET_DUR + 3;
    

    public static final int MCALL_SIZE_THREAD = (1<<8) - 1;
    public static final int MCALL_SIZE_EXCEPTION = 1<<13;
    public static final int MCALL_SIZE_PRM = 1<<13;
    

    /**
     * Database hello packet:
     * 
@verbatim
     
0        1        2        3        4        5        6        7        8        9        10       11      12       
+--------+--------+--------+--------+--------+--------+--------+--------+--------+--------+--------+-------+ 
| Constant(8)                                                                   | PKTID(2)        | STTS(8)        | FLPSRID(64)        ...
@endverbatim
    */
    public static ByteBuffer helloDatabase(
            long systemStartup,
            byte[] bflopsarID) {
        // Fields are written big-endian in the order constant, packet id, startup time, id. A
        // bflopsarID longer than 64 bytes throws BufferOverflowException, and a shorter one leaves
        // the last bytes zero. The rewind sets the position back to 0 so a reader sees the whole
        // packet.
        ByteBuffer bb = ByteBuffer.allocate(HELLO_DATABASE_SZ);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.putLong(280368598612L);
        bb.putShort((short) 21317);
        bb.putLong(systemStartup);
        bb.put(bflopsarID);
        bb.rewind();
        return bb;
    }

    /**
     * Manager hello packet:
     * 
     @verbatim
     
0        1        2        3        4        5        6        7        8        9        10       11      12       
+--------+--------+--------+--------+--------+--------+--------+--------+--------+--------+--------+-------+ 
| Constant(8)                                                                   | PKTID(2)        | STTS(8)        | FLPSRID(64)        ...
     @endverbatim
    */
    public static ByteBuffer helloManager(
            long systemStartup,
            byte[] bflopsarID) {
        // Same field order as helloDatabase, but with a different packet id and a 126-byte buffer.
        // It is returned without a rewind, so its position sits just past the id, at 82 for a
        // 64-byte id.
        ByteBuffer bb = ByteBuffer.allocate(HELLO_MANAGER_SZ);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.putLong(280368598612L);
        bb.putShort((short) 17746);
        bb.putLong(systemStartup);
        bb.put(bflopsarID);
        return bb;
    }

    public static byte[] encodeKeyValue(
            int id,
            long tstamp,
            long value) {
        // Payload is 20 bytes: a 4-byte id, an 8-byte timestamp and an 8-byte value. The array
        // adds one byte for the KEY_VALUE tag, making 21, and no length field is written.
        short size = 4 + 8 + 8;
        byte[] bb = new byte[1 + size];
        int offset = 0;
        bb[offset++] = AgentDataId.KEY_VALUE.getId();

        // Each field is written most significant byte first by shifting right. For example, id
        // 0x01020304 becomes 01 02 03 04, which matches ByteBuffer's big-endian order.
        bb[offset++] = (byte)(id >> 24);
        bb[offset++] = (byte)(id >> 16);
        bb[offset++] = (byte)(id >> 8);
        bb[offset++] = (byte)id;

        bb[offset++] = (byte)(tstamp >> 56);
        bb[offset++] = (byte)(tstamp >> 48);
        bb[offset++] = (byte)(tstamp >> 40);
        bb[offset++] = (byte)(tstamp >> 32);

        bb[offset++] = (byte)(tstamp >> 24);
        bb[offset++] = (byte)(tstamp >> 16);
        bb[offset++] = (byte)(tstamp >> 8);
        bb[offset++] = (byte)tstamp;

        bb[offset++] = (byte)(value >> 56);
        bb[offset++] = (byte)(value >> 48);
        bb[offset++] = (byte)(value >> 40);
        bb[offset++] = (byte)(value >> 32);

        bb[offset++] = (byte)(value >> 24);
        bb[offset++] = (byte)(value >> 16);
        bb[offset++] = (byte)(value >> 8);
        bb[offset++] = (byte)value;

        return bb;
    }

    public static ByteBuffer encodeHotMethodsReportMessage(long queryId, long requestId, byte[] clientId, HotMethodsDump hotDump) {
        if ((null != hotDump) && !hotDump.getHots().isEmpty()) {
            // Each hot method takes a fixed 2026 bytes: an 8-byte value plus two 1009-byte name
            // slots. With 3 hots and a 16-byte client id that gives 3*2026 + 8 + 4 + 16 = 6106.
            int respSize = (2 * Protocol.FS2_PROT_SYMBOL_MAX_SIZE + 8) * hotDump.getHots().size() + 8 + 4 + clientId.length;
            ByteBuffer response = MessageType.QUERY_RESPONSE.queryResponse(queryId, requestId, QueryResponseStatus.SUCCESS, respSize);
            response.put(clientId);
            response.putLong(hotDump.getHotMethodsLastHarvestTime());
            response.putInt(hotDump.getCyclesLeft());

            // bsize tracks where the current record's slots end, so each name can be padded out to
            // its full slot width whatever its real length.
            int bsize = response.position();
            for (HotMethodsDump.HotMethod h : hotDump.getHots()) {
                response.putLong(h.getValue());

                // Names are encoded with the platform default charset, which is also what the
                // decoder uses.
                byte[] bc = h.getClassName().getBytes();
                byte[] bn = h.getMethod().getBytes();

                // Names longer than 1009 bytes are cut at the byte level. A multi-byte character
                // at the cut may be split, and an empty name writes nothing.
                int len = bc.length;
                if (len > Protocol.FS2_PROT_SYMBOL_MAX_SIZE) {
                    len = Protocol.FS2_PROT_SYMBOL_MAX_SIZE;
                }
                if (len > 0) {
                    response.put(bc, 0, len);
                }
                // Moves to the end of the 8-byte value plus the class slot, so bytes after a short
                // name keep whatever the buffer held.
                bsize += Protocol.FS2_PROT_SYMBOL_MAX_SIZE + 8;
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
            // Position returns to 0 so the caller can read or send the buffer from its start.
            response.rewind();
            return response;
        } else {
            // A null dump or an empty hot list sends ENOENT with only the client id as payload.
            int respSize = clientId.length;
            ByteBuffer response = MessageType.QUERY_RESPONSE.queryResponse(queryId, requestId, QueryResponseStatus.ENOENT, respSize);
            response.put(clientId);
            response.rewind();
            return response;
        }
    }

    public static HotMethodsDump decodeHotMethodsReportPayload(ByteBuffer bb) {
        // Reads the 8-byte harvest time and the 4-byte cycle count, the header written after the
        // client id, and leaves it to the caller to skip the client id first.
        HotMethodsDump dump = new HotMethodsDump();
        dump.setHotMethodsLastHarvestTime(bb.getLong());
        dump.setCyclesLeft(bb.getInt());

        byte[] symbol = new byte[Protocol.FS2_PROT_SYMBOL_MAX_SIZE];

        // Reads fixed 2026-byte records until the buffer is used up. A trailing partial record
        // throws the unchecked BufferUnderflowException.
        while (bb.hasRemaining()) {
            HotMethodsDump.HotMethod h = new HotMethodsDump.HotMethod();
            h.setValue(bb.getLong());

            // The same 1009-byte array is reused for both names because new String copies its
            // bytes; each decoded name is passed through Utils.trim.
            bb.get(symbol);
            String c = Utils.trim(new String(symbol));
            h.setClassName(c);

            bb.get(symbol);
            String m = Utils.trim(new String(symbol));
            h.setMethod(m);

            dump.getHots().add(h);
        }
        return dump;
    }

    public static ByteBuffer encodeQueryResponseMessage(long queryId, long requestId, byte[] clientId, byte[] data) {
        // Null data and zero-length data are treated alike: the payload is the client id alone and
        // the status is ENOENT.
        int dataSize = (null == data) ? 0 : data.length;
        int size = clientId.length + dataSize;
        QueryResponseStatus responseId = (dataSize > 0) ? QueryResponseStatus.SUCCESS : QueryResponseStatus.ENOENT;
        ByteBuffer response = MessageType.QUERY_RESPONSE.queryResponse(queryId, requestId, responseId, size);
        response.put(clientId);
        if (dataSize > 0) {
            response.put(data);
        }
        response.rewind();
        return response;
    }

    public static ByteBuffer encodeClassLoadersStatusMessage(long queryId, long requestId, byte[] clientId, Map<String, ClassLoaderInstrumentStatus> map) {
        int msize = map.size();

        List<byte[]> names = new ArrayList<byte[]>(msize);
        List<ClassLoaderInstrumentStatus> statuses = new ArrayList<ClassLoaderInstrumentStatus>(msize);
        
        // Each entry costs 4 bytes (2 for the status, 2 for the length) plus its name bytes. A
        // 16-byte client id and one loader named "app" give 16 + 4 + 3 = 23.
        int size = clientId.length;
        // Names and statuses go into parallel lists in the same key order, so the write loop below
        // pairs each name with its own status without looking up the map again.
        for (String k : map.keySet()) {
            byte[] b = k.getBytes();
            size += 4 + b.length;
            names.add(b);
            statuses.add(map.get(k));
        }

        ByteBuffer response = MessageType.QUERY_RESPONSE.queryResponse(queryId, requestId, QueryResponseStatus.SUCCESS, size);
        response.put(clientId);
        
        for (int i = 0; i < msize; i++) {
            // Each entry is written as status short, then name length short, then the name bytes;
            // the decoder reads them in that order.
            response.putShort(statuses.get(i).getValue());
            byte[] b = names.get(i);
            response.putShort((short)b.length);
            response.put(b);
        }
        response.rewind();
        return response;
    }

    public static Map<String, ClassLoaderInstrumentStatus> decodeClassLoadersStatusPayload(ByteBuffer bb) throws GardedorProtocolException {
        Map<String, ClassLoaderInstrumentStatus> map = new HashMap<String, ClassLoaderInstrumentStatus>();

        try {
        while (bb.hasRemaining()) {
            // Each entry's status must match some ClassLoaderInstrumentStatus value, otherwise
            // decoding stops with an exception.
            short value = bb.getShort();
            ClassLoaderInstrumentStatus status = null;
            for (ClassLoaderInstrumentStatus cli : ClassLoaderInstrumentStatus.values()) {
                if (cli.getValue() == value) {
                    status = cli;
                    break;
                }
            }

            if (null == status) {
                throw new GardedorProtocolException("Incorrect class loader status: !");
            }

            // The mask reads the length as unsigned, so raw 0x8001 becomes 32769, not a negative
            // size.
            int len = ((int)bb.getShort()) & 0xffff;
            // A zero-length name is rejected, so every decoded key holds at least one byte.
            if (0 == len) {
                throw new GardedorProtocolException("Incorrect class loader status: !");
            }
            byte[] arr = new byte[len];
            bb.get(arr);
            // If a name repeats, the later entry overwrites the earlier status.
            map.put(new String(arr), status);
        }
        return map;
        } catch (BufferUnderflowException ex) {
            throw new GardedorProtocolException(ex);
        }
    }

    public static ByteBuffer encodeThreadsDumpMessage(
            long queryId,
            long requestId,
            byte[] clientId, 
            ThreadMXBean threadMXBean, 
            ThreadInfo[] tinfo) {
        List<ByteBuffer> bbs = new ArrayList<ByteBuffer>(tinfo.length);

        // Starts with the client id plus 24 bytes for the peak, daemon and total-started thread
        // counts written below.
        int totalBBSize = 8 + 8 + 8 + clientId.length;

        for (ThreadInfo ti : tinfo) {
            ByteBuffer bb = ThreadDump.ThreadData.encode(ti);
            // Entries are added in array order until the next one would push the total past
            // NET_PAYLOAD_DATA_MAXSZ. Every later thread is dropped, and the status stays SUCCESS.
            if ((totalBBSize + bb.capacity())  >  Protocol.NET_PAYLOAD_DATA_MAXSZ) {
                break;
            }
            totalBBSize += bb.capacity();
            bbs.add(bb);
        }

        ByteBuffer message = MessageType.QUERY_RESPONSE.queryResponse(queryId, requestId, QueryResponseStatus.SUCCESS, totalBBSize);
        message.put(clientId);
        message.putLong(threadMXBean.getPeakThreadCount());
        message.putLong(threadMXBean.getDaemonThreadCount());
        message.putLong(threadMXBean.getTotalStartedThreadCount());

        // Each encoded thread is appended in the order it was accepted, straight after the three
        // counters.
        for (ByteBuffer _bb : bbs) {
            message.put(_bb);
        }

        message.rewind();
        return message;
    }

    /**
     * All parsing is done in the ThreadDump constructor, which gets the buffer at its current
     * position.
     */
    public static ThreadDump decodeThreadsDumpPayload(ByteBuffer bb) {
        return new ThreadDump(bb);
    }
}
