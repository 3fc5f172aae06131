package com.gardedor.ws.ui.calls

import javafx.beans.property.StringProperty

internal class UiInvocationDetailsInitializeUpdateItemClosure1x1x1x3(
        private val details: UiInvocationDetails,
        private val item: Map.Entry<String, StringProperty>) : () -> Unit {
    override fun invoke() {
        details.graphExecution(item)
    }
}
