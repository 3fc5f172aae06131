/*
 * Decodes a license followed by per-application agent limits. License is built from the buffer
 * before the loop, so whatever it reads precedes the limit records. Each record is a long
 * application id and an int maximum.
 */
package com.gardedor.ws.server

import com.gardedor.ws.model.APPLICATIONS
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.License
import com.gardedor.ws.service.severe
import java.nio.ByteBuffer

internal object ServerConnectionReadLicenseMapClosure : (ByteBuffer)-> Pair<License, Map<Application, Int>>{
    override fun invoke(buffer: ByteBuffer): Pair<License, Map<Application, Int>> {
        val mapping = linkedMapOf<Application, Int>()
        val license = License(buffer)
        while (buffer.hasRemaining()){
            val appid = Application.Id(buffer.long)
            val maxAgents = buffer.int
            // Ids absent from APPLICATIONS are logged as severe and skipped, with their bytes
            // already read. A repeated application keeps the last limit.
            mapping[APPLICATIONS[appid]?:run {
                severe("No such application $appid")
                continue
            }] = maxAgents
        }
        return license to mapping
    }
}
