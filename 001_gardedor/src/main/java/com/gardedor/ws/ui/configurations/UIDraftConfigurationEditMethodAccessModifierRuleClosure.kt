/*
 * Takes only a rule list and calls addOrEditRules with a null rule, then returns the
 * configuration's boolean result.
 */
package com.gardedor.ws.ui.configurations

import com.gardedor.core.protocol.rules.Rule

class UIDraftConfigurationEditMethodAccessModifierRuleClosure(private val configuration: UIDraftConfiguration) :
    (List<Rule>) -> Boolean {
    override fun invoke(rules: List<Rule>): Boolean {
        return configuration.addOrEditRules(null, rules)
    }
}
