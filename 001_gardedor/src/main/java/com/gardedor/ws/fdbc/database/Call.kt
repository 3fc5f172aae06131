/*
 * Models one recorded method call, built either from a CallRecord or from a ByteBuffer in a fixed
 * binary layout, and links calls into a tree through invoker and invokees. The flags value is
 * fixed at construction and decides whether parameter and exception extensions follow. Decoding
 * those extensions fills exceptionStackTrace, parameters and paramsPreview. Once the tree is
 * linked, callers can compute the share of time spent in children and push internal error counts
 * up the invoker chain.
 */
package com.gardedor.ws.fdbc.database

import com.gardedor.api.fdbc.Symbol
import com.gardedor.api.fdbc.SymbolType
import com.gardedor.fdbc.ExtId
import com.gardedor.fdbc.SymbolImpl
import com.gardedor.fdbc.storage.CallRecord
import com.gardedor.ws.service.fine
import com.gardedor.ws.misc.trimZeros
import com.gardedor.ws.service.warn

import java.nio.ByteBuffer
import java.util.Collections

open class Call {

    /**
     * Preview text used while flag bit 2 says parameters exist but they have not been decoded yet.
     */
    private val LOADING = "Loading ..."

    val DROPPED = "DROPPED"

    /**
     * Preview text set when flag bit 2 is on but the extension block holds no parameter section.
     */
    private val MISSING = "MISSING"

    private val PARAMETER_SUMMARY_LENGTH = 128

    /**
     * The code tests bit 2 (parameters present), 4 (parameters dropped), 8 (stack trace present)
     * and 0x10 (exception dropped).
     */
    private val flags: Int
    var timestamp: Long = 0
        protected set
    private var cid: Int = 0
    private var mid: Int = 0
    private var eid: Int = 0

    var cpuTime: Long
    var duration: Long
    var exceptionStackTrace: String? = null
    var stackDepth: Int = 0
    var callOrder: Int = 0
    val extId: ExtId?

    private val componentId: Long

    var paramsPreview = ""
        private set

    val agentId: Long
    var parameters: Map<String, String> = LinkedHashMap()
        private set
    var invokees: MutableList<Call>? = null
        protected set
    var invoker: Call? = null
    var methodSymbol: Symbol
    var exceptionClassName = "none"
    var classSymbol: Symbol
    var internalErrorsCount = 0
        private set
    var hasCauseException = false
    /**
     * Ratio of the summed child durations to this call's duration; it stays 0 when there are no
     * children or the duration is zero.
     */
    var invokeesDurationContribution: Double = 0.toDouble()
        private set

    var extentionId: Long = 0
    var userDefined: Long = 0

    val isExceptionDropped: Boolean
        get() = flags and 0x10 != 0

    val isParameterDropped: Boolean
        get() = flags and 4 != 0

    /**
     * True for bit 8 or bit 0x10, so a dropped exception still counts as thrown.
     */
    val isExceptionThrown: Boolean
        get() = flags and 0x18 != 0

    /**
     * The timestamp is treated as the end of the call.
     */
    fun startTime(): Long {
        return timestamp - duration
    }

    val classId: Long
        get() = cid.toLong()

    val methodId: Long
        get() = mid.toLong()

    val exceptionClassId: Long
        get() = eid.toLong()

    /**
     * All ids, flags and times are zero, so both symbols refer to id 0.
     */
    constructor(agentId: Long) {
        this.agentId = agentId
        this.flags = 0
        this.cpuTime = 0
        this.duration = 0
        extId = null
        classSymbol = SymbolImpl(cid.toLong(), SymbolType.SYMBOL_CLASS)
        methodSymbol = SymbolImpl(mid.toLong(), SymbolType.SYMBOL_METHOD)
        componentId = componentId()
    }

    /**
     * Copies header fields only; no extensions are read, so parameters stay empty.
     */
    constructor(agentId: Long, cr: CallRecord) {
        this.agentId = agentId
        timestamp = cr.getTimestamp()
        cid = cr.getCID().toInt()
        mid = cr.getMID().toInt()
        eid = cr.getEID().toInt()
        callOrder = cr.getCallOrder()
        cpuTime = cr.getCPUTime()
        duration = cr.getDuration().toLong()
        stackDepth = cr.getStackDepth()
        flags = cr.getFlags().toInt()
        extId = cr.getExtId()

        // The dropped state wins over the loading state.
        if (isParameterDropped) {
            paramsPreview = DROPPED
        } else {
            if (flags and 2 != 0) {
                paramsPreview = LOADING
            }
        }

        classSymbol = SymbolImpl(cid.toLong(), SymbolType.SYMBOL_CLASS)
        methodSymbol = SymbolImpl(mid.toLong(), SymbolType.SYMBOL_METHOD)
        componentId = componentId()

    }

