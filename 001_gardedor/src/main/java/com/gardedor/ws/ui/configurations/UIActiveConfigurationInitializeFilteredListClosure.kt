package com.gardedor.ws.ui.configurations

import com.gardedor.ws.model.WSAgent
import java.util.function.Predicate

/**
 * Initial predicate of the agents list: accepts every agent.
 */
internal object UIActiveConfigurationInitializeFilteredListClosure : Predicate<WSAgent> {
    override fun test(agent: WSAgent): Boolean {
        // Accepting every agent shows the full list until a name is typed.
        return true
    }
}
