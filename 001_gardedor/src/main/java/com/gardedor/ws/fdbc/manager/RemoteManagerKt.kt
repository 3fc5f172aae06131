/*
 * Hands out process-wide request ids, atomically incremented from 1 upward.
 */
@file:JvmName("RemoteManagerKt")

package com.gardedor.ws.fdbc.manager

import java.util.concurrent.atomic.AtomicLong

/**
 * Shared by every RemoteManager in the process, so no two requests get the same id.
 */
private val transactionSequence = AtomicLong(0L)
internal fun generateRequestId() = transactionSequence.incrementAndGet()
