/*
 * Returns true without reading the buffer, so any reply counts as success.
 */
package com.gardedor.ws.server

import java.nio.ByteBuffer

internal object ServerConnectionSubscribeToOnlineDataClosure : (ByteBuffer) -> Boolean {
    override fun invoke(buffer: ByteBuffer): Boolean {
        return true
    }
}
