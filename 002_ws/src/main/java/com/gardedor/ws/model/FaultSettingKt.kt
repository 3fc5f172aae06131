/*
 * Decodes a fault setting from a byte buffer, reading the fields in the order that encode writes
 * them.
 */
@file:JvmName("FaultSettingKt")

package com.gardedor.ws.model

import com.gardedor.ws.extensions.readString

import java.nio.ByteBuffer

internal fun ByteBuffer.getFaultSetting(): FaultSetting {
    val applicationId = long
    val level1TimeInSecs = int
    val level2TimeInSecs = int
    val sens = get()

    val parameterKey = readString()
    val parameterPattern = readString()

    // Any byte other than the three known codes, including 0, maps to NONE; e.g. a byte of 5 gives
    // NONE.
    val sensitivity = when(sens) {
        FaultSensitivity.HIGH.rawValue -> FaultSensitivity.HIGH
        FaultSensitivity.MEDIUM.rawValue -> FaultSensitivity.MEDIUM
        FaultSensitivity.LOW.rawValue -> FaultSensitivity.LOW
        else -> FaultSensitivity.NONE
    }

    return FaultSetting(
        Application.Id(applicationId),
        level1TimeInSecs,
        level2TimeInSecs,
        sensitivity,
        parameterKey,
        parameterPattern
    )
}
