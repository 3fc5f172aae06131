/*
 * Answers queries over recorded root calls, grouped by agent. It loads one root call's execution
 * stack, scans stored root calls for exception occurrences, counts where exceptions originate,
 * reads call extension data, and merges root calls into one flame graph per agent. Most methods
 * rebuild Call trees from storage entries with fill and then walk them. The scanning methods
 * report through a callback together with a ResponseResult.
 */
package com.gardedor.ws.fdbc.database.local

import com.gardedor.api.fdbc.DurationRange
import com.gardedor.api.fdbc.Symbol
import com.gardedor.api.fdbc.SymbolType
import com.gardedor.api.fdbc.TimeRange
import com.gardedor.fdbc.ExtId
import com.gardedor.fdbc.MethodsHandler
import com.gardedor.fdbc.RCallId
import com.gardedor.fdbc.SymbolImpl
import com.gardedor.fdbc.SymbolsQueryHandler
import com.gardedor.fdbc.storage.Ext
import com.gardedor.fdbc.storage.RootCallRecord
import com.gardedor.ws.fdbc.database.AbstractInvocation
import com.gardedor.ws.fdbc.database.Call
import com.gardedor.ws.fdbc.database.Database
import com.gardedor.ws.fdbc.database.FlameNode
import com.gardedor.ws.fdbc.database.Flames
import com.gardedor.ws.fdbc.database.ResponseResult
import com.gardedor.ws.fdbc.database.RootCall
import com.gardedor.ws.service.severe

import java.util.LinkedList

