/*
 * Wraps a socket channel as a TcpConnection whose only job is to pass each incoming payload buffer
 * to a response callback. The message type is ignored, so the callback must check the payload
 * itself.
 */
package com.gardedor.ws.fdbc.comm

import com.gardedor.core.protocol.net.MessageType
import com.gardedor.core.protocol.net.TcpConnection
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel

// Forwards every message received while authenticating to the callback.
internal class LinkServiceAuthenticationConnClosure(
    link: Link,
    private val onAuthResponse: (ByteBuffer) -> Unit,
    socket: SocketChannel
) :
    TcpConnection(socket) {

    override fun onMessage(messageType: MessageType, message: ByteBuffer) {
        onAuthResponse(message)
    }
}
