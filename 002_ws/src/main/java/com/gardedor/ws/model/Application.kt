/*
 * Models an application whose id is the 64-bit Murmur3 hash of its name's bytes; the secondary
 * constructor rejects an id that differs from that hash.
 */
package com.gardedor.ws.model

import com.gardedor.common.contrib.Murmur3

class Application private constructor(
    val id: Id,
    val name: String
) {
    data class Id(val value: Long)


    constructor (name: String) :
            this(Id(Murmur3.hash64(name.toByteArray())), name)

    // the given id must be the hash of the name
    constructor (appid: Long, name: String) :
            this(Id(appid), name) {
        check(Murmur3.hash64(name.toByteArray()) == appid)
    }

    override fun toString(): String {
        return name
    }

    override fun equals(other: Any?): Boolean {
        if (other !is Application) return false
        return other.id == this.id && other.name == this.name
    }

    override fun hashCode(): Int {
        // Keeps only the id's low 32 bits; equal applications share an id, so their hash codes
        // agree.
        return id.value.toInt()
    }

}
