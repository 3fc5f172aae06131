package com.gardedor.ws.fdbc.database.remote

import com.gardedor.ws.misc.hexString
import com.gardedor.ws.service.fine

import java.nio.ByteBuffer

// The database acknowledges the push data switch
internal class RemoteDatabaseSwitchPushDataClosure(private val requestId: Long) : (ByteBuffer) -> Boolean {

    override fun invoke(buffer: ByteBuffer): Boolean {
        fine("RID[${hexString(requestId)}] Push data switch acknowledged.")
        return true
    }

}
