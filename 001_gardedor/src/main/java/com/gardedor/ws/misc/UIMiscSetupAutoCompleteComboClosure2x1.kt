/*
 * A predicate that accepts every string, so a list filtered by it shows all its items.
 */
package com.gardedor.ws.misc

import java.util.function.Predicate

internal object UIMiscSetupAutoCompleteComboClosure2x1 : Predicate<String> {
    override fun test(it: String): Boolean {
        return true
    }
}
