/*
 * Holds one node of a flame tree built from recorded Call trees. The node is keyed by the class
 * and method ids of the Call that created it, and its counters add up CPU time, duration, errors
 * and empty or filled counts for every Call merged into it. buildFlame creates the nodes, links
 * parent and children, feeds the counters and then assigns level. Display names fall back to the
 * numeric ids when names are null, and a node whose two ids are both 0 shows as TOTAL.
 */
package com.gardedor.ws.model

import com.gardedor.ws.ui.common.humanReadableMethod
import com.gardedor.ws.ui.common.humanReadableMethodPreview
import java.util.concurrent.atomic.AtomicInteger

class FlameNode(c: Call) {

    companion object {
        /**
         * Same text that name, methodPreviewName and getId return for the node whose class and
         * method ids are both 0.
         */
        const val TOTAL = "TOTAL"
    }

    private var nodeMethodSignature: String?
    var nodeClass: String? = null
        private set
    var nodeMethodName: String?
        private set
    /**
     * emptyCount counts merged Calls that had no invokees, and fillCount counts those that had
     * some.
     */
    private var emptyCount: Long = 0
    private var fillCount: Long = 0
    /**
     * Fixed at construction, these two ids are the only fields equalsCall compares, so they decide
     * which Calls merge into this node.
     */
    val nodeClassId: Symbol.Id
    @Suppress("JoinDeclarationAndAssignment")
    val nodeMethodId: Symbol.Id
    private var errorsCount: Long = 0
    private var totalCPU: Long = 0
    private var totalDuration: Long = 0

    /**
     * Stays 0 until setLevels runs, which gives each child its parent's level plus one.
     */
    var level: Int = 0
    val children = ArrayList<FlameNode>()
    var parent: FlameNode? = null

    /**
     * Arbitrary object attached to this node by its users.
     */
    var userObject: Any? = null

    var nodeId: Long = 0
    var parentId: Long = 0

    /**
     * Needs both the name and the signature. If either is null, it shows only the method id,
     * without the class.
     */
    val methodFullName: String
        get() =
           if (nodeMethodName != null && nodeMethodSignature != null) {
               humanReadableMethod(nodeMethodName!!, nodeMethodSignature!!)
           } else {
               nodeMethodId.toString()
           }

    val methodPreviewName: String
        get() {
            return when {
                nodeMethodId == Symbol.Id(0L) && nodeClassId == Symbol.Id(0L) -> "TOTAL"

                nodeMethodName != null && nodeMethodSignature != null ->
                    humanReadableMethodPreview(nodeMethodName!!, nodeMethodSignature!!)

                else -> nodeMethodId.toString()
            }
        }

    fun setNodeClassSymbol(classSymbol: Symbol) {
        nodeClass = classSymbol.name
    }

    fun setNodeMethodSymbol(methodSymbol: Symbol) {
        // The !! throws if the symbol has no name. A null description clears the signature, and
        // methodFullName then falls back to the id.
        setNodeMethod(methodSymbol.name!!)
        nodeMethodSignature = methodSymbol.description
    }

    private fun setNodeMethod(nm: String) {
        nodeMethodName = nm
    }

    val name: String
        get() {
            if (nodeMethodId == Symbol.Id(0L) && nodeClassId == Symbol.Id(0L)) {
                return "TOTAL"
            } else {
                // For example, with nodeClass "Foo" and a null nodeMethodName, the result is
                // "Foo." followed by nodeMethodId's string form.
                return "${nodeClass ?: nodeClassId.toString()}.${nodeMethodName ?: nodeMethodId.toString()}"
            }
        }

    fun getEmptyCount(): Long {
        return emptyCount
    }

    fun getFillCount(): Long {
        return fillCount
    }

    fun getErrorsCount(): Long {
        return errorsCount
    }

    fun getTotalCPU(): Long {
        return totalCPU
    }

    fun getTotalDuration(): Long {
        return totalDuration
    }

    /**
     * The increase methods add a given amount and the increment methods add one, using plain Long
     * arithmetic with no overflow check.
     */
    fun increaseTotalCPU(tcpu: Long) {
        totalCPU += tcpu
    }

    fun increaseTotalDuration(td: Long) {
        totalDuration += td
    }

    fun increaseFillCount(td: Long) {
        fillCount += td
    }

    fun increaseEmptyCount(td: Long) {
        emptyCount += td
    }

    fun incrementErrorsCount() {
        errorsCount++
    }

    fun incrementFillCount() {
        fillCount++
    }

    fun incrementEmptyCount() {
        emptyCount++
    }

    /**
     * Returns the edge count of the longest path down to a leaf. A lone node gives 0, and
     * root→child→grandchild gives 2.
     */
    fun getDepth(): Int {
        val level = AtomicInteger(0)
        val max = AtomicInteger(0)
        depth(this, level, max)
        return max.get()
    }

    private fun depth(n: FlameNode, level: AtomicInteger, max: AtomicInteger) {
        if (n.children.isEmpty()) {
            if (max.get() < level.get()) {
                max.set(level.get())
            }
            return
        }

        // Level goes up before the children are visited and back down after, so siblings see the
        // same depth. Only leaves update max.
        level.incrementAndGet()
        for (c in n.children) {
            depth(c, level, max)
        }
        level.decrementAndGet()
    }

    fun getId(): String {
        if ("TOTAL" == name) {
            return "TOTAL"
        }

        // Unlike name, there is no fallback to the ids here, so a null part shows up as the text
        // "null".
        return "$nodeClass.$nodeMethodName.$nodeMethodSignature"
    }

    fun equalsCall(c: Call?): Boolean {
        // Names and signature are ignored, so any Calls with matching ids merge.
        return c != null && nodeClassId == c.cid && nodeMethodId == c.mid
    }

    /**
     * Prints recursively, for example "A.m<0/1>->[B.n<1/0>->[],]", with a comma after every child.
     */
    override fun toString(): String {
        val sb = StringBuilder(name)

        sb.append("<$emptyCount/$fillCount>")

        sb.append("->[")
        for (e in children) {
            sb.append(e.toString())
            sb.append(",")
        }
        sb.append("]")
        return sb.toString()
    }

    init {

        this.nodeClassId = c.cid
        this.nodeMethodId = c.mid
        this.nodeMethodSignature = c.methodSignature
        this.nodeClass = c.className
        this.nodeMethodName = c.methodName
    }

}
