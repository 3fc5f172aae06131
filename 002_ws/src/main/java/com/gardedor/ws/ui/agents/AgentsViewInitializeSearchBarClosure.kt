package com.gardedor.ws.ui.agents

import com.gardedor.ws.model.WSAgent
import javafx.collections.transformation.FilteredList

/**
 * Search filter
 */
internal class AgentsViewInitializeSearchBarClosure(
    private val filteredList: FilteredList<WSAgent>
) : (String?) -> Unit {
    override fun invoke(text: String?) = filteredList.setPredicate {
        when {
            text.isNullOrEmpty() -> true
            else -> it.fullName.contains(text, true)
        }
    }
}
