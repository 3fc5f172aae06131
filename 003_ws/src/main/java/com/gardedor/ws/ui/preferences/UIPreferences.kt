package com.gardedor.ws.ui.preferences

import com.gardedor.core.Version
import com.gardedor.ws.misc.severe
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Matcher
import kotlin.concurrent.thread

private val BIN_URL = "http://downloads.sampleapp.example"

private fun numericVersion(m: Matcher): Int {
    val mjr = m.group(1).toInt()
    val mnr = m.group(2).toInt()
    val p = m.group(3).toInt()
    return mjr.times(1000).plus(mnr.times(100)).plus(p)
}

fun checkLatestVersion(onResponse: (String?) -> Unit) {
    thread(true, true, null, null, 0) {
        var responseText: String? = null
        try {
            with(URL("$BIN_URL/version.txt").openConnection() as HttpURLConnection) {
                setRequestProperty("User-Agent", "Sampleapp")
                requestMethod = "GET"
                if (HttpURLConnection.HTTP_OK == responseCode) {
                    var latestVersion: Version? = null
                    val inRead = BufferedReader(InputStreamReader(inputStream))
                    val response = StringBuilder()
                    while (true) {
                        val line = inRead.readLine()
                        if (line != null && line.isNotEmpty()) {
                            response.append(line)
                            val respVers = runCatching { Version(line) }.getOrDefault(
                              Version.INVALID)
                            if (respVers.netVersion == Version.CURRENT.netVersion) {
                                latestVersion = respVers
                                break
                            }
                        } else {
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
            }
        } catch (catched: Throwable) {
            severe(exception = catched)
        }
        onResponse(responseText)
    }
}
