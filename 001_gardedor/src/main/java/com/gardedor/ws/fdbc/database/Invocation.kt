/*
 * Holds per-agent invocation totals for one group and timestamp, built from a binary buffer, from
 * explicit fields or from a bare value; value starts at the call count.
 */
package com.gardedor.ws.fdbc.database

import java.nio.ByteBuffer
import java.util.Date

class Invocation: AbstractInvocation {

    override val agentId: Long
    val groupId: Int
    override val timestamp: Long

    override var value = 0L

    private var totalCount = 0
    private var totalErrors = 0

    private var duration = 0L

    var group = ""

    fun incrementValue() { value++ }

    fun incrementCalls() { totalCount++ }

    fun incrementErrors() { totalErrors++ }

    fun increaseDuration(duration: Int) { this.duration += duration }

    fun getDuration() = duration

    fun totalCount() = totalCount
    fun totalErrors() = totalErrors

    override fun toString() = "Invocation: [${Date(timestamp)}] %$value"

    constructor(aid: Long, bb: ByteBuffer) {
        agentId = aid
        // Masking keeps the group id unsigned, so a stored short of -1 reads as 65535.
        groupId = bb.short.toInt() and 0xffff
        // Fields are read in buffer order as short, long, long, int and int, 26 bytes in all.
        timestamp = bb.long
        duration  = bb.long
        totalCount= bb.int
        totalErrors=bb.int
        value = totalCount.toLong()
    }

    constructor(aid: Long, gid: Int, ts: Long, d: Long, c: Int, e: Int) {
        agentId = aid
        groupId = gid
        timestamp = ts
        duration = d
        totalCount = c
        totalErrors = e
        value = totalCount.toLong()
    }

    /**
     * Group id, counts and duration stay zero here; only value is set.
     */
    constructor(aid: Long, tstamp: Long, value: Long) {
        agentId = aid
        groupId = 0
        timestamp = tstamp
        this.value = value
    }
}
