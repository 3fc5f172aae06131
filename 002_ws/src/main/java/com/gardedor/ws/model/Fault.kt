/*
 * Groups fault events under a UUID, timed by the latest event.
 */
package com.gardedor.ws.model

import java.time.LocalDateTime
import java.util.UUID

data class Fault(
    val id: UUID
) {
    val events = mutableListOf<FaultEvent>()

    val time get() = events.maxOfOrNull { it.time } ?: LocalDateTime.now()
}
