/*
 * Copies each entry of the given map as a key-value pair into Session.exceptionsNotes on the
 * JavaFX thread. The response result is not read.
 */
package com.gardedor.ws.ui

import com.gardedor.ws.Session
import com.gardedor.ws.comm.ResponseResult

import javafx.application.Platform

internal object LoginViewCreateLoginTaskTaskDownloadClosure1x2 :
    (ResponseResult, Map<String, String>) -> Unit {

    override fun invoke(responseResult: ResponseResult, map: Map<String, String>) {
        val aliases = map.entries.map { Pair(it.key, it.value) }
        Platform.runLater {
            Session.exceptionsNotes.addAll(aliases)
        }
    }
}
