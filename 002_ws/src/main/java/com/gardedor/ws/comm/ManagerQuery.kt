/*
 * Lists the manager query codes a client can send, each tied to a fixed raw Long value. The
 * numbering has gaps at 2, 19 and 27. encode turns a code into a request buffer through
 * MessageType.QUERY_MANAGER.encodeQuery.
 */
package com.gardedor.ws.comm

import com.gardedor.common.protocol.MessageType
import java.nio.ByteBuffer

enum class ManagerQuery(private val rawValue: Long) {
    APPS_ALL(1),

    PROFILE_INFOS(3),
    PROFILE_CREATE(4),
    PROFILE_READ(5),
    PROFILE_UPDATE(6),
    PROFILE_ACTIVATE(7),
    PROFILE_DELETE(8),
    PROFILE_APP_UPDATE(9),
    PROFILE_LABEL_UPDATE(10),

    LICENSE_APP_ALL(11),
    LICENSE_APP_UPDATE(12),

    USER_CREATE(13),
    USER_UPDATE(14),
    USER_DELETE(15),
    USER_PASSWORD(16),
    USERS_ALL(17),

    SETTINGS_ALL(18),
    LICENSE_UPDATE(20),
    SETTINGS_UPDATE(21),

    PROFILE_DEACTIVATE(22),
    TEST_REGEX(23),

    SUBSCRIBE_ONLINE(24),
    UNSUBSCRIBE_ONLINE(25),

    FAULT_SETTING_SAVE(26),
    FAULT_SETTING_READ_ALL(28),
    FAULT_EVENTS_READ_ALL(29),
    FAULT_EVENTS_DELETE(30),
    FAULT_EVENTS_DELETE_ALL(31),

    EXCEPTION_ALIAS_CREATE(32),
    EXCEPTION_ALIAS_READ(33),
    EXCEPTION_ALIAS_DELETE(34),
    EXCEPTION_ALIAS_UPDATE(35);

    /**
     * Passes the raw value, the caller's request id and querySize through unchanged, so the buffer
     * layout is decided entirely by encodeQuery.
     */
    fun encode(requestId: Long, querySize: Int): ByteBuffer = MessageType.QUERY_MANAGER.encodeQuery(rawValue, requestId, querySize)
}
