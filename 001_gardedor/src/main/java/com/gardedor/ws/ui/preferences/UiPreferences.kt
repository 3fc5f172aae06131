package com.gardedor.ws.ui.preferences

import com.gardedor.common.Version
import com.gardedor.ws.service.severe

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import kotlin.concurrent.thread

private const val BIN_URL = "http://bin.updates.example"

fun checkLatestVersion(onResponse: (String?) -> Unit) {
    val urlPath = "${BIN_URL}/version.txt"

    thread(isDaemon = true, start = true) {
        var responseText: String? = null

        try {
            val url = URL(urlPath)
            val con = url.openConnection() as HttpURLConnection
            con.setRequestProperty("User-Agent", "Nimbus")
            con.requestMethod = "GET"

            val responseCode: Int = con.responseCode

            if (HttpURLConnection.HTTP_OK == responseCode) {
                val inRead = BufferedReader(InputStreamReader(con.inputStream))
                val response = StringBuilder()
                var responseLine: String? = null
                var latestVersion: Version? = null

                while (inRead.readLine().also { responseLine = it } != null) {
                    if (responseLine.isNullOrEmpty()) break

                    response.append(responseLine)
                    val respVersion = runCatching { Version(responseLine!!) }.getOrDefault(Version.INVALID)

                    if (respVersion.netVersion.equals(Version.CURRENT.netVersion)) {
                        latestVersion = respVersion
                        break
                    }
                }

                inRead.close()
                latestVersion?.let {
                    if (it.fixNumber > Version.CURRENT.fixNumber) {
                        responseText = it.name
                    }
                }
            }
        } catch (t: Throwable) {
            severe(t = t)
        }
        onResponse.invoke(responseText)
    }
}
