/*
 * Callback that copies one agent's hot-methods result into it and passes it to the UIHotMethods
 * view. A null result changes nothing, so the agent keeps its previous hot methods.
 */
package com.gardedor.ws.ui.configurations.instrumentation

import com.gardedor.ws.fdbc.manager.HotMethodsResult
import com.gardedor.ws.model.WSAgent

internal class UIHotMethodsCollectActionInlinedForEachLambda1(private val agent: WSAgent, private val methods: UIHotMethods): (HotMethodsResult?) -> Unit {
    override fun invoke(result: HotMethodsResult?) {

        if (result != null) {
            // Locking on methods makes clear, putAll and populateData one step for other code
            // locking the same object, so that code never sees the map emptied but not yet
            // refilled.
            synchronized (methods) {
                agent.hotMethods.clear()
                agent.hotMethods.putAll(result.result)
                this.methods.populateData(agent, result.collectionTime, result.cyclesLeft)
            }
        }
    }
}
