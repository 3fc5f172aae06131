/*
 * Builds and holds a tree of aggregated call statistics for a flame graph. flameAppend merges a
 * call tree into this node, matching each call to a child by class and method id, creating
 * children when none match, and summing CPU time, duration and errors. It also counts calls with
 * and without invokees. Nodes can also be read one by one from a ByteBuffer, where links arrive as
 * nodeId and parentId instead of children lists. A node whose class and method ids are both 0
 * displays as TOTAL, and depth walks the children to find the deepest leaf.
 */
package com.gardedor.ws.fdbc.database

import com.gardedor.api.fdbc.Symbol
import com.gardedor.ws.misc.hexString
import com.gardedor.ws.misc.humanReadableMethod
import com.gardedor.ws.misc.humanReadableMethodPreview

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger

class FlameNode {
    var nodeClass:String? = null
        private set
    var nodeMethodName:String? = null
        private set
    private var nodeMethodSignature:String? = null

    /**
     * Set only by the constructors; equalsCall matches on these ids alone, so names never affect
     * merging.
     */
    val nodeClassId:Long
    val nodeMethodId:Long

    /**
     * Under flameAppend, emptyCount counts calls here with no invokees and fillCount counts those
     * with some; the increase methods add bulk amounts instead.
     */
    var emptyCount = 0L
        private set
    var fillCount = 0L
        private set
    var errorsCount = 0L
        private set
    var totalCPU = 0L
        private set
    var totalDuration = 0L
        private set
    /**
     * flameAppend never sets level; in this class only the ByteBuffer constructor assigns it.
     */
    var level = 0

    val children = ArrayList<FlameNode>()
    var parent: FlameNode? = null

    companion object {
        val TOTAL = "TOTAL"
    }

    /**
     * Falls back to the hex method id unless both name and signature are known.
     */
    val methodFullName: String get() {
        if (nodeMethodName != null && nodeMethodSignature != null)
            return humanReadableMethod(nodeMethodName!!, nodeMethodSignature!!)
        else
            return nodeMethodId.hexString()
    }

    val methodPreviewName: String get() {
        if ((nodeMethodId == 0L) && (nodeClassId == 0L))
            return TOTAL
        else if (nodeMethodName != null && nodeMethodSignature != null)
            return humanReadableMethodPreview(nodeMethodName!!, nodeMethodSignature!!)
        else
            return nodeMethodId.hexString()
    }

    /**
     * Each half falls back on its own, so a known class with an unknown method yields the class
     * name, a dot and the hex method id.
     */
    val name: String get() {
        if ((nodeMethodId == 0L) && (nodeClassId == 0L))
            return TOTAL
        else
            return (nodeClass ?: nodeClassId.hexString()) +"."+ (nodeMethodName ?: nodeMethodId.hexString())
    }

    var userObject: Any? = null

    fun setNodeClassSymbol(classSymbol: Symbol) {
        nodeClass = classSymbol.name
    }

    fun setNodeMethodSymbol(methodSymbol: Symbol) {
        setNodeMethod(methodSymbol.name)
        nodeMethodSignature = methodSymbol.description
    }

    private fun setNodeMethod(nm: String) {
        nodeMethodName = nm
    }

    fun increaseTotalCPU(tcpu: Long) {
        totalCPU += tcpu
    }

    fun increaseTotalDuration(td: Long) {
        totalDuration += td
    }

    fun increaseFillCount(td: Long) { fillCount+= td }

    fun increaseEmptyCount(td: Long) { emptyCount+= td }


    fun incrementErrorsCount() { ++errorsCount }

    fun incrementFillCount() { ++fillCount }

    fun incrementEmptyCount() { ++emptyCount }

    var nodeId: Long = 0L
    var parentId: Long = 0L

    /**
     * Counts edges to the deepest leaf: a childless node gives 0, and a root whose only child is a
     * leaf gives 1. The AtomicIntegers act as mutable counters shared by the recursion.
     */
    val depth: Int
        get() {
            val level = AtomicInteger(0)
            val max = AtomicInteger(0)
            depth(this, level, max)
            return max.get()
        }

    private fun depth(n: FlameNode, level: AtomicInteger, max: AtomicInteger) {
        if (n.children.isEmpty()) {
            if (max.get() < level.get()) max.set(level.get())
        } else {
            level.incrementAndGet()
            for (c in n.children) depth(c, level, max)
            level.decrementAndGet()
        }
    }

    /**
     * Null parts become the text "null". The TOTAL test works through name, which returns TOTAL
     * only for ids 0 and 0.
     */
    val id: String
        get() = if (TOTAL == name) TOTAL else nodeClass.toString() + "." + nodeMethodName + "." + nodeMethodSignature

    fun flameAppend(c: Call) {
        flameAppend(c, this)
    }

    /**
     * The first child matching c wins after a linear scan. Recursing with the found or new node as
     * parent means the same method reached by different paths gets separate nodes.
     */
    private fun flameAppend(c: Call, n: FlameNode) {
        var nc: FlameNode? = null

        for (child in n.children) {
            if (child.equalsCall(c)) {
                nc = child
                break
            }
        }

        val node = nc ?: FlameNode(c).also {
            it.parent = n
            n.children.add(it)
        }
        node.increaseTotalCPU(c.cpuTime)
        node.increaseTotalDuration(c.duration)

        if (c.isExceptionThrown) node.incrementErrorsCount()

        // Null invokees count the same as an empty list.
        if(c.invokees?.isEmpty() ?: true)
            node.incrementEmptyCount()
        else
            node.incrementFillCount()

        c.invokees?.takeIf { !it.isEmpty() }?.forEach { cc -> flameAppend(cc, node) }
    }

    /**
     * A null call never matches.
     */
    internal infix fun equalsCall(c: Call?): Boolean {
        return (c != null) && (nodeClassId == c.classSymbol.id) && (nodeMethodId == c.methodSymbol.id)
    }

    /**
     * Names and signature come from the call's symbols and may be null, while the ids are always
     * set.
     */
    constructor(c: Call) {
        nodeMethodName = c.methodSymbol.name
        nodeClass = c.classSymbol.name
        nodeMethodSignature = c.methodSymbol.description
        nodeClassId = c.classSymbol.id
        nodeMethodId = c.methodSymbol.id
    }

    // Reads a serialized node; ids and level are stored unsigned
    constructor(bb: ByteBuffer) {
        // Reads in fixed order: an int parentId, two longs, two ints for ids, four more ints and a
        // short level, 46 bytes in all. Each read advances the buffer position using the buffer's
        // byte order. parentId, the counts and nodeId are sign-extended.
        parentId    = bb.int.toLong()
        totalCPU    = bb.long
        totalDuration = bb.long
        // Masking reads the int as unsigned, e.g. -1 becomes 4294967295.
        nodeClassId = bb.int.toLong().and(0xFFFFFFFF)
        nodeMethodId= bb.int.toLong().and(0xFFFFFFFF)
        emptyCount  = bb.int.toLong()
        fillCount   = bb.int.toLong()
        errorsCount = bb.int.toLong()
        nodeId      = bb.int.toLong()
        level       = bb.short.toInt().and(0xFFFF)
    }

    /**
     * Recurses through children, giving for example "A.m<2/1>->[B.n<1/0>->[],]" with a comma after
     * every child.
     */
    override fun toString(): String {
        val sb = StringBuilder(name)
        sb.append(StringBuilder().append('<').append(emptyCount).append('/').append(fillCount).append('>').toString())
        sb.append("->[")
        for (e in children) {
            sb.append(e.toString()).append(",")
        }
        sb.append("]")
        return sb.toString()
    }

}
