/*
 * Identifies an agent by an application name and an instance name joined by a dot, plus an agent
 * type. The string constructors normalize the name and Murmur3-hash a 64-byte block holding the
 * type byte followed by the name bytes to get a 64-bit id. The byte-array constructor rebuilds an
 * instance from that 64-byte block, and the ByteBuffer constructor from the full 72-byte form.
 * Every instance keeps that 72-byte binary form: the id as a big-endian long followed by the
 * 64-byte block.
 */
package com.gardedor.api;

import com.gardedor.common.Utils;
import com.gardedor.common.contrib.Murmur3;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public final class AgentId implements Comparable<AgentId> {

    /**
     * The type code is written as the first byte of the encoded block and read back from it.
     */
    public static enum AgentType {

        UNSPECIFIED_AGENT("UNSPECIFIED", 1),
        JVM_AGENT("JAVA", 2),
        FREE_AGENT("FREE", 3);
        private final byte v;
        private final String display;

        private AgentType(String display, int val) {
            this.display = display;
            this.v = (byte) val;
        }

        public byte getV() {
            return v;
        }

        public String getDisplay() {
            return display;
        }

        /**
         * Any byte other than 2 or 3 throws, including 1. A match on UNSPECIFIED_AGENT is handled
         * the same as no match. The Byte argument is unboxed for the comparison.
         */
        public static AgentType from(Byte type) {
            AgentType atype = UNSPECIFIED_AGENT;
            for (AgentType at : values()) {
                if (at.getV() == type) {
                    atype = at;
                    break;
                }
            }
            if (atype == UNSPECIFIED_AGENT) {
                throw new IllegalArgumentException("Invalid agent type");
            }
            return atype;
        }
    }
    public static final String NAME_SEPARATOR = ".";
    public static final String defaultAppName = "generic";
    public final long id;
    public final AgentType type;
    private final String applicationName;
    private final String instanceName;
    /**
     * 8 id bytes plus the 64-byte type-and-name block.
     */
    private static final int SERIALIZED_SZ = 72;
    private final byte[] binary = new byte[SERIALIZED_SZ];

    public AgentId(String gardedorId) {
        this(gardedorId, AgentType.JVM_AGENT);
    }

    /**
     * Uses the default application name with a random instance id, giving generic.<hex>-<hex>.
     */
    public AgentId(AgentType type) {
        this(defaultAppName + NAME_SEPARATOR + generateInstanceId(), type);
    }

    public AgentId(String gardedorId, AgentType type) {
        if (gardedorId == null || gardedorId.trim().isEmpty()) {
            throw new IllegalArgumentException("Gardedor Id cannot be empty.");
        }
        final String normalizedGardedorId = normalizeGardedorId(gardedorId);
        final byte[] bflopsarId = normalizedGardedorId.getBytes();
        // The limit counts bytes in the platform default charset, not characters. The name fills
        // bytes 1 to 62 of the 64-byte block, so at least the last byte stays zero.
        if (bflopsarId.length > 62) {
            throw new IllegalArgumentException("Agent name too long.");
        }

        // normalizeGardedorId always returns a string with a dot. The application name is the text
        // before the first dot and the instance name is everything after it, so a.b.c gives a and
        // b.c.
        String[] decomposedName = normalizedGardedorId.split("\\.");
        applicationName = decomposedName[0];
        final int indexOfFirstSeparator = normalizedGardedorId.indexOf(NAME_SEPARATOR);
        instanceName = normalizedGardedorId.substring(indexOfFirstSeparator + 1); //Tag, user may use dot.

        this.type = type;

        final ByteBuffer bb = ByteBuffer.allocate(SERIALIZED_SZ);
        bb.order(ByteOrder.BIG_ENDIAN);

        // type byte followed by the name bytes
        byte[] encodedGardedorId = new byte[64];
        encodedGardedorId[0] = type.getV();
        System.arraycopy(bflopsarId, 0, encodedGardedorId, 1, bflopsarId.length);

        // The hash covers all 64 bytes, including the type and the zero padding, so the same name
        // with another type gives another id.
        id = getGardedorId(encodedGardedorId);

        bb.putLong(id);
        bb.put(encodedGardedorId);

        System.arraycopy(bb.array(), 0, binary, 0, binary.length);
    }

    /**
     * Reads the 64-byte encoded form: type byte followed by the NUL-padded name.
     */
    public AgentId(byte[] encodedGardedorId) {
        // Takes exactly 64 bytes. The id is recomputed from them, so it matches the id the String
        // constructor gives for the same type and name bytes. The name is not normalized here.
        if (encodedGardedorId == null || encodedGardedorId.length != SERIALIZED_SZ - 8) {
            throw new IllegalArgumentException("Invalid encoded agent Id.");
        }
        this.type = AgentType.from(encodedGardedorId[0]);
        // Bytes 1 to 63 are decoded in the default charset and passed through Utils.trim.
        final String gardedorId = Utils.trim(new String(encodedGardedorId, 1, encodedGardedorId.length - 1));
        applicationName = gardedorId.split("\\" + NAME_SEPARATOR)[0];
        instanceName = gardedorId.substring(gardedorId.indexOf(NAME_SEPARATOR) + 1);
        id = getGardedorId(encodedGardedorId);

        final ByteBuffer bb = ByteBuffer.wrap(binary);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.putLong(id);
        bb.put(encodedGardedorId);
    }

    /**
     * Reads the 72-byte form at the buffer's position and advances the position by 72. The id is
     * taken from the stream, not recomputed.
     */
    public AgentId(ByteBuffer bb) {
        if (bb == null || bb.remaining() < SERIALIZED_SZ) {
            throw new IllegalArgumentException("Invalid serialized agent Id.");
        }

        final int position = bb.position();
        this.id = bb.getLong();
        this.type = AgentType.from(bb.get());
        // 63 is 72 minus 8 id bytes and 1 type byte.
        byte[] bname = new byte[SERIALIZED_SZ - 9];
        bb.get(bname);
        final String gardedorId = Utils.trim(new String(bname));
        String[] decomposedName = gardedorId.split("\\" + NAME_SEPARATOR);
        applicationName = decomposedName[0];
        instanceName = gardedorId.substring(gardedorId.indexOf(NAME_SEPARATOR) + 1);

        // Copies the raw 72 bytes of the backing array from the position saved before reading, so
        // binary holds the input as read. bb.array() needs an array-backed buffer.
        System.arraycopy(bb.array(), position, binary, 0, SERIALIZED_SZ);
    }

    /*
     Normalized scheme : <application-name>.<instance-id>
     */
    private String normalizeGardedorId(String gardedorId) {
        // Traced through the branches: "." gives generic.<random>, "shop" gives shop.<random>,
        // ".w1" gives generic.w1, "shop.w1" stays as it is, and "shop.w1.eu" gives shop and w1.eu.
        // "shop." splits to one part and so gets a random instance.
        final String defaultId = generateInstanceId();
        final String[] parts = gardedorId.split("\\" + NAME_SEPARATOR);
        String appName, instanceName;
        if (NAME_SEPARATOR.equals(gardedorId)) {//if dot -> it's generic.instance-id
            return defaultAppName + NAME_SEPARATOR + defaultId;
        } else if (!gardedorId.contains(NAME_SEPARATOR)) {//no dot -> it's the application name, generate the instance id
            appName = gardedorId;
            instanceName = defaultId;
        } else if (gardedorId.startsWith(NAME_SEPARATOR)) {//if id starts with dot -> it's generic application name
            appName = defaultAppName;
            instanceName = gardedorId.substring(1);
        } else if (2 == parts.length) {//application.instance
            appName = parts[0];
            instanceName = parts[1];
        } else if (2 < parts.length) {//instance name contains dots
            appName = parts[0];
            final int indexOfFirstSeparator = gardedorId.indexOf(NAME_SEPARATOR);
            instanceName = gardedorId.substring(indexOfFirstSeparator + 1);
        } else if (1 == parts.length) {//only the application name, generate the instance id
            appName = parts[0];
            instanceName = defaultId;
        } else {
            appName = defaultAppName;
            instanceName = gardedorId;
        }

        return appName + NAME_SEPARATOR + instanceName;
    }

    private long getGardedorId(byte[] gardedorIdBinary) {
        return Murmur3.hash64(gardedorIdBinary);
    }

    private static String generateInstanceId() {
        UUID autoId = UUID.randomUUID();
        // Each half is unpadded hex of at most 16 digits. The id is therefore at most 33
        // characters, and generic.<id> at most 41 bytes, within the 62-byte limit.
        return String.format("%s-%s", Long.toHexString(autoId.getMostSignificantBits()), Long.toHexString(autoId.getLeastSignificantBits()));
    }

    @Override
    public int compareTo(AgentId o) {
        // Orders by the joined name only; id and type play no part.
        return getName().compareTo(o.getName());
    }

    public long getId() {
        return id;
    }

    public AgentType getType() {
        return type;
    }

    public String getIdentifier() {
        // Numeric type code followed directly by the instance name, so a JVM agent with instance
        // w1 gives 2w1.
        return String.format("%d%s", (int) type.getV(), instanceName);
    }

    @Override
    public String toString() {
        return String.format("[%s = %s]", Long.toHexString(id), getName());
    }

    public String getName() {
        return applicationName + NAME_SEPARATOR + instanceName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getInstanceName() {
        return instanceName;
    }

    /**
     * Returns the stored 72-byte array itself, not a copy.
     */
    public byte[] getBinary() {
        return binary;
    }
}
