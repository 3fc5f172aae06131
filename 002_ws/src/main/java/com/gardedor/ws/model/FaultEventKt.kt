/*
 * Decodes a fault event from a byte buffer. It reads the fixed header fields, then three counted
 * lists of name/count pairs that fill the event's packages, groups and exceptions lists. Each list
 * is sorted before the event is returned.
 */
@file:JvmName("FaultEventKt")

package com.gardedor.ws.model

import com.gardedor.ws.extensions.getUUID
import com.gardedor.ws.extensions.readString
import com.gardedor.ws.extensions.toLocalDateTime

import java.nio.ByteBuffer

internal fun ByteBuffer.readFaultEvent(): FaultEvent {
    val uuid        = checkNotNull(getUUID())
    val applicationId = Application.Id(long)
    val epochSec    = long
    val value       = long

    // Each count is one signed byte, so a value above 127 reads as negative and its loop runs zero
    // times.
    val packagesSize:Int    = get().toInt()
    val groupsSize:Int      = get().toInt()
    val exceptionsSize:Int  = get().toInt()

    val event = FaultEvent(
        uuid,
        applicationId,
        epochSec.toLocalDateTime(),
        value
    )

    // Packages
    for(i in 0 until packagesSize) {
        val name = readString() ?: continue
        val value = int
        val pair = Pair(name, value)
        event.packages.add(pair)
    }

    // Groups
    for(i in 0 until groupsSize) {
        val name = readString() ?: continue
        val value = int
        val pair = Pair(name, value)
        event.groups.add(pair)
    }

    // Exceptions
    for(i in 0 until exceptionsSize) {
        // Slash-separated names become dotted, e.g. java/lang/Error becomes java.lang.Error.
        val name = (readString() ?: continue).replace("/", ".")
        val value = int
        val pair = Pair(name, value)
        event.exceptions.add(pair)
    }

    event.sort(event.packages)
    event.sort(event.groups)
    event.sort(event.exceptions)

    return event
}
