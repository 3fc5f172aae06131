/*
 * Accept-all predicate: a filtered list using it shows every root call.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.model.RootCallWrapper
import java.util.function.Predicate

internal object UIRootCallsInitializeFilteredListClosure : Predicate<RootCallWrapper> {
    override fun test(it: RootCallWrapper) = true
}
