/*
 * Issues request ids from a process-wide counter and opens a ServerConnection, but only after the
 * host and credentials pass validation.
 */
package com.gardedor.ws.server

import java.util.concurrent.atomic.AtomicLong

private val transactionSequence = AtomicLong(0)

/**
 * The increment is atomic, so concurrent callers get distinct ids; the first id returned is 1.
 */
fun generateRequestId() = transactionSequence.incrementAndGet()

fun openRemoteConnection(
	host: String,
	port: Int,
	username: String,
	password: String,
	onConnectionClosed: () -> Unit = {},
): ServerConnection {
	require(host.isNotBlank())
	require(username.isNotBlank())
	require(password.isNotBlank())

	val connection = ServerConnection(host, port, onConnectionClosed)
	connection.open(username, password)
	return connection
}
