/*
 * Models one recorded entry point: a root Call plus a flat list of the other calls that buildTree
 * links into a call tree. Callers fill allInvokees first, then call buildTree once, which parents
 * the calls, stores maxDepth, counts internal errors and assigns visual depths. After that, the
 * query methods add root to allInvokees for the duration of each query and remove it again, so
 * root is never left in the list.
 */
package com.gardedor.ws.model

import com.gardedor.ws.extensions.humanReadableMethodPreview
import com.gardedor.ws.service.fine
import com.gardedor.ws.service.severe
import com.gardedor.ws.ui.common.TopElement
import org.objectweb.asm.commons.Method

class EntryPoint(
    val id: ByteArray,
    val agentId: ApplicationInstance.Id,
    val threadId: Symbol.Id,
    val totalCallsCount: Int,
    val registeredCalls: Int,
    val exceptionsCount: Int,
    val root: Call
) {
    /**
     * Starts as a flat list. buildTree sorts it by callOrder and links each entry to its invoker,
     * but never adds root to it.
     */
    val allInvokees: MutableList<Call> = mutableListOf()

    val methodName
        get() = root.methodName

    val duration: Long
        get() = root.duration

    val timestamp: Long
        get() = root.timestamp

    val paramsPreview
        get() = root.paramsPreview

    var thread: String = "unknown"
    /**
     * Number of invoker hops from the deepest call that has invokees. It stays 1 if no such call
     * exists.
     */
    var maxDepth: Int = 0
        private set

    /**
     * The order matters: the invoker links must exist before depth measuring, error counting,
     * transform and visual depths can walk the tree.
     */
    fun buildTree() {
        allInvokees.buildTree()
        maxDepth = allInvokees.findMaxDepth()
        allInvokees.forEach {
            if (it.isExceptionThrown) {
                it.countInternalErrors()
            }
        }
        root.countInternalErrors()
        root.transform()
        evaluateDepths()
    }

    /**
     * Root is added for the query only, so a matching root with parameters is returned too.
     */
    fun findInvocationsWithParams(compare: (Call) -> Boolean): List<Call> {
        allInvokees.add(root)
        val invocations = allInvokees.filter { it.parametersMap.isNotEmpty() && compare(it) }
        allInvokees.remove(root)
        return invocations
    }

    /**
     * Sums a per-call metric over calls grouped by method preview and class. It divides each sum
     * by the grand total and keeps the five largest shares. The total is at least 1.0, so an
     * all-zero metric yields zero shares instead of dividing by zero.
     */
    private fun extractTopInvocations(by: (Call) -> Double): List<TopElement> {
        allInvokees.add(root)
        val group = allInvokees.groupBy {
            TopElement(
                main = humanReadableMethodPreview(Method(it.methodName, it.methodSignature)),
                description = it.className,
                share = 0.0
            )
        }.mapValues { entry ->
            entry.value.fold(0.toDouble()) { acc, next ->
                acc + by(next)
            }
        }
        allInvokees.remove(root)

        val total = group.values.sum().coerceAtLeast(1.0)
        return group.map { TopElement(main = it.key.main, description = it.key.description, share = it.value / total) }
            .sortedByDescending { it.share }
            .take(5)
    }

    fun extractTopOffCpuInvocations() = extractTopInvocations {
        // Idle fraction of each call. For example, duration 100 and cpuTime 30 give 0.7. A zero
        // duration counts as 0.
        if (it.duration > 0) (it.duration.toDouble() - it.cpuTime) / it.duration else 0.0
    }

    fun extractTopOnCpuInvocations() = extractTopInvocations {
        if (it.duration > 0) (it.cpuTime.toDouble()) / it.duration else 0.0
    }

    private fun evaluateDepths() {
        root.evaluateVisualDepths(0)
    }

    private fun MutableList<Call>.findMaxDepth(): Int {
        return filter { it.invokees != null }
            .maxOfOrNull { it.findDepth() } ?: 1
    }

    /**
     * Counts invoker hops up to the topmost call, so a direct child of a top call gets 1.
     */
    private fun Call.findDepth(): Int {
        if (invoker == null) return 0
        var d = 0
        var c = this
        while (c.invoker != null) {
            d++
            c = c.invoker!!
        }
        return d
    }

    private fun MutableList<Call>.buildTree() {
        if (this.size > 1) {
            sortBy { it.callOrder }
        }
        // Each call starts its parent search from the previously processed call. The search stops
        // at the first call without an invoker.
        var previous = root
        forEach {
            with(previous) {
                // Climb up until a call that is shallower and started no later than this one
                var p = this
                while (p.invoker != null && ((p.stackDepth >= it.stackDepth) || (it.timestamp > p.timestamp))) {
                    p = p.invoker!!
                }
                p.addInvokee(it)
                it.invoker = p

                // These checks only log when a child has more duration or CPU time than its
                // parent. The link is kept either way.
                if (it.duration > p.duration) {
                    severe("Invalid execution stack. Duration reason!")
                }
                if (it.cpuTime > p.cpuTime) {
                    fine(String.format("Invalid execution stack. CPU time reason! %d != %d", it.cpuTime, p.cpuTime))
                }
            }
            previous = it
        }
    }
}
