/*
 * Reads a draft profile and an optional active profile from one buffer, each stored as an int
 * length followed by that many bytes, which are parsed as a big-endian Profile.
 */
package com.gardedor.ws.server

import com.gardedor.ws.model.Profile
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal object ProfilesReadProfileClosure : (ByteBuffer) -> Pair<Profile, Profile?> {

    override fun invoke(it: ByteBuffer): Pair<Profile, Profile?> {
        val draftSize = it.int
        val draftBytes = ByteArray(draftSize)
        it.get(draftBytes)
        val draftBB = ByteBuffer.wrap(draftBytes)
        draftBB.order(ByteOrder.BIG_ENDIAN)
        val draft = Profile(draftBB)

        val activeSize = it.int
        // The active bytes are read only if something remains after the second length. A buffer
        // ending right there yields null, while a length of 0 followed by more bytes still builds
        // a Profile from an empty buffer.
        val active = if (it.hasRemaining()) {
            val activeBytes = ByteArray(activeSize)
            it.get(activeBytes)
            val activeBB = ByteBuffer.wrap(activeBytes)
            activeBB.order(ByteOrder.BIG_ENDIAN)

            Profile(activeBB)
        } else {
            null
        }

        return Pair(draft, active)
    }

}
