/*
 * Holds the counts and timing of one root call and sorts its end time into fixed-length periods.
 */
package com.gardedor.ws.fdbc

internal class PendingRootCall(val agentId: Long, val startTime: Long, val count: Int, val ecount: Int, val elapsedTime: Int) {

	fun normalizedTime(periodMillis: Long): Long {

		val t = startTime + elapsedTime

		// The end time is rounded down to a multiple of the period, so start 1000, elapsed 2500
		// and period 1000 give 3000.
		return t - t % periodMillis
	}
}
