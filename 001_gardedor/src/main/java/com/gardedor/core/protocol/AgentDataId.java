/*
 * Gives each agent data constant a one-byte id from 0 to 8; encodeKeyValue writes the KEY_VALUE id
 * as a record's leading tag.
 */
package com.gardedor.core.protocol;

public enum AgentDataId {
    UNSPEC((byte)0), 
    HEART_BEAT((byte)1),
    SYMBOL_KEY((byte)2),
    SYMBOL_CLASS((byte)3),
    SYMBOL_METHOD((byte)4),
    SYMBOL_THREAD((byte)5),
    KEY_VALUE((byte)6),
    INVOCATION((byte)7),
    INVOCATION_ONLINE((byte)8);
    
    private byte qid;

    private AgentDataId(byte qid) {
        this.qid = qid;
    }

    
    public byte getId() {
        return qid;
    }
    
    /**
     * Scans every constant in order, so any byte with no matching constant maps to UNSPEC instead
     * of null.
     */
    public static AgentDataId fromValue(byte b) {
        for (AgentDataId mt : AgentDataId.values()) {
            if (mt.qid == b) {
                return mt;
            }
        }
        return UNSPEC;
    }
}
