/*
 * Accepts any string, so setting it as a filtered list's predicate leaves every item visible.
 */
package com.gardedor.ws.misc

import java.util.function.Predicate

internal object UIMiscSetupAutoCompleteComboFilteredListClosure : Predicate<String> {
    override fun test(it: String): Boolean {
        return true
    }
}
