/*
 * Enumerates response result codes and tells which of them count as errors.
 */
package com.gardedor.ws.fdbc.database

enum class ResponseResult(private val resultValue: Int) {
    SUCCESS(0),
    E2BIG(0xCE),
    EREQUEST(0x190),
    ENOENT(0x194),
    ERROR(0x1f4),
    ETIMEOUT(0x1f8);

    /**
     * ENOENT, like SUCCESS, returns false.
     */
    fun isError(): Boolean = this != SUCCESS && this != ENOENT
}
