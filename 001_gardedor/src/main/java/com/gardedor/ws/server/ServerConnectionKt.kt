@file:JvmName("ServerConnectionKt")
@file:JvmMultifileClass

package com.gardedor.ws.server

import java.util.concurrent.atomic.AtomicLong

/**
 * Shared across the process. incrementAndGet gives distinct ids to concurrent callers, starting at
 * 1.
 */
private val transactionSequence = AtomicLong()

internal fun generateRequestId() = transactionSequence.incrementAndGet()

/**
 * Connects to the server
 * @param host Server hostname
 * @param port Server port
 * @param username Administration username
 * @param password Administration password
 * @return [ServerConnection] after the handshake succeeded
 */
@Throws(Exception::class)
fun openRemoteConnection(host: String,
                         port: Int,
                         username: String,
                         password: String,
                         onConnectionClosed: () -> Unit = ServerConnectionOpenRemoteConnectionClosure): ServerConnection {
    // Blank arguments throw IllegalArgumentException before any connection is created.
    require(host.isNotBlank())
    require(username.isNotBlank())
    require(password.isNotBlank())

    val connection = ServerConnection(host, port, onConnectionClosed)
    connection.open(username, password)
    return connection
}
