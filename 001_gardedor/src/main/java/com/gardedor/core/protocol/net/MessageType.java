package com.gardedor.core.protocol.net;

import com.gardedor.core.protocol.QueryResponseStatus;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Defines all Gardedor net protocol message types.
 */
public enum MessageType {
    UNSPEC          (0, "Unspecified"),
    HELLO           (1, "Hello"),
    DATABASE_QUERY  (2, "Database Query"),
    MANAGER_QUERY   (3, "Manager Query"),
    AGENT_DATA      (4, "Agent Data"),
    AGENT_COMMAND   (5, "Agent Command"),
    AGENT_QUERY     (6, "Agent Query"),
    DATABASE_DATA   (7, "Database Data"),
    QUERY_RESPONSE  (8, "Query Response");
    
    private byte val;
    private String desc;

    /**
     * Offset of a query response body: type 1 + size 4 + requestId 8 + queryId 8 + status 2 = 23
     * bytes. This matches the layout that queryResponse() writes.
     */
    public static int QUERY_RESPONSE_DATA_OFFSET = 1 + 4 + 8 + 8 + 2;

    
    private MessageType(int v, String desc) {
        val = (byte)v;
        this.desc = desc;
    }
    
    /**
     * Returns the actual byte value held by this enumerator.
     * @return byte
     */
    public byte getValue() {
        return val;
    }
    
    /**
     * Layout is [type 1][size 4][data], and the size field holds dataSize only. Example: dataSize
     * 17 gives a 22-byte buffer left at position 5 for the caller to fill.
     */
    private ByteBuffer alloc(int dataSize) {
        int bbSize = 1 + 4 + dataSize;
        ByteBuffer data = ByteBuffer.allocate(bbSize);
        data.order(ByteOrder.BIG_ENDIAN);
        data.put(val);
        data.putInt(dataSize);
        return data;
    }
    
    /**
     * Method is used by MessageType.AGENT_DATA and MessageType.DATABASE_DATA.
     * @param dataId ID of the data
     * @param dataSize Size of the data
     * @return ByteBuffer
     */
    public ByteBuffer data(byte dataId, int dataSize) {
        if(this != AGENT_DATA && this != DATABASE_DATA) {
            throw new IllegalStateException("Data do not support message type: " + desc);
        }

        // The extra byte is dataId, so the caller still has exactly dataSize bytes to write.
        int mSize = 1 + dataSize;
        
        ByteBuffer data = alloc(mSize);
        data.put(dataId);
        return data;
    }
    
    /**
     * Method is used by MessageType.MANAGER_QUERY and MessageType.AGENT_QUERY and MessageType.DATABASE_QUERY.
     * @param queryId ID of the query
     * @param requestId ID of the request
     * @param querySize Size of the query data
     * @return ByteBuffer
     */
    public ByteBuffer query(long queryId, long requestId, int querySize)  {
        if(this != MANAGER_QUERY && this != AGENT_QUERY && this != DATABASE_QUERY) {
            throw new IllegalStateException("Queries do not support message type: " + desc);
        }

        int mSize = 8 + 8 + querySize;
        
        ByteBuffer query = alloc(mSize);
        // requestId is written before queryId, the reverse of the parameter order.
        query.putLong(requestId);
        query.putLong(queryId);
        return query;
    }
    
    /**
     * Method is used to construct enveloped query responses.
     * @param queryId ID of the query 
     * @param requestId  ID of the request
     * @param responseStatus QueryResponseStatus
     * @param responseSize Size of the response data
     * @return ByteBuffer
     */
    public ByteBuffer queryResponse(long queryId, long requestId, QueryResponseStatus responseStatus, int responseSize)  {
        if(this != QUERY_RESPONSE) {
            throw new IllegalStateException("Query responses do not support message type: " + desc);
        }

        int mSize = 8 + 8 + 2 + responseSize;
        
        ByteBuffer query = alloc(mSize);
        // Same field order as query(): requestId, then queryId, then the 2-byte status.
        query.putLong(requestId);
        query.putLong(queryId);
        query.putShort(responseStatus.getId());
        return query;
    }
    
    /**
     * Method is used by MessageType.AGENT_COMMAND.
     * @param commandId ID of the command
     * @param commandSize Size of the command data
     * @return ByteBuffer
     */
    public ByteBuffer command(long commandId, int commandSize)  {
        if(this != AGENT_COMMAND) {
            throw new IllegalStateException("Commands do not support message type: " + desc);
        }

        int mSize = 8 + commandSize;
        
        ByteBuffer command = alloc(mSize);
        command.putLong(commandId);
        return command;
    }
    
    
    /**
     * Returns the corresponding MessageType from a byte.
     * @param b the 8 bit message type  
     * @return MessageType
     */
    public static MessageType fromValue(byte b) {
        // An unknown byte maps to UNSPEC instead of failing, and receivers reject UNSPEC as an
        // error.
        for(MessageType mt : values()) {
            if(mt.val == b) {
                return mt;
            }
        }
        return UNSPEC;
    }
    
    @Override
    public String toString() { return desc; }
}
