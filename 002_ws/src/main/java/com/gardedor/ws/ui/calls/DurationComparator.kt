/*
 * Orders entries by ascending duration, treating a missing entry or duration as zero.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.model.EntryPoint

internal class DurationComparator : Comparator<EntryPoint> {
  override fun compare(o1: EntryPoint?, o2: EntryPoint?): Int {
    return (o1?.duration ?: 0L).compareTo(o2?.duration ?: 0L)
  }
}
