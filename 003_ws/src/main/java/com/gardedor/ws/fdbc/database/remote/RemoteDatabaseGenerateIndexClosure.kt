package com.gardedor.ws.fdbc.database.remote

import com.gardedor.api.fdbc.DurationRange
import com.gardedor.api.fdbc.TimeRange
import com.gardedor.ws.fdbc.database.GridSection

import java.nio.ByteBuffer

// Reads the index sections up to the end of the response: the section's time range, then
// calls, errors, total duration, CPU time and average off-CPU share x 100
internal object RemoteDatabaseGenerateIndexClosure : (ByteBuffer) -> List<GridSection> {

    override fun invoke(buffer: ByteBuffer): List<GridSection> {
        val list = ArrayList<GridSection>()
        while (buffer.hasRemaining()) {
            val tr = TimeRange(buffer.long, buffer.long)
            list.add(GridSection(tr, DurationRange.UNBOUNDED,
                nCalls  = buffer.long,
                nErrors = buffer.long,
                nDur    = buffer.long,
                onCpu   = buffer.long,
                offAvg  = buffer.long / 100.0
            ))
        }

        return list
    }
}
