/*
 * Call models one recorded method invocation decoded from a ByteBuffer, with class and method
 * names looked up in the symbols cache and links to its invoker and invokees forming a call tree.
 * readCall and readBaseCall decode a fixed field order, and assigning parameters splits a
 * record-separated string into a key/value map plus a short preview. The tree passes transform,
 * evaluateVisualDepths, detectCauseExceptions, findMaxDurationGap and countInternalErrors rely on
 * invokees and invoker links already being set. transform merges runs of plain leaf calls, so it
 * changes multitude, summed durations and the invokee lists.
 */
package com.gardedor.ws.model

import com.gardedor.api.SymbolType
import com.gardedor.ws.extensions.humanReadableMethod
import com.gardedor.ws.extensions.humanReadableMethodPreview
import com.gardedor.ws.extensions.readString
import com.gardedor.ws.extensions.trimZeros
import com.gardedor.ws.service.getSymbolsCache
import java.nio.ByteBuffer
import java.util.Collections
import org.objectweb.asm.commons.Method

class Call(
    val cid: Symbol.Id,
    val mid: Symbol.Id,
    val eid: Symbol.Id,
    var duration: Long,
    var cpuTime: Long,
    var timestamp: Long,
    val pHash: Long,
    val xHash: Long,
    val callOrder: Int,
    val stackDepth: Int,
    var exceptionStackTrace: String? = null
) {

    val DROPPED = "DROPPED"

    private val PARAMETER_SUMMARY_LENGTH = 128

    /**
     * The literal "unknown" marks an unresolved name; methodHumanReadable,
     * methodHumanReadableShort and completeSymbols compare against this exact string.
     */
    var exceptionClassName = "unknown"
    var methodName = "unknown"
    var methodSignature = "unknown"
    var className = "unknown"

    var invoker: Call? = null
    /**
     * Number of consecutive identical leaf calls that transform folded into this one; starts at 1.
     */
    var multitude = 1

    val isExceptionThrown: Boolean
        get() = exceptionStackTrace != null

    /**
     * If the cache has no entry for an id yet, the names stay "unknown" until completeSymbols
     * finds them later.
     */
    init {
        getSymbolsCache().getSymbol(SymbolType.CLASS, cid)?.let {
            className = it.name
        }
        getSymbolsCache().getSymbol(SymbolType.METHOD, mid)?.let {
            methodName = it.name
            methodSignature = it.description
        }
    }

    enum class SocketDirectionType { NONE, OUTBOUND, INBOUND }

    /**
     * Chosen only by whether mid is in the fixed inbound or outbound id sets; the inbound set is
     * checked first.
     */
    val direction
        get() = when {
            inboundMethodsId.contains(mid) -> SocketDirectionType.INBOUND
            outboundMethodsId.contains(mid) -> SocketDirectionType.OUTBOUND
            else -> SocketDirectionType.NONE
        }

    val methodHumanReadable
        get() = if (methodName != "unknown" && methodSignature != "unknown") {
            Method(methodName, methodSignature).humanReadableMethod()
        } else {
            "unknown"
        }

    val methodHumanReadableShort
        get() = if (methodName != "unknown" && methodSignature != "unknown") {
            Method(methodName, methodSignature).humanReadableMethodPreview()
        } else {
            "unknown"
        }

    fun completeSymbols() {
        if (className == "unknown") {
            getSymbolsCache().getSymbol(SymbolType.CLASS, cid)?.let {
                this.className = it.name
            }
        }
        // Only the signature is checked, so methodName is refreshed together with it.
        if (methodSignature == "unknown") {
            getSymbolsCache().getSymbol(SymbolType.METHOD, mid)?.let {
                this.methodName = it.name
                this.methodSignature = it.description
            }
        }
    }

    var invokees: MutableList<Call>? = null
        private set

    /**
     * The list is created on first use, so a call that never gets an invokee keeps invokees as
     * null.
     */
    fun addInvokee(invokee: Call) {
        if (invokees == null) {
            invokees = mutableListOf()
        }
        invokees!!.add(invokee)
    }


    var parametersMap: Map<String, String> = mutableMapOf()
        private set

    var internalErrorsCount: Int = 0
        private set

    /**
     * Increments internalErrorsCount on every ancestor up the invoker chain, but not on this call,
     * and only if this call threw; with two ancestors, each gains one.
     */
    fun countInternalErrors() {
        if (!isExceptionThrown) return
        var current = this
        while (true) {
            var e = current.invoker ?: break
            e.internalErrorsCount++
            current = e
        }
    }

    var paramsPreview: String = ""
        private set

    /**
     * The preview keeps at most 128 characters, then shows each U+001E separator as "=", so "a␞b"
     * becomes "a=b".
     */
    private fun setParamsPreview(p: String) {
        val pl = p.length
        paramsPreview = p.substring(0, if (pl > PARAMETER_SUMMARY_LENGTH) PARAMETER_SUMMARY_LENGTH else pl)
        paramsPreview = paramsPreview.replace(Regex("\\u001E"), "=")
    }

    var parameters: String? = null
        set(value) {
            setParams(value)
            field = value
        }

    private fun setParams(params: String?) {
        if (params == null) return
        setParamsPreview(params)
        val prms = mutableMapOf<String, String>()
        val kv = params.split(Regex("\\u001E")).dropLastWhile { it.isEmpty() }.toTypedArray()
        var i3 = 0
        // Pieces are taken as key, value pairs, and a final key with no value is skipped:
        // "k1␞v1␞k2" gives {k1=v1}.
        while (i3 < kv.size && i3 + 1 != kv.size) {
            prms[kv[i3]] = kv[i3 + 1].trimZeros()
            i3 += 2
        }
        parametersMap = Collections.unmodifiableMap(prms);
    }

    var hasCauseException = false

    var visualTreeDepth: Int = 0

    /**
     * Each invokee gets its parent's depth plus one, so calling this on the root with 0 numbers
     * the whole tree.
     */
    fun evaluateVisualDepths(currentDepth: Int) {
        visualTreeDepth = currentDepth
        var currentInvokees = invokees
        if (currentInvokees != null) {
            for (invokee in currentInvokees) {
                invokee.evaluateVisualDepths(1 + currentDepth)
            }
        }
    }

    // Merges consecutive leaf calls of the same method without parameters or exceptions into one call
    fun transform() {
        val children = invokees ?: return
        if (children.isEmpty()) return
        val count = children.size
        var c: Call? = null
        val newChildren = ArrayList<Call>()
        for (i in 0 until count) {
            val call = children[i]
            // Only leaves with no exception and no parameters can be merged; c holds the pending
            // run.
            if (call.invokees.isNullOrEmpty() && !call.isExceptionThrown && call.parametersMap.isEmpty()) {
                if (c == null) {
                    c = call
                } else if (c.cid == call.cid && c.mid == call.mid) {
                    c.duration += call.duration
                    c.cpuTime += call.cpuTime
                    c.multitude++
                    c.timestamp = call.timestamp
                } else {
                    newChildren.add(c)
                    c = call
                }
            } else {
                // A call that cannot be merged first flushes the pending run, which keeps the
                // original order, and then has its own children transformed.
                c?.let { tc ->
                    newChildren.add(tc)
                    c = null
                }
                newChildren.add(call)
                call.transform()
            }
        }
        c?.let { tc ->
            newChildren.add(tc)
        }
        // The list is rebuilt in place through addInvokee.
        if (newChildren.isNotEmpty()) {
            invokees?.clear()
            newChildren.forEach {
                addInvokee(it)
            }
        }
    }
}

