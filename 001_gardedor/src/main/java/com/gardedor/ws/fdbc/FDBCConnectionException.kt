/*
 * Exception that carries either a wrapped cause or a message, never both.
 */
package com.gardedor.ws.fdbc

internal class FDBCConnectionException : Exception {
	constructor(cause: Throwable) : super(cause)
	constructor(message: String) : super(message)
}
