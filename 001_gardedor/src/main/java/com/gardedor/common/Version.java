package com.gardedor.common;

/**
 * Product version, carried on the wire as one encoded short.
 */
public final class Version {

    // Encoding of a version into 16 bits: [major 5b][minor 5b][fix 6b],
    // i.e. major << 11 | minor << 6 | fix. The low 6 bits are the fix number;
    // netVersion = encoded & ~0x3F keeps major and minor only.
    private static final int FIX_BITS = 6;
    private static final int FIX_MASK = (1 << FIX_BITS) - 1;
    private static final int MINOR_BITS = 5;
    private static final int MINOR_MASK = (1 << MINOR_BITS) - 1;
    private static final int MAJOR_SHIFT = FIX_BITS + MINOR_BITS;
    private static final int MAJOR_MASK = (1 << (16 - MAJOR_SHIFT)) - 1;

    public static final Version CURRENT = new Version(GardedorInfo.VERSION);
    public static final Version INVALID = new Version((short) 0);

    private final short encoded;
    private final int major;
    private final int minor;
    private final int fixNumber;
    private final String name;

    public Version(short encoded) {
        this.encoded = encoded;
        final int v = encoded & 0xFFFF;
        this.major = (v >>> MAJOR_SHIFT) & MAJOR_MASK;
        this.minor = (v >>> FIX_BITS) & MINOR_MASK;
        this.fixNumber = v & FIX_MASK;
        this.name = major + "." + minor + "." + fixNumber;
    }

    /**
     * Parses a "major.minor.fix" version name.
     */
    public Version(String name) {
        this(encode(name));
    }

    private static short encode(String name) {
        final String[] parts = name.trim().split("\\.");
        if (parts.length != 3) {
            throw new IllegalArgumentException("Invalid version: " + name);
        }
        final int major = Integer.parseInt(parts[0]);
        final int minor = Integer.parseInt(parts[1]);
        final int fix = Integer.parseInt(parts[2]);
        if (major < 0 || major > MAJOR_MASK || minor < 0 || minor > MINOR_MASK || fix < 0 || fix > FIX_MASK) {
            throw new IllegalArgumentException("Invalid version: " + name);
        }
        return (short) ((major << MAJOR_SHIFT) | (minor << FIX_BITS) | fix);
    }

    public short getEncoded() {
        return encoded;
    }

    public short getNetVersion() {
        return (short) (encoded & ~FIX_MASK);
    }

    public int getFixNumber() {
        return fixNumber;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && ((Version) o).encoded == encoded;
    }

    @Override
    public int hashCode() {
        return encoded;
    }

    @Override
    public String toString() {
        return name;
    }
}
