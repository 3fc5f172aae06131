package com.gardedor.ws.ui.calls

import javafx.beans.property.StringProperty

// Hands the confirmed regex and the parameter's key on to the details' group handler.
internal class UiInvocationDetailsGroupByClosure(
        private val details: UiInvocationDetails,
        private val selected: Map.Entry<String, StringProperty>) : (Regex) -> Unit {
    override fun invoke(rx: Regex) {
        details.onGroup?.invoke(rx, selected.key)
    }
}
