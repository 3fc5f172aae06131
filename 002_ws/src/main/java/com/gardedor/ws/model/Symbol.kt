package com.gardedor.ws.model

import com.gardedor.api.SymbolType
import com.gardedor.ws.extensions.humanReadableMethodPreview
import com.gardedor.ws.extensions.readString
import java.nio.ByteBuffer
import org.objectweb.asm.commons.Method

/**
 * A symbol (thread, class, method or key name) known to the Manager by its id.
 *
 * Class names come with '/' separators; method names as `name\u001Fdescriptor`; key names use `\u001F` between parts.
 */
class Symbol(val id: Id, val type: SymbolType, val rawName: String) {

    data class Id(val value: Long) {
        override fun toString(): String = java.lang.Long.toHexString(value).uppercase()
    }

    /**
     * Display name: a class name with '.' separators, a method name without its descriptor, else the raw name.
     */
    val name: String

    /**
     * Method descriptor; "unspecified" for a method name without one, empty for other symbols.
     */
    val description: String

    /**
     * Methods of a class symbol, added by [addChild].
     */
    var children: MutableList<Symbol>? = null
        private set

    init {
        when (type) {
            SymbolType.CLASS -> {
                name = rawName.replace('/', '.')
                description = ""
            }
            SymbolType.METHOD -> {
                val end = rawName.indexOf(SEPARATOR)
                if (end != -1) {
                    name = rawName.substring(0, end)
                    description = rawName.substring(end + 1)
                } else {
                    name = rawName
                    description = "unspecified"
                }
            }
            else -> {
                name = rawName
                description = ""
            }
        }
    }

    constructor(id: Long, type: SymbolType, name: String) : this(Id(id), type, name)

    /**
     * Reads a symbol as the Manager sends it: i64 id, u8 type, str name.
     */
    constructor(bb: ByteBuffer) : this(bb.long, requireNotNull(SymbolType.from(bb.get())), requireNotNull(bb.readString()))

    fun addChild(symbol: Symbol) {
        val list = children ?: mutableListOf<Symbol>().also { children = it }
        list.add(symbol)
    }

    /**
     * A method as `name(ArgType, ...) ReturnType`; other symbols by their name.
     */
    fun humanReadable(): String =
        if (type == SymbolType.METHOD && description != "unspecified") {
            humanReadableMethodPreview(Method(name, description))
        } else {
            name
        }

    override fun equals(other: Any?): Boolean {
        if (other !is Symbol)
            return false
        return other.id == id && other.type == type
    }

    override fun hashCode(): Int = id.hashCode()

    override fun toString(): String = name

    companion object {
        const val SEPARATOR = '\u001F'
    }
}
