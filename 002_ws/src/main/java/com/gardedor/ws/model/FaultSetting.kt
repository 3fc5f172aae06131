/*
 * Holds an application's fault time thresholds, sensitivity and optional parameter strings. It
 * encodes them into a byte buffer in the field order that getFaultSetting reads back.
 */
package com.gardedor.ws.model

import com.gardedor.ws.extensions.putString

import java.nio.ByteBuffer

data class FaultSetting(val applicationId: Application.Id, var level1TimeInSecs:Int = 30, var level2TimeInSecs:Int = 60, var sensitivity: FaultSensitivity, var parameterKey:String?=null, var parameterPattern:String?=null) {
    fun encode(): ByteBuffer {
        val pkey        = parameterKey?.toByteArray()
        val ppattern    = parameterPattern?.toByteArray()

        val size =  8 +     // applicationId
                    4 +     // level1TimeInSecs
                    4 +     // level2TimeInSecs
                    1 +     // sensitivity
                    4 + (pkey?.size ?: 0) +
                    (ppattern?.size ?: 0)

        return ByteBuffer.allocate(size).apply {
            putLong(applicationId.value)
            putInt(level1TimeInSecs)
            putInt(level2TimeInSecs)
            put(sensitivity.rawValue)

            putString(parameterKey)
            putString(parameterPattern)

            // Rewinding resets the position to zero so the caller reads the buffer from its first
            // byte.
            rewind()
        }
    }
}
