/*
 * Defines the message type byte and builds message buffers for each type. Each builder checks that
 * it is called on a matching constant and throws IllegalStateException otherwise. It then writes
 * the header and returns the buffer positioned after it for the caller to fill; hello alone omits
 * the type and length prefix.
 */
package com.gardedor.common.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public enum MessageType {

	UNSPEC			((byte) 0, "Unspecified"),
    HELLO			((byte) 1, "Hello"),
    QUERY_DATABASE	((byte) 2, "Database Query"),
    QUERY_MANAGER	((byte) 3, "Manager Query"),
    PUSH_AGENT_HEARTBEAT ((byte) 4, "Agent Heart Beat"),
    AGENT_COMMAND	((byte) 5, "Agent Command"),
    QUERY_AGENT		((byte) 6, "Agent Query"),

    PUSH_ONLINE_DATA((byte) 7, "Database Data"),

    QUERY_RESPONSE ((byte) 8, "Query Response"),
    AGENT_BULK_DATA ((byte) 9, "Agent Bulk Data"),
    PUSH_AGENT_OFFLINE ((byte) 10, "Agent Offline");

    public final byte rawValue;
    private final String desc;

	private MessageType(int v, String desc) {
		this.rawValue = (byte)v;
        this.desc = desc;
	}

    /**
     * Common frame: a type byte, then a 4-byte big-endian body length. The buffer is 5 + dataSize
     * bytes, and the written length excludes the 5 header bytes.
     */
    private ByteBuffer alloc(int dataSize) {
        final int bbSize = 1 + Integer.SIZE/Byte.SIZE + dataSize;
        ByteBuffer data = ByteBuffer.allocate(bbSize);
        data.order(ByteOrder.BIG_ENDIAN);
        data.put(rawValue);
        data.putInt(dataSize);

        return data;
    }

    public ByteBuffer hello(long sourceId, short targetId, int dataSize) {
        if (this != HELLO) {
            throw new IllegalStateException("Data do not support message type: " + desc);
        }
        // Hello frames have no type or length prefix: an 8-byte source id and a 2-byte target,
        // then dataSize bytes.
        final int mSize = 8 + /* target*/2 + dataSize;
        ByteBuffer data = ByteBuffer.allocate(mSize);
        data.order(ByteOrder.BIG_ENDIAN);
        data.putLong(sourceId);
        data.putShort(targetId);

        return data;
    }

    public ByteBuffer data(byte dataId, int dataSize) {
        if (this != PUSH_AGENT_HEARTBEAT
                && this != AGENT_BULK_DATA
                && this != PUSH_ONLINE_DATA) {
            throw new IllegalStateException("Data do not support message type: " + desc);
        }
        // The data id byte counts toward the written length, so the body is 1 + dataSize.
        final int mSize = Byte.SIZE/Byte.SIZE + dataSize;
        ByteBuffer data = alloc(mSize);
        data.put(dataId);

        return data;
    }

    /**
     * Heartbeat-only variant with no data id byte.
     */
    public ByteBuffer data(int dataSize) {
        if (this != PUSH_AGENT_HEARTBEAT) {
            throw new IllegalStateException("Data do not support message type: " + desc);
        }

        return alloc(dataSize);
    }

    /**
     * 15 = 1 type + 4 length + 8 request id + 2 status, the offset where a response's own data,
     * starting with the client id, begins.
     */
    public static int QUERY_RESPONSE_DATA_OFFSET = Byte.SIZE/Byte.SIZE + Integer.SIZE/Byte.SIZE + Long.SIZE/Byte.SIZE + Short.SIZE/Byte.SIZE; //15 size of the response header

    public ByteBuffer offline(long agentId) {
        if (this != PUSH_AGENT_OFFLINE) {
            throw new IllegalStateException("Not support message type: " + desc);
        }
        final int mSize = 8;
        ByteBuffer data = alloc(mSize);
        data.putLong(agentId);

        return data;
    }

    public ByteBuffer encodeQuery(long queryId, long requestId, int querySize) {
        if (this != QUERY_MANAGER && this != QUERY_AGENT && this != QUERY_DATABASE) {
            throw new IllegalStateException("Queries do not support message type: " + desc);
        }
        // The body starts with requestId and then queryId, 16 bytes in that order, before
        // querySize bytes of query data.
        final int mSize = Long.SIZE/Byte.SIZE + /*query id fld*/Long.SIZE/Byte.SIZE + querySize;
        ByteBuffer query = alloc(mSize);
        query.putLong(requestId);
        query.putLong(queryId);

        return query;
    }

    /**
     * For example, responseSize 10 gives a 20-byte body and a 25-byte buffer returned at position
     * 15, matching QUERY_RESPONSE_DATA_OFFSET.
     */
    public ByteBuffer queryResponse(long requestId, QueryResponseStatus responseStatus, int responseSize) {
        if (this != QUERY_RESPONSE) {
            throw new IllegalStateException("Query responses do not support message type: " + desc);
        }
        final int mSize = Long.SIZE/Byte.SIZE + Short.SIZE/Byte.SIZE + responseSize;
        ByteBuffer query = alloc(mSize);
        query.putLong(requestId);
        query.putShort(responseStatus.rawValue);

        return query;
    }

    /**
     * Package-private; reached through AgentCommand.encode.
     */
    ByteBuffer command(long commandId, int commandSize) {
        if (this != AGENT_COMMAND) {
            throw new IllegalStateException("Commands do not support message type: " + desc);
        }
        final int mSize = Long.SIZE/Byte.SIZE + commandSize;
        ByteBuffer command = alloc(mSize);
        command.putLong(commandId);

        return command;
    }

    /**
     * An unknown byte maps to UNSPEC instead of null, unlike the lookup methods of the other
     * protocol enums.
     */
    public static MessageType fromValue(byte b) {
        for (MessageType mt : values()) {
            if (mt.rawValue == b)
                return mt;
        }
        return UNSPEC;
    }

    /**
     * Returns the readable description that also appears in the builders' error messages.
     */
    @Override
    public String toString(){
        return desc;
    }
}
