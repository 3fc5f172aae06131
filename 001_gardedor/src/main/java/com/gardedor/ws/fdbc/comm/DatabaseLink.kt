/*
 * Client link to a database node. Incoming messages are routed by type: query responses go to the
 * shared Link handler, and pushed database data goes to the callback. Authentication sends a fixed
 * 34-byte big-endian request that carries a flags word and a random UUID. It then parses the
 * reply's header, version and status into the shared reason reference. A null reason means
 * success, and any other value holds the error text.
 */
package com.gardedor.ws.fdbc.comm

import com.gardedor.common.Version
import com.gardedor.core.protocol.net.MessageType
import com.gardedor.ws.service.severe
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

internal class DatabaseLink(
    host: String,
    port: Int,
    onPushData: ((data: ByteBuffer) -> Unit)? = null,
    connectionClosed: () -> Unit
) :
    Link(host = host, port = port, readerName = "Database client: [$host:$port]", onConnectionClosed = connectionClosed) {

    private val AUTH_RESP_OK: Byte = 0
    private val AUTH_RESP_ERROR: Byte = 3

    private val pushDataEnabled: Boolean = onPushData != null
    /**
     * If no callback was given, pushed data still arrives here, where it is logged as unsupported
     * and its buffer position is moved.
     */
    private val handlePushData = onPushData ?: { data: ByteBuffer ->

        severe("Push data not supported!")

        data.position(data.remaining())
    }

    var version: Version = Version.INVALID
        private set

    override fun onMessageReceived(messageType: MessageType, message: ByteBuffer) {
        when (messageType) {
            MessageType.QUERY_RESPONSE -> this.handleQueryResponse(message)
            MessageType.DATABASE_DATA -> this.handlePushData(message)
            else -> severe("Unsupported message type: $messageType")
        }
    }

    override fun authenticate(reason: AtomicReference<String?>) {

        // Bit 0 asks the peer for push data, and it is set only when a push callback exists.
        val flags = if (pushDataEnabled) 0x000000000000001L else 0x0000000000000000L

        val uuid = UUID.randomUUID()

        // The 34 bytes are the 8-byte header, the 2-byte tag, 8 flag bytes and 16 UUID bytes.
        val request = ByteBuffer.allocate(34).apply {

            order(ByteOrder.BIG_ENDIAN)

            putLong(0x5549434C49454E54L)//UICLIENT
            putShort(0x5345)//SE
            putLong(flags)
            putLong(uuid.leastSignificantBits)
            putLong(uuid.mostSignificantBits)

            // Rewinding makes the send start at byte 0 rather than at the end of the written data.
            rewind()
        }

        //UICLIENT,SE,flags,uuid
        this.serviceAuthentication(request) { response ->

            if (response === null) {
                reason.set("Connection timed out.")

                return@serviceAuthentication
            }

            // 11 bytes is the 8-byte header plus the 2-byte version plus 1 status byte. A shorter
            // reply, or one with a wrong header, falls through to the invalid-response message.
            if (response.remaining() >= 11) {

                if (0x4441544142415345L == response.getLong()) {//DATABASE

                    // The version is stored before the status is checked, so it is set even when
                    // authentication fails.
                    version = Version(response.getShort())

                    val authStatus = response.get()

                    val error: String? = when {
                        authStatus == AUTH_RESP_OK -> null
                        authStatus == AUTH_RESP_ERROR -> "Internal error."
                        else -> "Unknown error."
                    }

                    reason.set(error)

                    return@serviceAuthentication
                }
            }

            reason.set("Invalid authentication response.")
        }
    }
}