class MethodsQueryHandler(directoryPath: String, sqh: SymbolsQueryHandler) :
    MethodsHandler(directoryPath, sqh)
{
    fun getExecutionStack(rci: RootCall)
    {
        // A root call whose invokees are already set is returned unchanged, so its stack is not
        // loaded again.
        if (rci.invokees != null) {
            return
        }

        val rid = rci.rootCallId as RCallId
        val rcr = RootCallRecord()
        val ees = cstorage.getExecutionStack(rci.agentId, rid, rcr)

        // When storage has no stack for this root call, it is left unfilled.
        ees ?: return

        val css = ees.map { ce -> Call(rci.agentId, ce) }.toMutableList()
        rci.fill(css)
    }

    fun findExcOccurrences(agentId: Long,
                           range: TimeRange,
                           durRange: DurationRange,
                           exceptionId: Int,
                           isOrigin: Boolean,
                           callback: (List<AbstractInvocation>,ResponseResult)->Unit)
    {
        val output = LinkedList<AbstractInvocation>()
        // Both checkers append to the same output list, which goes to the callback only after the
        // storage scan has finished.
        val checkWithOrigin = MethodsQueryHandlerFindExcOccurrencesClosure(exceptionId, range, agentId, output)
        val checkAll = MethodsQueryHandlerFindExcOccurrencesClosure2(exceptionId, range, output, agentId)

        cstorage.foreachRootCallRecord(agentId, durRange, range, true,
            MethodsQueryHandlerFindExcOccurrencesClosure3(range, isOrigin, checkWithOrigin, checkAll))

        // SUCCESS is reported even when no occurrences were found and the list is empty.
        callback(output, ResponseResult.SUCCESS)
    }

    fun getCallsExtensions(calls: List<Call>)
    {
        // Calling with an empty list fails with IllegalStateException.
        check(calls.isNotEmpty())
        // Calls are grouped by agent because the extension is read by agent id. Calls without
        // extensions are skipped.
        calls.groupBy { it.agentId }.forEach { (aid, rcs) ->
            rcs.filter { it.hasExtensions() }.forEach { rc ->
                val bb = Ext.readExtension(dataPath, aid, rc.extId as ExtId)
                if (bb != null) {
                    // The three header shorts must be read in order to move the buffer to the
                    // extension payload. Only the third is kept.
                    @Suppress("UNUSED_VARIABLE")
                    val ver = bb.short
                    @Suppress("UNUSED_VARIABLE")
                    val schemaBytesCount = bb.short
                    // The mask reads the size as unsigned, so a stored 0xFFFF gives 65535 instead
                    // of -1.
                    val schemeBasedSize = bb.short.toInt() and 0xFFFF

                    rc.loadExtensions(schemeBasedSize, bb)
                }
            }
        }
    }

    /**
     * A thrown call counts as an exception origin only when none of its direct children threw.
     * Each exception class id maps to two counters: index 0 counts origins at the root call, index
     * 1 counts all origins. Example: the root and its child threw and the grandchild did not. The
     * child is the origin, so only index 1 goes up by one.
     */
    private fun collectOriginExceptions(mit: Call, isRoot: Boolean, agentsMap: HashMap<Long, Array<Long>>)
    {
        val children = mit.invokees

        if (mit.isExceptionThrown) {
            // A call with null invokees has no failing child, so a thrown leaf is always an
            // origin.
            val anyChildFailed = children?.any { it.isExceptionThrown } ?: false
            if (!anyChildFailed) {
                //  exception is originated from this call
                val cnt = agentsMap.computeIfAbsent(mit.exceptionClassId) { arrayOf(0L,0L) }
                if (isRoot) {
                    cnt[0] = cnt[0] + 1L
                }
                cnt[1] = cnt[1] + 1L
            }
        }

        children?.forEach {
            collectOriginExceptions(it, false, agentsMap)
        }
    }

    fun findExceptions(timeRange: TimeRange,
                       durationRange: DurationRange,
                       agents: Set<Long>,
                       callback: (Map<Long,Map<Symbol,Array<Long>>>, ResponseResult) -> Unit)
    {
        val output = HashMap<Long,HashMap<Symbol,Array<Long>>>()
        // At most this many exception classes are kept for each agent.
        val TOP = 30

        for (a in agents)
        {
            val agentsMap = HashMap<Long, Array<Long>>()

            cstorage.foreachRootCallRecord(a, durationRange, timeRange, true) { rid, rcr, ees, _, _ ->
                val rc  = RootCall(rid,a,rcr)
                val css = ees.map { ce -> Call(a, ce) }.toMutableList()
                rc.fill(css)

                collectOriginExceptions(rc, true, agentsMap)
                false
            }

            run {
                val syms = ArrayList<SymbolImpl>()
                agentsMap.forEach { (eid, array) ->
                    val sym = symbolsQueryHandler.findSymbolById(SymbolType.SYMBOL_CLASS, eid)
                    // Class ids with no symbol are dropped from the result.
                    if (sym != null) {
                        @Suppress("CAST_NEVER_SUCCEEDS")
                        val se = sym as SymbolImpl
                        // The counters are held on the symbol so the sort comparator can use them.
                        // They are cleared once they have been copied out.
                        se.userDefined = array
                        syms.add(se)
                    }
                }

                // An agent with no resolved symbols gets no entry in the output.
                if (syms.isEmpty()) {
                    return@run
                }

                if (syms.size > 1) {
                    syms.sortWith(MethodsQueryHandlerFindExceptionsInlinedSortByDescendingClosure<SymbolImpl>())
                }

                val agentsSymsMap = HashMap<Symbol,Array<Long>>()

                // The range stops at min(size, 30) - 1. For 45 symbols, the first 30 after sorting
                // are kept.
                syms.slice(0..(syms.size.coerceAtMost(TOP)-1))
                    .forEach {
                        @Suppress("UNCHECKED_CAST")
                        val cnt = it.userDefined as Array<Long>
                        agentsSymsMap[it] = cnt
                        it.userDefined = null
                    }

                output[a] = agentsSymsMap
            }
        }

        callback(output, ResponseResult.SUCCESS)
    }

    fun buildFlameGraph(db: Database,
                        calls: Collection<RootCall>,
                        callback: (Map<Long,FlameNode>,ResponseResult)->Unit)
    {
        var result: ResponseResult

        val agentsMap = calls.groupBy { it.agentId }
        val nodes = HashMap<Long,FlameNode>()

        try {
            for ((aid, l) in agentsMap) {
                // A synthetic root named TOTAL with id 0 collects all root calls of the agent.
                val fakeRoot = Call(aid)
                fakeRoot.classSymbol  = SymbolImpl(0L, SymbolType.SYMBOL_CLASS,  "TOTAL")
                fakeRoot.methodSymbol = SymbolImpl(0L, SymbolType.SYMBOL_METHOD, "")

                var totalDur = 0L
                var totalCpu = 0L
                var totalCalls = 0L

                val node = Flames.openFlame(fakeRoot)

                for (rc in l) {
                    totalDur += rc.duration
                    totalCpu += rc.cpuTime
                    totalCalls += rc.registeredCallsCount
                    Flames.appendRootCall(node, rc)

                    if (rc.invokees == null) {
                        rc.clearAllInvokees()
                    }
                }

                // Duration, CPU time and call counts summed over the agent's root calls are added
                // to the synthetic node.
                node.increaseFillCount(totalCalls)
                node.increaseTotalDuration(totalDur)
                node.increaseTotalCPU(totalCpu)
                nodes[aid] = node
            }
            result = ResponseResult.SUCCESS
        }
        catch (tx: Throwable) {
            severe(exception = tx)
            result = ResponseResult.ERROR
        }

        callback(nodes, result)
    }
}
