package com.gardedor.ws

import com.gardedor.stubs.StandInManager
import com.gardedor.stubs.loadStandIn
import com.gardedor.ws.comm.AuthenticationResult
import com.gardedor.ws.comm.authResult
import com.gardedor.ws.service.DataService
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** The stand-in Manager's settings on a free port, with the given numeric settings replaced, in a temporary file. */
fun standInSettings(vararg changes: Pair<String, Int>): File = File.createTempFile("standin-settings", ".json").apply {
    deleteOnExit()
    writeText((listOf("port" to 0) + changes).fold(File("stubs/standin-settings.json").readText()) { text, (name, value) ->
        text.replace(Regex("\"$name\"\\s*:\\s*\\d+"), "\"$name\": $value")
    })
}

/** Points the Workstation's trust store at the stand-in's certificate. */
fun trustStandIn(trustStore: String) {
    System.setProperty("javax.net.ssl.trustStore", File(trustStore).absolutePath)
}

/** Starts the stand-in Manager with its settings file, [changes] replaced, and trusts it. */
fun launchStandIn(vararg changes: Pair<String, Int>): StandInManager =
    loadStandIn(standInSettings(*changes)).start().also { trustStandIn(it.settings.trustStore) }

/** Logs in to the stand-in through a new DataService, as LoginView does, and waits for the Manager's answer. */
fun logIn(port: Int, username: String, password: String = username): AuthenticationResult? {
    Session.userName.set(username)
    serviceRegistry["ManagerService"] = DataService()
    authResult.set(null)
    service.authenticate("localhost", port, username, password)
    val deadline = System.currentTimeMillis() + 20_000
    while (authResult.get() == null && System.currentTimeMillis() < deadline) Thread.sleep(100)
    return authResult.get()
}

/** The answer a query gives its callback. */
fun <T> ask(query: ((T) -> Unit) -> Unit): T = CompletableFuture<T>().also { f -> query { f.complete(it) } }.get(30, TimeUnit.SECONDS)
