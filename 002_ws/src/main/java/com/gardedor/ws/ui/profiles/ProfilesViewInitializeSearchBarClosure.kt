/*
 * Filters the profile list by label: null or empty text keeps every profile; otherwise a
 * case-insensitive substring match decides, so "ab" keeps "Lab".
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.ws.model.SuperProfile
import javafx.collections.transformation.FilteredList

/**
 * Search filter
 */
internal class ProfilesViewInitializeSearchBarClosure(
    private val filteredList: FilteredList<SuperProfile>
) : (String?) -> Unit {
    override fun invoke(text: String?) = filteredList.setPredicate {
        when {
            text.isNullOrEmpty() -> true
            else -> it.label.get().contains(text, true)
        }
    }
}
