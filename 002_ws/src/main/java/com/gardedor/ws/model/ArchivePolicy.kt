/*
 * Archive policies whose string key is also their toString output.
 */
package com.gardedor.ws.model

enum class ArchivePolicy(code: String) {
    none ("none"),
    drop ("drop"),
    archive ("archive")
    ;
    val key = code

    override fun toString(): String {
        return key
    }
}
