package com.gardedor.ws.types

import java.nio.ByteBuffer

/**
 * A range of durations in milliseconds, both ends included.
 */
data class DurationRange(val from: Int, val to: Int) {

    init {
        require(from in 0..to && to <= MAX)
    }

    fun contains(duration: Int): Boolean = duration in from..to

    companion object {
        const val MAX = 0x00ffffff
        val UNBOUNDED = DurationRange(0, MAX)
    }
}

// i32 from, i32 to (ms)
fun ByteBuffer.putDurationRange(durationRange: DurationRange) {
    putInt(durationRange.from)
    putInt(durationRange.to)
}

fun ByteBuffer.readDurationRange(): DurationRange = DurationRange(int, int)
