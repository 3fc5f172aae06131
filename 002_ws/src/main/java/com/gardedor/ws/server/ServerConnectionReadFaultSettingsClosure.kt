/*
 * Collects fault settings by calling getFaultSetting repeatedly until the buffer is exhausted.
 * Each call is expected to consume exactly one setting's bytes.
 */
package com.gardedor.ws.server

import com.gardedor.ws.model.FaultSetting
import com.gardedor.ws.model.getFaultSetting
import java.nio.ByteBuffer

internal object ServerConnectionReadFaultSettingsClosure : (ByteBuffer) -> List<FaultSetting>{
    override fun invoke(buffer: ByteBuffer): List<FaultSetting> {
        val alerts = arrayListOf<FaultSetting>()
        while(buffer.hasRemaining()) {
            alerts.add(buffer.getFaultSetting())
        }
        return alerts
    }
}
