/*
 * Filters a shared user list by search text, swapping in a new predicate each time the text
 * changes.
 */
package com.gardedor.ws.ui.admin

import com.gardedor.ws.model.User

import javafx.collections.transformation.FilteredList

internal class UiUsersInitializeSearchBarClosure(private val filteredList: FilteredList<User>) : (String?) -> Unit {
    override fun invoke(it: String?) {
        // An empty or missing search text shows every user
        filteredList.setPredicate { c ->
            it?.let {
                if (it.isNotEmpty()) {
                    // A case-insensitive substring match, so "ad" matches "Admin".
                    return@setPredicate c.username.contains(it, ignoreCase = true)
                }
            }
            true
        }
    }
}
