/*
 * Receives a status and a call list, ignores the status, and passes the list to the calls view's
 * data callback on the JavaFX application thread.
 */
package com.gardedor.ws.ui

import com.gardedor.ws.fdbc.database.ResponseResult
import com.gardedor.ws.model.RootCallWrapper
import com.gardedor.ws.ui.calls.UIRootCalls
import javafx.application.Platform

internal class UIErrorsAffectedCallsResClosure1x1(private val calls: UIRootCalls) : (ResponseResult, List<RootCallWrapper>) -> Unit {
    override fun invoke(responseStatus: ResponseResult, response: List<RootCallWrapper>) = Platform.runLater {
        calls.onDataCallback.invoke(response)
    }
}
