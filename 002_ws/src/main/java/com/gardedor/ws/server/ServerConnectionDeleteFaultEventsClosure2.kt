/*
 * Returns true for any buffer, leaving its position untouched.
 */
package com.gardedor.ws.server

import java.nio.ByteBuffer

internal object ServerConnectionDeleteFaultEventsClosure2 : (ByteBuffer) -> Boolean {
    override fun invoke(buffer: ByteBuffer): Boolean = true
}
