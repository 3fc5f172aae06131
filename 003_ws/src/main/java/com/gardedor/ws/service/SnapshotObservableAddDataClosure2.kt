package com.gardedor.ws.service

import com.gardedor.ws.fdbc.AgentLoad
import java.util.function.Predicate

// Agent loads measured before the online time window
internal class SnapshotObservableAddDataClosure2(private val oldest: Long) : Predicate<AgentLoad> {
    override fun test(load: AgentLoad): Boolean = load.timestamp < oldest
}
