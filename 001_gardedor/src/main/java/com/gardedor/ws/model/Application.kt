/*
 * Names an application whose id is Murmur3.hash64 of the name's UTF-8 bytes; equality needs both
 * id and name, and the hash code is the id's low 32 bits.
 */
package com.gardedor.ws.model

import com.gardedor.common.contrib.Murmur3

class Application {
    data class Id(val value: Long)

    val id: Id
    val name: String

    constructor(name: String) {
        this.id = Id(Murmur3.hash64(name.toByteArray(Charsets.UTF_8)))
        this.name = name
    }

    constructor(appid: Long, name: String) {
        // Throws if the given id is not the name's hash.
        check(Murmur3.hash64(name.toByteArray(Charsets.UTF_8)) == appid)
        this.id = Id(appid)
        this.name = name
    }

    override fun toString(): String = name

    override fun equals(other: Any?): Boolean {
        if (other !is Application)
            return false

        return other.id == this.id && other.name == this.name
    }

    override fun hashCode(): Int {
        return this.id.value.toInt()
    }
}
