/*
 * Holds one recorded entry call (root) with a flat list of other recorded calls, rebuilds them
 * into a call tree, and answers queries over all calls. Fill allInvokees before calling buildTree,
 * because the tree links and maxDepth are set only there. Both list queries add root to
 * allInvokees for the query and remove it afterwards.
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
     * Stays "unknown" unless a caller assigns it.
     */
    var thread: String = "unknown"
    val allInvokees: MutableList<Call> = mutableListOf()
    /**
     * Only buildTree assigns this, after the invoker links exist.
     */
    var maxDepth: Int = 0
        private set

    val methodName: String
        get() = root.methodName

    val duration: Long
        get() = root.duration

    val timestamp: Long
        get() = root.timestamp

    val paramsPreview: String
        get() = root.paramsPreview

    /**
     * Links must come first: findMaxDepth and error counting walk the invoker links that
     * buildTree(list) sets.
     */
    fun buildTree() {
        buildTree(allInvokees)
        maxDepth = findMaxDepth(allInvokees)
        for (call in allInvokees) {
            if (call.isExceptionThrown) {
                call.countInternalErrors()
            }
        }
        root.countInternalErrors()
        root.transform()
        evaluateDepths()
    }

    fun findInvocationsWithParams(compare: (Call) -> Boolean): List<Call> {
        allInvokees.add(root)
        // Calls with an empty parametersMap never reach compare.
        val invocations = allInvokees.filter { it.parametersMap.isNotEmpty() && compare(it)}
        allInvokees.remove(root)
        return invocations
    }

    private fun extractTopInvocations(measure: (Call) -> Double): List<TopElement> {
        allInvokees.add(root)
        // Calls whose key TopElements are equal share one group. The value is fixed at 0.0, so
        // only the preview and class name separate groups.
        val groups = allInvokees.groupBy {
            TopElement(
                humanReadableMethodPreview(Method(it.methodName, it.methodSignature)),
                it.className,
                0.0
            )
        }
        val group: Map<TopElement, Double> =
            groups.mapValues { entry ->
                entry.value.fold(0.0) { acc, c ->
                    acc + measure(c)
                }
            }
        allInvokees.remove(root)
        // Shares are divided by at least 1.0: sums 3.0 and 1.0 give 0.75 and 0.25, and an all-zero
        // sum gives shares of 0 instead of NaN.
        val total = group.values.sum().coerceAtLeast(1.0)
        return group.map { (key, value) ->
            TopElement(key.main, key.description, value / total)
        }.sortedByDescending {
            it.value
        }.take(5)
    }

    fun extractTopOffCpuInvocations(): List<TopElement> = extractTopInvocations(EntryPointExtractTopOffCpuInvocationsClosure)

    fun extractTopOnCpuInvocations(): List<TopElement> = extractTopInvocations(EntryPointExtractTopOnCpuInvocationsClosure)

    private fun evaluateDepths() {
        root.evaluateVisualDepths(0)
    }

    private fun findMaxDepth(list: List<Call>): Int {
        val withInvokees = list.filter { it.invokees != null }
        // Returns 1 when no call has invokees.
        return withInvokees.maxOfOrNull { findDepth(it) } ?: 1
    }

    private fun findDepth(c: Call): Int {
        if (c.invoker == null) {
            return 0
        }
        // Counts invoker hops up to the root: for c → p → root, d is 2.
        var d = 0
        var cc = c
        while (cc.invoker != null) {
            d++
            cc = cc.invoker!!
        }
        return d
    }

    private fun buildTree(list: MutableList<Call>) {
        if (list.size > 1) {
            // With the list in timestamp order, each call's invoker is reached before the call
            // itself.
            list.sortBy { it.timestamp }
        }
        var previous = root
        for (t in list) {
            // The climb starts at the previous call and stops at root, whose invoker is null. For
            // example, a previous call at stackDepth 3 cannot own a t at depth 3, so the climb
            // moves to that call's invoker.
            var p = previous
            // climb up until a call is found that can be the invoker of t
            while (p.invoker != null && (p.stackDepth >= t.stackDepth || t.timestamp > p.timestamp + p.duration)) {
                p = p.invoker!!
            }
            p.addInvokee(t)
            t.invoker = p
            // These checks only log; the link is kept either way.
            if (t.duration > p.duration) {
                severe("Invalid execution stack. Duration reason!")
            }
            if (t.cpuTime > p.cpuTime) {
                fine("Invalid execution stack. CPU time reason! %d != %d".format(t.cpuTime, p.cpuTime))
            }
            previous = t
        }
    }
}
