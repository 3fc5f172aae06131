/*
 * Builds a License from the buffer first. It then reads pairs of a long application id and an int
 * agent limit until the buffer is empty, mapping known applications to their limits.
 */
package com.gardedor.ws.server

import com.gardedor.ws.model.APPLICATIONS
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.License
import com.gardedor.ws.service.severe
import java.nio.ByteBuffer

internal object ServerConnectionReadLicenseMapClosure : (ByteBuffer) -> Pair<License, Map<Application, Int>> {

    override fun invoke(bb: ByteBuffer): Pair<License, Map<Application, Int>> {
        val mapping = mutableMapOf<Application, Int>()
        val license = License(bb)
        while (bb.hasRemaining()) {
            val appid = Application.Id(bb.long)
            val maxAgents = bb.int
            // Unknown ids are reported through severe and skipped, and a repeated id keeps the
            // later limit.
            APPLICATIONS[appid]?.let {
                mapping[it] = maxAgents
            } ?: severe("No such application $appid")
        }

        return license to mapping
    }
}
