package com.gardedor.ws.comm

import com.gardedor.common.protocol.MessageType
import java.nio.ByteBuffer

/**
 * ID of a database query. These are server specific queries
 * and those ids are used to identify what sort of data client
 * would like to receive.
 */
enum class DatabaseQuery(private val rawValue: Long) {
    /**
     * These numbers are sent to the server as query ids, so each value must match the server's and
     * must not be renumbered.
     */
    EXCEPTIONS_TOP(1),
    SYMBOLS_BYID(2),
    NET_USAGE_AGENT(3),
    NET_USAGE_PEER(4),
    KVMETRICS(5),
    STORAGE_SIZE(6),
    EXCEPTIONS_OCCURS(7),
    ROOT_CALLS(8),
    EXECUTION_STACK(9),
    NET_ACTIVITY(10),
    INDEX(11),
    CALLSGRID(12),
    SYMBOLS_RELATIONS(13),
    SYMBOLS_BYTYPE(14),
    METHOD_EXECUTIONS(15),
    AGENTS(16),
    METHOD_EXECUTIONS_GROUP(17),
    EXCEPTION_STACK_TRACES(18),
    ROOT_CALLS_BY_EXCEPTION(19),
    TOP_METHODS(20);

    fun encode(requestId: Long, querySize: Int): ByteBuffer =
            MessageType.QUERY_DATABASE.encodeQuery(rawValue, requestId, querySize)
}
