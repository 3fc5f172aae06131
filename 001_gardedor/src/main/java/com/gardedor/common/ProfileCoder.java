package com.gardedor.common;

import com.gardedor.common.contrib.Murmur3;
import com.gardedor.common.rules.Rule;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.management.ObjectName;

/**
 * Profile update data binary layout: Header (64B) -------------------- profile UUID (long), LSB first + MSB after (16 B) instrumentation flags (8B)
 * threshold (8B) instrHash(8B) instrSize (4B) jmxPeriod (8B) jmxHash(8B) jmxSize (4B)
 *
 */
public abstract class ProfileCoder {

    /**
     * encode drops object names whose canonical form exceeds 256 bytes rather than truncating
     * them.
     */
    public static final int OBJECTNAME_LENGTH = 256;

    protected abstract void onHeader(UUID uuid, long flags, final long threshold, long jmxPeriod, long instrHash, long jmxHash);

    protected abstract void onRule(Rule rule);

    protected abstract void onObjectName(ObjectName objectName);

    /**
     * The default ignores the error; the failing rule is skipped either way.
     */
    protected void onRuleDecodingError(Throwable tx) {
    }

    protected abstract List<Rule> getInstrumentationRules();

    protected abstract Set<ObjectName> getObjectNames();

    /*
     After the header: rules count, then each rule as [len][rule], then the object names as [len][name]
     */
    protected final void decode(final ByteBuffer bb) throws Exception {

        final long uuid1 = bb.getLong();
        final long uuid2 = bb.getLong();
        final long flags = bb.getLong();
        final long threshold = bb.getLong();
        final long instr_hash = bb.getLong();
        final int instr_size = bb.getInt();
        final long jmxPeriod = bb.getLong();
        final long jmx_hash = bb.getLong();
        final int jmx_size = bb.getInt();

        // Checked before hashing so Murmur3 never reads past the buffer. Comparing jmx_size with
        // remaining minus instr_size avoids the int overflow that adding the two sizes could
        // cause.
        if (instr_size < 0 || jmx_size < 0 || instr_size > bb.remaining() || jmx_size > bb.remaining() - instr_size) {
            throw new Exception("Configuration data corrupted!");
        }

        long chash1 = Murmur3.hash64(bb.array(), bb.position(), instr_size);
        if (chash1 != instr_hash) {
            throw new Exception("Configuration instrumentation data corrupted!");
        }

        // A zero jmx_size skips the check, matching encode, which sends hash 0 when there are no
        // MBeans.
        if (jmx_size > 0) {
            long chash2 = Murmur3.hash64(bb.array(), bb.position() + instr_size, jmx_size);
            if (chash2 != jmx_hash) {
                throw new Exception("Configuration JMX configuration data corrupted!");
            }
        }

        // The first long read is the least significant half, mirroring encode.
        onHeader(new UUID(uuid2, uuid1), flags, threshold, jmxPeriod, instr_hash, jmx_hash);

        // Read as unsigned, so up to 65535 rules.
        final int rulesCount = ((int) bb.getShort()) & 0xFFFF;

        for (int i = 0; i < rulesCount; i++) {
            final int ruleLen = ((int) bb.getShort()) & 0xFFFF; // rule data length, used to move past the rule
            final int ruleStart = bb.position();
            try {
                Rule r = Rule.decode(bb);
                onRule(r);
            } catch (final Throwable tx) {
                onRuleDecodingError(tx);
            }
            // The position moves by ruleLen whether or not Rule.decode succeeded, so a bad rule
            // skips only itself. A ruleLen past the limit makes position throw
            // IllegalArgumentException.
            bb.position(ruleStart + ruleLen);
        }

        //remaining is the jmx data
        while (bb.hasRemaining()) {
            final short len = bb.getShort();
            // A signed short, so lengths above 32767 read as negative and are rejected; encode
            // never writes more than 256.
            if (len < 0 || len > bb.remaining()) {
                throw new Exception("Configuration JMX configuration data corrupted!");
            }
            final byte[] bon = new byte[len];
            bb.get(bon);
            final String oname = Utils.trim(new String(bon));
            // A malformed name throws MalformedObjectNameException and aborts the whole decode,
            // unlike a bad rule.
            final ObjectName on = new ObjectName(oname);
            onObjectName(on);
        } 
    }

