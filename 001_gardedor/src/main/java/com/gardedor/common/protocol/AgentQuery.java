/*
 * Maps agent query ids to enum constants and builds the QUERY_AGENT message header for one query.
 */
package com.gardedor.common.protocol;

import java.nio.ByteBuffer;

public enum AgentQuery {
    PULL_HOTMETHODS(0x00000001L),
    PULL_JMX_MBEANS(0x00000002L),
    PULL_PACKAGES(0x00000003L),
    PULL_CLASSBYTES(0x00000004L),
    PULL_CLASSLOADERS(0x00000005L),
    PULL_JVM_PROPS(0x00000006L),
    PULL_THREAD_DUMP(0x00000007L),
    PULL_LOGS(0x00000008L);

    public final long rawValue;

    AgentQuery(long b) {
        this.rawValue = b;
    }

    /**
     * An id with no matching constant yields null.
     */
    public static AgentQuery from(long id) {
        for (AgentQuery qid : values()) {
            if (id == qid.rawValue)
                return qid;
        }
        return null;
    }

    /**
     * The header written is the type byte, body length, requestId and then this query's id,
     * followed by querySize bytes left for the caller.
     */
    public ByteBuffer encode(long requestId, int querySize) {
        return MessageType.QUERY_AGENT.encodeQuery(rawValue, requestId, querySize);
    }
}
