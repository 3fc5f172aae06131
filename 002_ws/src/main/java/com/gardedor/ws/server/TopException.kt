/*
 * Pairs an exception class symbol with total and root counts.
 */
package com.gardedor.ws.server

import com.gardedor.ws.model.Symbol

data class TopException(
    val exceptionClass: Symbol,
    val total: Long,
    val root: Long
)
