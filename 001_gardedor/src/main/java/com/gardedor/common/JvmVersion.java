/*
 * Looks up Java releases by class-file major version and falls back to UNSUPPORTED for any
 * unlisted byte.
 */
package com.gardedor.common;

/**
 * Class file major version numbers of the Java releases.
 */
public enum JvmVersion {

    UNSUPPORTED(0), V6(50), V7(51), V8(52), V9(53), V10(54), V11(55), V12(56), V13(57), V14(58), V15(59);

    public final byte num;

    private JvmVersion(int v) {
        this.num = (byte) v;
    }

    public static JvmVersion from(byte v) {
        for (JvmVersion jvm : JvmVersion.values()) {
            if (jvm.num == v) {
                return jvm;
            }
        }

        return UNSUPPORTED;
    }

    @Override
    public String toString() {
        if (num == UNSUPPORTED.num) {
            return "unsupported";
        }
        // Counts releases from V6, so V11 gives 55 - 50 + 6 = 11.
        int ver = num - V6.num + 6;
        return "" + ver;
    }
}
