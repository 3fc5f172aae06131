/*
 * Formats the binding's current size as a grouped integer in the default locale, so 12345 becomes
 * "12,345" in English.
 */
package com.gardedor.ws.ui.calls

import java.text.NumberFormat
import java.util.concurrent.Callable

import javafx.beans.binding.IntegerBinding

internal class UIRootCallsInitializeClosure3(private val filteredListSize: IntegerBinding) : Callable<String> {
    override fun call(): String {
        return NumberFormat.getIntegerInstance().format(filteredListSize.get())
    }
}
