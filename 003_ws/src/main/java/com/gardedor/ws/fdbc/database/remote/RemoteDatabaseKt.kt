@file:JvmName("RemoteDatabaseKt")

package com.gardedor.ws.fdbc.database.remote

import com.gardedor.ws.fdbc.database.ResponseResult

import java.util.concurrent.atomic.AtomicLong

/** Database query callback: the result (null when none) and the response status. */
typealias CAS<T> = (T?, ResponseResult?) -> Unit

private val databaseRequestSequence = AtomicLong(0L)
internal fun generateDatabaseRequestId() = databaseRequestSequence.incrementAndGet()
