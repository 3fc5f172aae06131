package com.gardedor.ws.fdbc.database.remote

import com.gardedor.api.fdbc.DurationRange
import com.gardedor.api.fdbc.TimeRange
import com.gardedor.ws.fdbc.database.GridSection

import java.nio.ByteBuffer

// Reads the index sections up to the end of the response: the section's time range, then
// calls, errors, total duration, CPU time and average off-CPU share x 100
internal object RemoteDatabaseGenerateIndexClosure : (ByteBuffer) -> List<GridSection> {

    override fun invoke(it: ByteBuffer): List<GridSection> {
        val list = ArrayList<GridSection>()
        while (it.hasRemaining()) {
            val tr = TimeRange(it.long, it.long)
            list.add(GridSection(tr, DurationRange.UNBOUNDED,
                nCalls  = it.long,
                nErrors = it.long,
                nDur    = it.long,
                onCpu   = it.long,
                offAvg  = it.long / 100.0
            ))
        }

        return list
    }
}
