/*
 * Decodes an optional FaultSetting from a response buffer.
 */
package com.gardedor.ws.server

import com.gardedor.ws.model.FaultSetting
import com.gardedor.ws.model.getFaultSetting

import java.nio.ByteBuffer

internal object ServerConnectionCreateClosure2 : (ByteBuffer) -> FaultSetting? {

    override fun invoke(buffer: ByteBuffer): FaultSetting? {
        var storedAlert: FaultSetting? = null
        // An empty buffer skips decoding, so getFaultSetting is never called on it and null is
        // returned.
        if (buffer.hasRemaining()) {
            storedAlert = buffer.getFaultSetting()
        }
        return storedAlert
    }

}
