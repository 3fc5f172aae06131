/*
 * Reads a remote version list on a background daemon thread. It hands the callback the name of a
 * newer fix release in the running version's net line, or null. Lines are read until a blank line,
 * the end of the stream, or the first line whose netVersion matches the current one. Lines that
 * cannot be parsed count as invalid versions. Any exception is logged and also yields null.
 */
@file:JvmName("UiPreferencesKt")

package com.gardedor.ws.ui.preferences

import com.gardedor.common.Version
import com.gardedor.ws.service.severe
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

private const val BIN_URL = "http://bin.acme.example"

fun checkLatestVersion(onResponse: (String?) -> Unit) {
    // The daemon flag keeps a pending request from holding the JVM open; onResponse runs on this
    // worker thread, not the FX thread.
    thread(true, true) {
        var responseText: String? = null
        try {
            val url = BIN_URL + "/version.txt"
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.setRequestProperty("User-Agent", "Acme")
            conn.requestMethod = "GET"

            val responseCode = conn.responseCode
            if (HttpURLConnection.HTTP_OK == responseCode) {
                var latestVersion: Version? = null
                val inRead = BufferedReader(InputStreamReader(conn.inputStream))
                val response = StringBuilder()
                var isLastLine = false
                while (!isLastLine) {
                    val responseLine = inRead.readLine()
                    if (responseLine != null && !responseLine.isEmpty()) {
                        response.append(responseLine)
                        val respVersion = try {
                            Version(responseLine)
                        } catch (e: Throwable) {
                            Version.INVALID
                        }

                        if (respVersion.netVersion == Version.CURRENT.netVersion) {
                            latestVersion = respVersion
                            isLastLine = true
                        }
                    } else {
                        isLastLine = true
                    }
                }
                inRead.close()

                latestVersion?.let {
                    // For example, with a current fix of 2, a listed fix of 3 returns its name,
                    // while 2 or lower leaves null.
                    if (it.fixNumber > Version.CURRENT.fixNumber) {
                        responseText = it.name
                    }
                }
            }

        } catch (e: Throwable) {
            severe(e = e)
        }

        onResponse(responseText)
    }
}
