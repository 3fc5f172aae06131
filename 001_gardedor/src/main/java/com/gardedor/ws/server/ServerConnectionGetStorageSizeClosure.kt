/*
 * Reads two longs: a volume usage scaled down by 100, then the storage size.
 */
package com.gardedor.ws.server

import java.nio.ByteBuffer

internal object ServerConnectionGetStorageSizeClosure : (ByteBuffer) -> Pair<Double, Long> {

    override fun invoke(it: ByteBuffer): Pair<Double, Long> {
        val volumeUsage = it.long/100.0
        val storageSize = it.long
        return volumeUsage to storageSize
    }
}
