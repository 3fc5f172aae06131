/*
 * Maps the single-byte tags that identify pushed agent records, such as key-value samples, to enum
 * constants.
 */
package com.gardedor.common.protocol;

public enum AgentDataId {
    NET_ACTIVITY((byte)0x01),
    SYMBOL((byte)0x02),
    KEY_VALUE((byte)0x06),
    INVOCATION((byte)0x07),
    INVOCATION_ONLINE((byte)0x08);

    public final byte rawValue;

    private AgentDataId(byte b) {
        this.rawValue = b;
    }

    /**
     * An unknown byte returns null rather than throwing.
     */
    public static AgentDataId from(byte b) {
        for (AgentDataId mt : values()) {
            if (mt.rawValue == b)
                return mt;
        }
        return null;
    }

}
