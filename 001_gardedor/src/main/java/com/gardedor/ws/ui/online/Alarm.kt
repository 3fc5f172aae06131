/*
 * Mutable alarm state: lock flag, timestamp and enabled flag, defaulting to false and zero.
 */
package com.gardedor.ws.ui.online

data class Alarm(
    var locked: Boolean = false,
    var tstamp: Long = 0L,
    var enabled: Boolean = false,
)
