package com.gardedor.ws.fdbc.database

import java.nio.ByteBuffer

/**
 * A simple Invocation object, used to retrieve information.
 *
 * @param bb The ByteBuffer containing the binary representation of Invocation.
 *
 * @property agentId The ID of the agent executing the invocation.
 * @property sid The invocation ID; its lower bits hold the push time.
 * @property timestamp The timestamp of the invocation.
 * @property isExceptionThrown Indicates if an exception was thrown during the invocation.
 * @property internalErrorsCount The number of internal errors occurred during the invocation.
 * @property duration The duration of the invocation.
 */
class BaseCall(bb: ByteBuffer) {
    private val SINVOCATION_EXC_THROWN = 0x8000
    private val PUSH_TIME_MASK = 0xFFFFFFFFFFF
    /**
     * Reads proceed in declaration order from bb's position: three longs, then one short, 26 bytes
     * in all.
     */
    val agentId = bb.long
    private val sid = bb.long
    val timestamp = bb.long
    /**
     * The mask reads the short as unsigned, 0..65535.
     */
    private val errors = bb.short.toInt() and 0xFFFF
    val isExceptionThrown = (errors and SINVOCATION_EXC_THROWN) != 0
    /**
     * The low 15 bits hold the count, so 0x8003 means thrown with 3 errors.
     */
    val internalErrorsCount = errors and SINVOCATION_EXC_THROWN.inv()
    /**
     * Only the low 44 bits of sid are subtracted.
     */
    val duration: Long = (timestamp - (sid and PUSH_TIME_MASK))

    /**
     * Equal instances share sid, so this stays consistent with equals.
     */
    override fun hashCode(): Int = sid.toInt()

    override fun equals(other: Any?): Boolean {
        if (other !is BaseCall) return false
        if (other === this) return true
        return other.sid == sid && other.agentId == agentId
    }
}
