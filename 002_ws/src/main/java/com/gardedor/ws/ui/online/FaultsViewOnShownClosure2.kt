/*
 * Response handler that turns the received string map into key/value pairs and appends them to the
 * session's exception notes.
 */
package com.gardedor.ws.ui.online

import com.gardedor.ws.Session
import com.gardedor.ws.comm.ResponseResult

import javafx.application.Platform

internal object FaultsViewOnShownClosure2 : (ResponseResult, Map<String, String>) -> Unit {
    override fun invoke(responseResult: ResponseResult, map: Map<String, String>) {
        val aliases = map.map { it.key to it.value }
        // Only the list change is posted to the JavaFX application thread; the pairs are built on
        // the calling thread.
        Platform.runLater {
            Session.exceptionsNotes.addAll(aliases)
        }
    }
}
