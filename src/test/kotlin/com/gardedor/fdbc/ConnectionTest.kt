package com.gardedor.fdbc

import com.gardedor.api.fdbc.Connection
import com.gardedor.api.fdbc.ConnectionFactory
import com.gardedor.api.fdbc.MethodInvocation
import com.gardedor.api.fdbc.MethodInvocationTree
import com.gardedor.api.fdbc.MethodInvocationTreeItem
import com.gardedor.api.fdbc.QueryOption
import com.gardedor.api.fdbc.Symbol
import com.gardedor.api.fdbc.SymbolType
import com.gardedor.api.fdbc.TimeRange
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.objectweb.asm.commons.Method
import java.io.File
import java.util.regex.Pattern

class ConnectionTest {

    @TempDir
    lateinit var tmp: File

    private fun open(): Pair<TestStorage, Connection> {
        val s = TestStorage(tmp)
        return s to ConnectionFactory.getConnection(tmp.absolutePath)
    }

    private fun <T> Connection.collect(find: Connection.((T) -> Boolean) -> Unit): List<T> =
        mutableListOf<T>().also { out -> find { out += it; false } }

    @Test
    fun `opens a storage directory and lists its agents`() {
        val (s, c) = open()
        val agent = c.allAgents.single()
        assertEquals(s.agent.id, agent.id)
        assertEquals("shop.node1", agent.name)
        assertEquals(s.agent.type, agent.type)
    }

    @Test
    fun `finds symbols by type, by pattern and by name`() {
        val (s, c) = open()
        val classes = c.collect<Symbol> { findSymbols(SymbolType.SYMBOL_CLASS, it) }
        assertEquals(setOf("com.acme.Shop", "com.acme.Cart", "java.lang.IllegalStateException"), classes.map { it.name }.toSet())
        val acme = c.collect<Symbol> { findSymbols(SymbolType.SYMBOL_CLASS, Pattern.compile("^com\\.acme"), it) }
        assertEquals(2, acme.size)
        val pay = c.collect<Symbol> { findSymbols(SymbolType.SYMBOL_METHOD, Pattern.compile("pay"), it) }.single()
        assertEquals("(I)Z", pay.description)

        assertEquals(s.classes["com/acme/Cart"], c.getClassSymbol("com.acme.Cart").id)
        assertEquals(s.methods["pay\u001F(I)Z"], c.getMethodSymbol(Method("pay", "(I)Z")).id)
        assertNull(c.getClassSymbol("com.acme.None"))
    }

    @Test
    fun `reads key values in and out of a time range`() {
        val (s, c) = open()
        val keys = c.collect<Symbol> { findKeysWithData(s.agent, it) }
        assertEquals(listOf("heap"), keys.map { it.name })
        val heap = keys.single()

        val all = c.collect<Long> { cb -> findKeyValues(s.agent, heap) { cb(it.value) } }
        assertEquals(listOf(100L, 101L, 102L), all)
        val inRange = c.collect<Long> { cb -> findKeyValues(s.agent, heap, TimeRange(s.t0 + 10_000, s.t0 + 20_000)) { cb(it.timeStamp) } }
        assertEquals(listOf(s.t0 + 15_000), inRange)
        val before = c.collect<Long> { cb -> findKeyValues(s.agent, heap, TimeRange(s.t0 - 60_000, s.t0 - 1)) { cb(it.value) } }
        assertTrue(before.isEmpty())
    }

    @Test
    fun `finds method invocations with every overload`() {
        val (s, c) = open()
        val opts = QueryOption().setResultWithParameters(true).setResultWithException(true)
        val range = TimeRange(s.t0, s.t0 + 1_000)

        val all = c.collect<MethodInvocation> { findMethodInvocations(s.agent, opts, it) }
        assertEquals(4, all.size)
        assertEquals(listOf(0, 2, 0, 0), all.map { it.parameters.size })
        assertEquals(4, c.collect<MethodInvocation> { findMethodInvocations(s.agent, opts, range, it) }.size)
        assertTrue(c.collect<MethodInvocation> { findMethodInvocations(s.agent, opts, TimeRange(s.t0 - TestStorage.HOUR_MS, s.t0 - 1), it) }.isEmpty())

        val add = c.collect<MethodInvocation> { findMethodInvocations(s.agent, "com.acme.Cart", Method("addItem", "(Ljava/lang/String;)V"), opts, it) }.single()
        assertEquals(mapOf("item" to "apple", "quantity" to "2"), add.parameters)
        assertEquals("main", add.threadName.name)
        assertEquals(1, c.collect<MethodInvocation> { findMethodInvocations(s.agent, "com.acme.Cart", Method("addItem", "(Ljava/lang/String;)V"), opts, range, it) }.size)

        val pays = c.collect<MethodInvocation> { findMethodInvocations(s.agent, Pattern.compile("acme"), Pattern.compile("^pay$"), opts, it) }
        assertEquals(2, pays.size)
        val failed = pays.single { it.isExceptionThrown }
        assertEquals("com.acme.Shop", failed.classSymbol.name)
        assertEquals("java.lang.IllegalStateException: boom", failed.exceptionStackTrace)
        assertEquals(2, c.collect<MethodInvocation> { findMethodInvocations(s.agent, Pattern.compile("acme"), Pattern.compile("^pay$"), opts, range, it) }.size)
        assertEquals(1, c.collect<MethodInvocation> { findMethodInvocations(s.agent, QueryOption().setExceptionsOnly(true), it) }.size)
    }

    @Test
    fun `builds method invocation trees`() {
        val (s, c) = open()
        val trees = c.collect<MethodInvocationTree> { findMethodInvocationTrees(s.agent, null, Pattern.compile("addItem"), QueryOption(), it) }
        val tree = trees.single()
        assertEquals(4, tree.totalInvocationsCount)
        assertEquals(3, tree.registeredInvocationsCount)
        fun MethodInvocationTreeItem.shape(): String =
            methodSymbol.name + (children?.takeIf { it.isNotEmpty() }?.joinToString(",", "(", ")") { it.shape() } ?: "")
        assertEquals("checkout(addItem(pay),pay)", tree.root.shape())

        val ranged = c.collect<MethodInvocationTree> { findMethodInvocationTrees(s.agent, Pattern.compile("Shop"), null, QueryOption(), TimeRange(s.t0, s.t0 + 1_000), it) }
        assertEquals(1, ranged.size)
    }

    @Test
    fun `extracts a database archive with progress`() {
        val src = File(tmp, "src").apply { mkdirs() }
        val s = TestStorage(src)
        val arch = s.archive(File(tmp, "db.arch"))
        val progress = mutableListOf<Double>()
        val out = ConnectionFactory.extractDatabaseArchive(arch.absolutePath) { progress += it }

        assertEquals(File(tmp, "db.arch-db").absolutePath, out.absolutePath)
        assertEquals(1.0, progress.last())
        assertEquals(progress.sorted(), progress)
        assertEquals(listOf(s.agent.id), ConnectionFactory.getConnection(out.absolutePath).allAgents.map { it.id })
        assertEquals(s.t0 + 100, ConnectionFactory.getConnection(out.absolutePath)
            .collect<MethodInvocation> { findMethodInvocations(s.agent, null, it) }.maxOf { it.timeStamp })
    }
}
