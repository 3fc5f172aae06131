/*
 * Reads two longs: volume usage stored in hundredths (4250 becomes 42.5), then the storage size
 * unchanged.
 */
package com.gardedor.ws.server

import java.nio.ByteBuffer

internal object ServerConnectionGetStorageSizeClosure : (ByteBuffer) -> Pair<Double, Long>{
    override fun invoke(buffer: ByteBuffer): Pair<Double, Long> {
        val volumeUsage = buffer.long/100.0
        val storageSize = buffer.long
        return Pair(volumeUsage, storageSize)
    }
}