private val outboundMethodsId = setOf(
    Symbol.Id(5218120828322789408L),
    Symbol.Id(8759630039097589424L),
    Symbol.Id(8514374796560764071L)
)

private val inboundMethodsId = setOf(
    Symbol.Id(-6094980254995603544L),
    Symbol.Id(3370179399189709L),
    Symbol.Id(2923251819929779468L)
)

fun detectCauseExceptions(c: Call) {
    if (c.isExceptionThrown) {
        // True when this call threw and none of its invokees did, including when it has no
        // invokees, which marks where the exception started.
        c.hasCauseException = c.invokees?.none { it.isExceptionThrown } ?: true
    }
    c.invokees?.forEach {
        detectCauseExceptions(it)
    }
}

/**
 * Gives the largest amount, anywhere in the tree, by which a call's duration exceeds the summed
 * durations of its direct invokees.
 */
fun findMaxDurationGap(c: Call) = findHole(c, 0)

private fun findHole(c: Call, hole: Long): Long {
    val duration = c.invokees ?: return 0
    var h = hole
    // Negative gaps become 0; a duration of 100 with invokees of 30 and 50 gives a gap of 20.
    val d = (c.duration - duration.sumOf { it.duration.toInt() }).coerceAtLeast(0)
    h = if (d > h) {
        d
    } else {
        h
    }
    c.invokees?.forEach {
        val dd = findHole(it, h)
        if (dd > h) {
            h = dd
        }
    }
    return h
}

/**
 * The field order is mid, cid, eid, then timestamp, unsigned 32-bit duration and CPU time, call
 * order, unsigned 16-bit stack depth and two hashes, with no exception or parameters.
 */
fun ByteBuffer.readBaseCall(): Call {
    val mid = Symbol.Id(long)
    val cid = Symbol.Id(long)
    val eid = Symbol.Id(long)
    val timestamp = long
    // Masking widens the int as unsigned, so -1 becomes 4294967295.
    val duration = int.toLong().and(0xFFFFFFFF)
    val cpuTime = int.toLong().and(0xFFFFFFFF)
    val callOrder = int
    val stackDepth = short.toInt().and(0xFFFF)
    val pHash = long
    val xHash = long
    return Call(cid, mid, eid, duration, cpuTime, timestamp, pHash, xHash, callOrder, stackDepth)
}

fun ByteBuffer.readCall(): Call {
    val mid = Symbol.Id(long)
    val cid = Symbol.Id(long)
    val eid = Symbol.Id(long)
    val timestamp = long
    val duration = int.toLong().and(0xFFFFFFFF)
    val cpuTime = int.toLong().and(0xFFFFFFFF)
    val callOrder = int
    val stackDepth = short.toInt().and(0xFFFF)
    // This extra short is read and discarded to keep the position in step with the layout.
    short
    val pHash = long
    val xHash = long
    // The trace length is a signed short; zero or a negative value means no trace bytes follow.
    val exLen = short.toInt()
    var exceptionStackTrace: String? = null
    if (exLen > 0) {
        val best = ByteArray(exLen)
        this[best]
        exceptionStackTrace = String(best, Charsets.UTF_8)
    }
    val params = readString()
    val nc = Call(
        cid, mid, eid,
        duration, cpuTime, timestamp,
        pHash, xHash, callOrder, stackDepth, exceptionStackTrace
    )
    // Assigning this through the setter after construction builds parametersMap and paramsPreview.
    nc.parameters = params
    return nc
}