    /**
     * Copies exactly extSize bytes out of bb, so bb advances by extSize whatever is parsed.
     * Layout: an optional short length plus UTF-8 stack trace when bit 8 is set, then a short
     * length plus UTF-8 parameters filling the rest.
     */
    fun loadExtensions(extSize: Int, bb: ByteBuffer?) {
        if (bb == null) return

        val ext = ByteArray(extSize)
        bb.get(ext)
        val bbExt = ByteBuffer.wrap(ext)

        if (flags and 8 != 0) {
            val len = bbExt.short.toInt()
            val be = ByteArray(len)
            bbExt.get(be)
            exceptionStackTrace = String(be, Charsets.UTF_8)
        }

        if (bbExt.hasRemaining()) {
            val len = bbExt.short.toInt()
            // The parameter length must equal the bytes left, e.g. 12 left and len 12; otherwise
            // parameters and preview are left unchanged.
            if (len != bbExt.remaining() || len < 0) {
                warn("Parameter corrupted. Size " + len)
                return
            }

            val be = ByteArray(len)
            bbExt.get(be)
            val p = String(be, Charsets.UTF_8)
            decodeParameters(p)
        } else {
            if (flags and 2 != 0)
                paramsPreview = MISSING
        }
    }

    fun hasParameters(): Boolean {
        return flags and 2 != 0
    }

    fun hasException(): Boolean {
        return flags and 8 != 0
    }

    /**
     * Field order is fixed: timestamp, ExtId, cid, mid, eid, callOrder, cpuTime, duration,
     * stackDepth, flags; reading one out of order shifts every later field.
     */
    constructor(agentId: Long, bb: ByteBuffer) {
        this.agentId = agentId
        timestamp = bb.long
        extId = ExtId(bb)
        cid = bb.int
        mid = bb.int
        eid = bb.int
        callOrder = bb.int
        // stored unsigned
        cpuTime = bb.int.toLong() and 0xFFFFFFFFL
        duration = bb.int.toLong() and 0xFFFFFFFFL
        // Masked to the range 0..65535.
        stackDepth = (bb.short.toInt() and 0xFFFF)
        flags = bb.short.toInt()

        if (isParameterDropped) {
            paramsPreview = DROPPED
        } else {
            if (flags and 2 != 0) {
                paramsPreview = LOADING
            }
        }

        classSymbol = SymbolImpl(cid.toLong(), SymbolType.SYMBOL_CLASS)
        methodSymbol = SymbolImpl(mid.toLong(), SymbolType.SYMBOL_METHOD)
        componentId = componentId()
    }

    /**
     * An unsigned short extension length follows the header; in lazy mode it is consumed but the
     * extension bytes are not, leaving bb positioned at them.
     */
    constructor(agentId: Long, bb: ByteBuffer, lazy: Boolean) : this(agentId, bb) {
        val extSize = bb.short.toInt() and 0xFFFF
        if (lazy) return

        fine("Ext size " + extSize)
        if (flags and 2 != 0) {
            paramsPreview = LOADING
        }
        if (extSize > 0) {
            loadExtensions(extSize, bb)
        }
        // Applied again because decoding parameters overwrites paramsPreview.
        if (flags and 4 != 0) {
            paramsPreview = DROPPED
        }
    }

    /**
     * For a raw string of key a, value 1, key b, value 2 joined by separators, the result is {a=1,
     * b=2}; a trailing key without a value is skipped, and a repeated key keeps its first position
     * but takes the later value.
     */
    fun decodeParameters(params: String?) {
        if (params == null)
            return

        setParamsPreview(params)

        // keys and values alternate, separated by the 0x1E record separator
        val prms = LinkedHashMap<String, String>()
        // Kotlin split keeps trailing empty pieces, so they are removed here.
        val parts = params.split("\\u001E".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        loop@ for (i in parts.indices step 2) {
            if (i + 1 == parts.size) break@loop

            val key = parts[i]
            val value = parts[i + 1].trimZeros()
            prms[key] = value
        }
        this.parameters = Collections.unmodifiableMap(prms)
    }


    private fun componentId(): Long {
        // For example, cid 1 and mid 2 give 0x0000000100000002.
        return cid.toLong() shl 32 or mid.toLong()
    }

    /**
     * Keeps at most 128 characters and turns every separator into '=', so keys and values all
     * appear joined by '='.
     */
    private fun setParamsPreview(p: String) {
        val pl = p.length
        val i1 = if (pl > PARAMETER_SUMMARY_LENGTH) PARAMETER_SUMMARY_LENGTH else pl

        paramsPreview = p.substring(0, i1)
        paramsPreview = paramsPreview.replace("\\u001E".toRegex(), "=")
    }

    fun addInvokee(invokee: Call) {
        if (invokees == null) invokees = ArrayList()

        invokees!!.add(invokee)
    }

    fun hasExtensions(): Boolean {
        // 0xa combines bit 2 (parameters) and bit 8 (stack trace).
        return flags and 0xa != 0
    }

    /**
     * For example, a duration of 100 with children of 30 and 50 gives 0.8; the result exceeds 1
     * when the children add up to more than the parent.
     */
    fun calculateInvokeesDurationContribution() {
        val invs = invokees ?: return
        if (0L == duration) return

        val invDur = invs.fold(0L) { sum, inv -> sum + inv.duration }
        invokeesDurationContribution = invDur * 1.0 / duration
    }

    private fun incrementInternalErrorCount() {
        internalErrorsCount += 1
    }

    /**
     * Adds one to every ancestor up to the root, but not to this call; each invocation counts
     * again.
     */
    fun countInternalErrors() {
        if (!isExceptionThrown) return
        var c: Call? = this
        while (true) {
            val i = c!!.invoker
            if (i != null) {
                i.incrementInternalErrorCount()
                c = i
            } else {
                break
            }
        }
    }

    override fun toString(): String {
        return "" + classSymbol + "#" + methodSymbol
    }


}
