/*
 * Wraps a mutable map from a string key to a pair of Longs, starting empty.
 */
package com.gardedor.ws.model

class HotMethodsResult {
    var result: MutableMap<String, Pair<Long, Long>> = mutableMapOf()
}