    protected final ByteBuffer encode(UUID uuid, long flags, long threshold, long jmxPeriod) {
        final List<Rule> rules = getInstrumentationRules();
        final byte[] rulesData = encodeRules(rules);
        final int rulesSize = rulesData.length;
        final long rulesHash = Murmur3.hash64(rulesData);

        final byte[] mbeansData = encodeMBeans(getObjectNames());
        final int mbeansSize = mbeansData != null ? mbeansData.length : 0;
        final long mbeansHash = mbeansData != null ? Murmur3.hash64(mbeansData) : 0;

        // The 64-byte header (uuid 16, flags 8, threshold 8, hash 8, size 4, period 8, hash 8,
        // size 4) plus the two payloads.
        final int bsize = (8 + 8 + 8 + 8 + 8 + 4) + (8 + 8 + 4) + rulesSize + mbeansSize;

        final ByteBuffer bb = ByteBuffer.allocate(bsize);
        bb.order(ByteOrder.BIG_ENDIAN);

        // LSB first, then MSB, as decode expects.
        bb.putLong(uuid.getLeastSignificantBits());
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(flags);
        bb.putLong(threshold);
        //instrumentation rules
        bb.putLong(rulesHash);
        bb.putInt(rulesSize);
        //jmx configuration
        bb.putLong(jmxPeriod);
        bb.putLong(mbeansHash);
        bb.putInt(mbeansSize);
        //data
        bb.put(rulesData);
        if (mbeansData != null) {
            bb.put(mbeansData);
        }

        // Back to the header start for the caller.
        bb.rewind();

        return bb;
    }

    /**
     * With no rules this is just the 2-byte zero count, so instr_size is never below 2.
     */
    private byte[] encodeRules(List<Rule> rules) {
        int bbSize = 2;//nrules count
        final List<ByteBuffer> data = new ArrayList<ByteBuffer>(rules.size());
        for (Rule r : rules) {
            final ByteBuffer brb = r.encode();
            data.add(brb);
            bbSize += 2 + brb.capacity();//2B datalen
        }

        final ByteBuffer bb = ByteBuffer.allocate(bbSize);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.putShort((short) rules.size());//nrules count

        for (ByteBuffer br : data) {
            // The capacity is written as the length while put copies from position to limit, so
            // Rule.encode must return a buffer at position 0 with its limit equal to its capacity.
            bb.putShort((short) br.capacity());//data size prior data
            bb.put(br);
        }

        return bb.array();
    }

    private byte[] encodeMBeans(Set<ObjectName> mBeans) {
        // null makes encode write size 0 and hash 0. If every name is skipped, an empty array
        // comes back instead, also giving size 0.
        if (mBeans == null || mBeans.isEmpty()) {
            return null;
        }

        int size = 0;
        final List<ByteBuffer> data = new ArrayList<ByteBuffer>(mBeans.size());
        for (ObjectName on : mBeans) {
            final byte[] bon = on.getCanonicalName().getBytes();
            if (bon.length > OBJECTNAME_LENGTH) {
                continue;
            }

            final ByteBuffer b = ByteBuffer.wrap(bon);
            b.order(ByteOrder.BIG_ENDIAN);
            data.add(b);
            size += 2 + bon.length;
        }

        final ByteBuffer bb = ByteBuffer.allocate(size);
        bb.order(ByteOrder.BIG_ENDIAN);
        for (ByteBuffer b : data) {
            bb.putShort((short) b.capacity());
            bb.put(b);
        }

        return bb.array();
    }
}
