/*
 * Opens a UIHotMethods dialog for the configuration's attached agents and passes the rule and
 * rules it reports to addOrEditRules.
 */
package com.gardedor.ws.ui.configurations

import com.gardedor.ws.ui.configurations.instrumentation.UIHotMethods

internal class UIDraftConfigurationSetupExcludeMenuClosure4(private val configuration: UIDraftConfiguration) : () -> Unit {
    override fun invoke() {
        val agents = this.configuration.configuration.attachedAgents
        UIHotMethods(agents, this.configuration.rootStackPane) { rule, rules ->
            this.configuration.addOrEditRules(rule, rules)
        }.show()
    }
}
