/*
 * Maps a stored byte id or the os.name property to a platform; from falls back to UNKNOWN for any
 * unlisted id.
 */
package com.gardedor.common;

public enum JavaPlatform {

    UNKNOWN(0, "Unknown"), WINDOWS(1, "Windows"), LINUX(2, "GNU/Linux"), MACOS(3, "MacOS"), SOLARIS(4, "Solaris"), BSD(5, "BSD"), AIX(6, "AIX");
    public final String desc;
    public final byte id;

    private JavaPlatform(int id, String desc) {
        this.id = (byte) id;
        this.desc = desc;
    }

    public static JavaPlatform from(byte id) {
        for (JavaPlatform platform : JavaPlatform.values()) {
            if (platform.id == id) {
                return platform;
            }
        }

        return UNKNOWN;
    }

    /**
     * The checks run in order on the lowercased name, and the first substring match wins; Linux
     * matches nux. A missing property yields the fallback text, which matches no branch, so the
     * result is UNKNOWN.
     */
    public static JavaPlatform detectPlatform() {
        final String system = System.getProperty("os.name", "unkown").toLowerCase();

        if (system.contains("win")) {
            return WINDOWS;
        } else if (system.contains("mac")) {
            return MACOS;
        } else if (system.contains("sunos")) {
            return SOLARIS;
        } else if (system.contains("nux")) {
            return LINUX;
        } else if (system.contains("bsd")) {
            return BSD;
        } else if (system.contains("aix")) {
            return AIX;
        } else {
            return UNKNOWN;
        }
    }
}
