/*
 * Reads key/value string pairs until the buffer is empty and keeps only those whose key matches a
 * ServerSetting key.
 */
package com.gardedor.ws.server

import com.gardedor.ws.extensions.readString
import com.gardedor.ws.model.ServerSetting
import java.nio.ByteBuffer

internal object ServerConnectionReadSettingsClosure : (ByteBuffer) -> Map<ServerSetting, String> {
    override fun invoke(buffer: ByteBuffer): Map<ServerSetting, String> {
        val settings = mutableMapOf<ServerSetting, String>()
        while (buffer.hasRemaining()){
            val skey = buffer.readString()
            val svalue = buffer.readString()
            // A null key or value aborts parsing with IllegalArgumentException.
            requireNotNull(skey)
            requireNotNull(svalue)
            // The first enum constant with a matching key is used. An unknown key is ignored, and
            // a repeated key overwrites the earlier value.
            ServerSetting.values().firstOrNull { it.key == skey }?.apply {
                settings[this] = svalue
            }
        }
        return settings
    }
}
