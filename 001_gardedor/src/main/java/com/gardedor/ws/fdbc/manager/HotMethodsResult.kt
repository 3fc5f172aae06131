/*
 * Holds per-method results plus collection time and remaining cycles.
 */
package com.gardedor.ws.fdbc.manager

class HotMethodsResult(val collectionTime: Long, val cyclesLeft: Int) {
    val result: MutableMap<String, Pair<Long, Long>> = LinkedHashMap()
}
