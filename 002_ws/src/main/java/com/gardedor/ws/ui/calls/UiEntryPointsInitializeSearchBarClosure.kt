/*
 * Filters the entry-point list by a search text that is matched case-insensitively against class,
 * method, thread and parameter keys and values.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.model.EntryPoint
import javafx.collections.transformation.FilteredList

internal class UiEntryPointsInitializeSearchBarClosure(private val filteredList:  FilteredList<EntryPoint>) : (String?) -> Unit {
    override fun invoke(text: String?) {
        // Each call installs a fresh predicate, so the FilteredList re-checks every entry against
        // the new text.
        filteredList.setPredicate { c -> matches(text, c) }
    }

    private fun matches(text: String?, c: EntryPoint): Boolean {
        // A null or empty text keeps every entry.
        if (text?.isNotEmpty() == true) {
            if (!c.root.className.contains(text, ignoreCase = true)
                && !c.root.methodName.contains(text, ignoreCase = true)
                && !c.thread.contains(text, ignoreCase = true)
            ) {
                // Parameters are checked only when class, method and thread all miss.
                val anyParam =
                    c.root.parametersMap.any { (key, value) -> key.contains(text, ignoreCase = true) || value.contains(text, ignoreCase = true) }
                if (!anyParam) return false
            }
        }
        return true
    }

}
