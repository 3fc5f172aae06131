/*
 * Collects an agent's profile, instrumentation, memory and error figures through the update
 * methods and the public fields. encode writes them, with a timestamp and an address, into a
 * buffer in a fixed order and then clears them. Each encode therefore reports only what was set
 * since the previous one, so updates must come before the encode meant to carry them.
 */
package com.gardedor.common;

import com.gardedor.common.protocol.Protocol;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public final class AgentState {

    /**
     * Bits of the flags short written by encode. DATABASE_ASSIGNED is never set by encode, and
     * bits 5 to 7 (LOGGER_MASK) carry the logger level code.
     */
    public final static short HOTMETHODS_ENABLED = 0x01;
    public final static short CPU_ENABLED = 0x02;
    public final static short DATABASE_ASSIGNED = 0x04;
    public final static short NET_ACTIVITY_ENABLED = 0x08;
    public final static short LOGGER_MASK = 0xE0;

    /**
     * Apart from the address bytes, encode writes eleven longs, one short and four more longs,
     * which is 122 bytes.
     */
    public final static int ENCODED_SIZE = 142;

    private boolean cpuEnabled;
    private boolean hotMethodsEnabled;

    private boolean netActivityEnabled;
    private long instrMethods;
    private long instrumentedMethodIODroppedCount;
    private long callsSentCount;
    private long dataSentSize;
    private long configurationLastUpdateTime;
    private long uuid1;
    private long uuid2;
    private long profileHash;
    private long totalMemory;
    private long freeMemory;
    public long databaseUpdateTime;
    public long cpuPercentageUsage100;
     
    public long errorsCount;
    public long warningsCount;

    public AgentState() {
        reset();
    }

    private void reset() {
        configurationLastUpdateTime = dataSentSize = 0;
        cpuEnabled = hotMethodsEnabled = netActivityEnabled = false;
        instrMethods = instrumentedMethodIODroppedCount = callsSentCount = totalMemory = freeMemory = uuid2 = uuid1 = 0;
        databaseUpdateTime = cpuPercentageUsage100 = warningsCount = errorsCount = 0;
    }

    /**
     * The caller's buffer must have room for every field, and its own byte order applies.
     */
    public void encode(ByteBuffer bb, long timestamp, InetSocketAddress fdbAddress, int loggerLevelCode) {
        bb.putLong(timestamp);
        bb.putLong(databaseUpdateTime);
        bb.putLong(configurationLastUpdateTime);
        bb.putLong(uuid1);
        bb.putLong(uuid2);
        bb.putLong(profileHash);
        bb.putLong(instrMethods);
        bb.putLong(instrumentedMethodIODroppedCount);
        bb.putLong(callsSentCount);
        bb.putLong(dataSentSize);
        bb.putLong(cpuPercentageUsage100);
        bb.put(Protocol.nUrl(fdbAddress));

        short flags = 0;
        if (hotMethodsEnabled) {
            flags |= HOTMETHODS_ENABLED;
        }
        if (cpuEnabled) {
            flags |= CPU_ENABLED;
        }
        if (netActivityEnabled) {
            flags |= NET_ACTIVITY_ENABLED;
        }

        // The level code is ORed in unchanged, so any bit it sets outside LOGGER_MASK reads as one
        // of the flags above. With hot methods on and code 0x20 the short is 0x21.
        flags |= loggerLevelCode;

        bb.putShort(flags);
        bb.putLong(totalMemory);
        bb.putLong(freeMemory);
        bb.putLong(warningsCount);
        bb.putLong(errorsCount);
        // Puts the position back to 0 so the encoded bytes can be read from the start; the limit
        // is unchanged.
        bb.rewind();

        // reset does not clear profileHash, so its value repeats in later encodes until
        // updateProfileData replaces it.
        reset();
    }

    public void updateProfileData(long uuid1, long uuid2, long profileHash, boolean cpuEnabled, long instrMethods, boolean netActivityEnabled) {
        this.uuid1 = uuid1;
        this.uuid2 = uuid2;
        this.profileHash = profileHash;
        this.cpuEnabled = cpuEnabled;
        this.instrMethods = instrMethods;
        this.netActivityEnabled = netActivityEnabled;
    }

    public void updateInstrumentationStats(long configurationUpdatedAt, long droppedCalls, long sentCalls, long sentSize, boolean hmEnabled) {
        this.configurationLastUpdateTime = configurationUpdatedAt;
        this.instrumentedMethodIODroppedCount = droppedCalls;
        this.callsSentCount = sentCalls;
        this.dataSentSize = sentSize;
        this.hotMethodsEnabled = hmEnabled;
    }

    public void setMemoryStats(long totalMemory, long freeMemory) {
        this.totalMemory = totalMemory;
        this.freeMemory = freeMemory;
    }
}
