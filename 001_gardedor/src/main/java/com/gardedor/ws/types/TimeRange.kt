package com.gardedor.ws.types

import java.nio.ByteBuffer
import java.time.Instant
import java.util.Date

/**
 * A time range, in epoch milliseconds, both ends included.
 */
data class TimeRange(val from: Long, val to: Long) {

    init {
        require(from in 0..to)
    }

    constructor(fromInstant: Instant, toInstant: Instant) : this(fromInstant.toEpochMilli(), toInstant.toEpochMilli())

    val fromInstant: Instant
        get() = Instant.ofEpochMilli(from)

    val toInstant: Instant
        get() = Instant.ofEpochMilli(to)

    /**
     * Length of the range in milliseconds.
     */
    val width: Long
        get() = to - from

    fun contains(t: Long): Boolean = this == UNBOUNDED || t in from..to

    /**
     * The same width moved [millis] later.
     */
    fun shiftRight(millis: Long) = TimeRange(from + millis, to + millis)

    /**
     * The same width moved [millis] earlier.
     */
    fun shiftLeft(millis: Long) = TimeRange(from - millis, to - millis)

    override fun toString(): String = "FROM: ${Date(from)} TO: ${Date(to)}"

    companion object {
        val UNBOUNDED = TimeRange(0L, 0L)
    }
}

// i64 from, i64 to (epoch ms)
fun ByteBuffer.putTimeRange(timeRange: TimeRange) {
    putLong(timeRange.from)
    putLong(timeRange.to)
}

fun ByteBuffer.readTimeRange(): TimeRange = TimeRange(long, long)
