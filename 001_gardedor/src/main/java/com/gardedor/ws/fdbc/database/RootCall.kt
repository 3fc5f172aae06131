/*
 * Represents one thread's root call and rebuilds the tree of calls made under it. Either
 * constructor decodes the root's header and takes its statistics from its stackDepth and callOrder
 * fields, then resets both to zero. fill then decodes or takes the child calls, sorts them by
 * callOrder, links each one to an invoker, and records the deepest level. It also has each call
 * work out its duration contribution and error counts. getOriginExceptions and maxDepth only give
 * results after fill has run.
 */
package com.gardedor.ws.fdbc.database

import com.gardedor.fdbc.Id
import com.gardedor.fdbc.storage.RootCallRecord
import com.gardedor.ws.service.fine
import com.gardedor.ws.service.severe
import com.gardedor.ws.service.warn
import java.nio.ByteBuffer
import java.util.Date

class RootCall : Call {
    val registeredCallsCount: Int
    val totalCallsCount: Int
    val exceptionsCount: Int
    val threadId: Int
    var thread: String = defaultThreadName
    /**
     * Null until fill runs and again after clearAllInvokees.
     */
    var allInvokees: List<Call>? = null
        private set
    var maxDepth: Int = 0
        private set
    var globalExtOffset: Long = 0
        set(v){
            field = v
        }

    val rootCallId: Id

    fun fill(calls: MutableList<Call>) {
        // The copy is taken before buildTree sorts the list in place, so allInvokees keeps the
        // order the calls were given in.
        this.allInvokees = ArrayList(calls)
        buildTree(calls)
        maxDepth = findMaxDepth(calls)
        calls.forEach {
            it.calculateInvokeesDurationContribution()
            if (it.isExceptionThrown)
                it.countInternalErrors()
        }
        countInternalErrors()
    }

    fun fill(bb: ByteBuffer):List<Call> {
        val calls = ArrayList<Call>()
        // The loop only ends if each Call construction consumes bytes from bb.
        while (bb.hasRemaining()) {
            val c = Call(this.agentId, bb)
            calls.add(c)
        }
        fill(calls)
        return calls
    }

    fun clearAllInvokees() {
        allInvokees = null
        invokees = null
    }

    /**
     * If A throws and its child B throws but B's children do not, only B is returned.
     */
    fun getOriginExceptions(): List<Call> {
        val exceptions: MutableList<Call> = java.util.ArrayList<Call>()

        // collects calls that threw an exception while none of their direct invokees did
        fun collectOriginExceptions(mit: Call, exceptions: MutableList<Call>) {
            val children = mit.invokees
            if (mit.isExceptionThrown) {
                if (children != null) {
                    if ((children.filter{ it.isExceptionThrown }.count()) == 0) {
                        exceptions.add(mit)
                    }
                } else {
                    exceptions.add(mit)
                }
            }
            children?.forEach { collectOriginExceptions(it, exceptions)}
        }
        collectOriginExceptions(this, exceptions)
        return exceptions
    }

    private fun buildTree(list: MutableList<Call>) {
        // After sorting by callOrder, each call's parent has already been placed in the tree, so
        // the search can start from the previous call.
        list.sortBy { it.callOrder }
        var previous: Call = this
        var c: Call
        list.forEach {
            val t = it
            c = previous
            // The search climbs from the previous call until it reaches an ancestor that is
            // shallower than t and whose timestamp is not earlier than t's. If no such ancestor
            // exists, it stops at the first call without an invoker. For example, if the previous
            // call is at depth 2 with timestamp 100, a call at depth 3 with timestamp 90 becomes
            // its child.
            while (c.invoker != null) {
                if (c.stackDepth < t.stackDepth) {
                    if (t.timestamp <= c.timestamp) {
                        break
                    }
                }
                c = c.invoker!!
            }
            c.addInvokee(t)
            t.invoker = c

            // A child that lasts longer than its parent is only logged, but a child's CPU time
            // above its parent's is zeroed.
            if (t.duration > c.duration) {
                severe("Invalid execution stack. Duration reason!")
            }
            if (t.cpuTime > c.cpuTime) {
                fine("Invalid execution stack. CPU time reason! %d != %d".format(t.cpuTime, c.cpuTime))
                t.cpuTime = 0
            }
            previous = t
        }
    }

    fun setId(id: ByteArray){
        rootCallId.set(id)
    }

    override fun toString(): String {
        val buffer = StringBuffer("SuperCall: ")
        buffer.append("%s.%s".format(classSymbol.name, methodSymbol.name))
        buffer.append(" Thread [%s]".format(thread))
        buffer.append(" Duration [%d ms] CPU [%d ms]".format(duration, cpuTime))
        buffer.append(" Timestamp [%s]".format(Date(timestamp)))
        buffer.append(" Registered calls [%d] Total calls [%d]".format(registeredCallsCount, totalCallsCount))
        buffer.append(" Exception thrown [%s] ".format(isExceptionThrown))
        return buffer.toString()
    }

    private fun findDepth(c: Call): Int {
        if (c.invoker == null)
            return 0
        var cc = c
        var d = 0
        while (cc.invoker != null) {
            cc = cc.invoker!!
            d++
        }
        return d
    }

    /**
     * Only calls without invokees are checked, because the deepest call is always a leaf.
     */
    private fun findMaxDepth(list: List<Call>): Int {
        var depth = 0
        list.forEach {
            if (it.invokees == null) {
                val d = findDepth(it)
                if (d > depth)
                    depth = d
            }
        }
        return depth
    }

    constructor(rootCallId: Id, threadId: Int, exceptionsCount: Int, agentId: Long, bb: ByteBuffer, lazy: Boolean = true) : super(agentId, bb, lazy) {
        this.rootCallId = rootCallId
        this.threadId = threadId
        // For example, stackDepth 5, callOrder 3 and 7 exceptions give 5 registered calls, 5 total
        // calls and 5 exceptions, and a warning is logged.
        this.registeredCallsCount = this.stackDepth
        this.totalCallsCount = if (this.callOrder > this.stackDepth) this.callOrder else this.stackDepth
        this.exceptionsCount = if (exceptionsCount > this.registeredCallsCount) this.registeredCallsCount else exceptionsCount
        if (this.callOrder < this.stackDepth)
            warn("Invalid RootCall stats.")
        // The root itself sits at depth 0 and order 0 once its statistics are taken.
        this.stackDepth = 0
        this.callOrder = 0
    }

    constructor(rootCallId: Id, agentId: Long, rc: RootCallRecord) : super (agentId, rc) {
        this.rootCallId = rootCallId
        this.threadId = rc.tid
        // The counts are derived the same way as in the buffer constructor.
        this.globalExtOffset = rc.globalExtOffset
        this.registeredCallsCount = this.stackDepth
        this.totalCallsCount = if (this.callOrder > this.stackDepth) this.callOrder else this.stackDepth
        this.exceptionsCount = if (rc.exceptionsCount > this.registeredCallsCount) this.registeredCallsCount else rc.exceptionsCount
        if (this.callOrder < this.stackDepth)
            warn("Invalid RootCall stats.")
        this.stackDepth = 0
        this.callOrder = 0
    }
}
