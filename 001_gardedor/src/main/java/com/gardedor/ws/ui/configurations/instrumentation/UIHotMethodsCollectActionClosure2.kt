/*
 * Consumer that appends each agent's id to the candidates list it was given, without skipping
 * duplicates.
 */
package com.gardedor.ws.ui.configurations.instrumentation

import com.gardedor.ws.model.WSAgent

import java.util.function.Consumer

internal class UIHotMethodsCollectActionClosure2(
    private val candidates: ArrayList<Long>
): Consumer<WSAgent> {
    override fun accept(agent: WSAgent) {
        candidates.add(agent.id)
    }
}
