/*
 * Sensitivity levels, each with a one-byte wire code plus usage and cycles values; both values
 * fall as the level rises from LOW to HIGH.
 */
package com.gardedor.ws.model

enum class FaultSensitivity(val rawValue:Byte,val usage:Int,val cycles:Int) {
    NONE(0.toByte(),0,0),
    LOW(1.toByte(), 90,4),
    MEDIUM(2.toByte(), 60,3),
    HIGH(3.toByte(), 30,2);

    override fun toString(): String {
        return when(this) {
            NONE -> "none"
            LOW -> "low"
            MEDIUM -> "medium"
            HIGH -> "high"
        }
    }
}
