package com.gardedor.stubs

import com.gardedor.api.SymbolType
import com.gardedor.common.contrib.Murmur3
import com.gardedor.ws.AppConfiguration
import com.gardedor.ws.Session
import com.gardedor.ws.comm.AuthenticationResult
import com.gardedor.ws.comm.authResult
import com.gardedor.ws.model.Application
import com.gardedor.ws.service.DataService
import com.gardedor.ws.service.symbolsCache
import com.gardedor.ws.types.TimeRange
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** Database queries the stand-in answers from its data file, through the Workstation's own DataService, after a login as LoginView makes it. */
class StandInJobsTest {

    companion object {
        private lateinit var manager: StandInManager
        private val service = DataService()

        @BeforeAll
        @JvmStatic
        fun start(@TempDir dir: Path) {
            val settings = standInJson.parseToJsonElement(File("stubs/standin-settings.json").readText()).jsonObject
            val copy = JsonObject(settings + mapOf(
                "port" to JsonPrimitive(0),
                "keyStore" to JsonPrimitive("$dir/key.p12"),
                "trustStore" to JsonPrimitive("$dir/trust.jks"),
                "dataFile" to JsonPrimitive(File("stubs/standin-data.json").absolutePath),
                "heartbeatSeconds" to JsonPrimitive(3600),
                "onlineSeconds" to JsonPrimitive(3600)))
            val file = dir.resolve("settings.json").toFile().apply { writeText(copy.toString()) }
            manager = loadStandIn(file).start()
            System.setProperty("javax.net.ssl.trustStore", "$dir/trust.jks")

            // an admin-mode login of a user without ADMIN is refused
            assertNotEquals(AuthenticationResult.Ok, login(admin = true))
            Thread.sleep(1000) // the refused link's close handler sets its result late
            assertEquals(AuthenticationResult.Ok, login(admin = false))
        }

        // as LoginView: the mode, the user name, then poll the authentication result
        private fun login(admin: Boolean): AuthenticationResult {
            AppConfiguration.adminModeSelected.apply { unbind() }.set(admin)
            Session.userName.set("user")
            authResult.set(null)
            service.authenticate("localhost", manager.port, "user", "user")
            while (authResult.get() == null) Thread.sleep(50)
            return authResult.get()
        }

        @AfterAll
        @JvmStatic
        fun stop() = manager.stop()

        private fun <T> await(call: ((T) -> Unit) -> Unit): T {
            val f = CompletableFuture<T>()
            call { f.complete(it) }
            return f.get(30, TimeUnit.SECONDS)
        }
    }

    @Test
    fun `after login the applications and the profile infos are the data file's`() {
        assertEquals(listOf("billing", "shop"), service.downloadApplications().map { it.name }.sorted())
        val profiles = service.downloadProfiles().associate { it.label.get() to it.application.get()?.name }
        assertEquals(mapOf("shop web" to "shop", "checkout draft" to null), profiles)
    }

    @Test
    fun `the login's symbol download brings every symbol, and a list of ids asks for just those`() {
        // LoginView's pullAllSymbols: SYMBOLS_BYID with no ids
        val all = await { done -> service.pullSymbols { _, list -> done(list) } }
        assertEquals(SymbolType.values().toSet(), all.map { it.type }.toSet())
        val add = all.single { it.type == SymbolType.METHOD && it.rawName == "add\u001F(Ljava/lang/String;I)V" }
        assertEquals("(Ljava/lang/String;I)V", symbolsCache.getSymbol(SymbolType.METHOD, add.id)?.description)
        val cart = all.single { it.type == SymbolType.CLASS && it.name == "com.shop.web.CartController" }

        val asked = await { done -> service.pullSymbols(setOf(add.id, cart.id)) { _, list -> done(list) } }
        assertEquals(setOf(add.id, cart.id), asked.map { it.id }.toSet())
        assertEquals(2, asked.size)
    }

    @Test
    fun `the CPU key is known by its hashed name and its series reads back in percent`() {
        val keys = await { done -> service.pullSymbols(SymbolType.KEY) { _, list -> done(list) } }
        val cpu = keys.single { it.rawName == "CPU\u001Fusage" }
        assertEquals(Murmur3.hash64("CPU\u001Fusage".toByteArray()), cpu.id.value)

        // CPU usage travels as percent x 100 and reads back as percent
        val range = TimeRange(manager.startTime - 4_000_000, manager.startTime + 60_000)
        val points = await { done -> service.pullKV(range, Application("shop"), cpu.id) { _, list -> done(list) } }
        assertEquals(26, points.size) // the 13 points of each of shop's two series
        assertEquals(40L, points.maxOf { it.value })
    }
}
