/*
 * Enumerates response outcomes, each paired with a numeric result code.
 */
package com.gardedor.ws.comm

enum class ResponseResult(private val resultValue: Int) {
    SUCCESS(0),
    E2BIG(206),

    EREQUEST(400),

    ENOENT(404),

    ERROR(500),

    ETIMEOUT(504)
}
