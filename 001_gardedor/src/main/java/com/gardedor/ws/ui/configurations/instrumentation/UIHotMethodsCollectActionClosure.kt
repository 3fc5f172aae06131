/*
 * Predicate that accepts an agent only while isConnectedToManager.get() returns true.
 */
package com.gardedor.ws.ui.configurations.instrumentation

import com.gardedor.ws.model.WSAgent

import java.util.function.Predicate

internal object UIHotMethodsCollectActionClosure : Predicate<WSAgent> {
    override fun test(a: WSAgent) = a.isConnectedToManager.get()
}
