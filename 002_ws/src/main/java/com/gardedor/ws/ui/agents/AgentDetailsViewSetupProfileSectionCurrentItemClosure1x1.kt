/*
 * Hands a chosen view to the root view's pushView together with the current agent's full name.
 */
package com.gardedor.ws.ui.agents

import com.gardedor.ws.ui.View

internal class AgentDetailsViewSetupProfileSectionCurrentItemClosure1x1(private val agentDetailsView: AgentDetailsView) : (View) -> Unit {
    override fun invoke(it: View) {
        agentDetailsView.rootView.pushView(it, agentDetailsView.currentAgent.fullName)
    }
}
