/*
 * Passes the rule, which may be null, and the rule list to the configuration's addOrEditRules and
 * returns its boolean result.
 */
package com.gardedor.ws.ui.configurations

import com.gardedor.core.protocol.rules.Rule

class UIDraftConfigurationAddExclusionClassRuleClosure(private val configuration: UIDraftConfiguration) :
    (Rule?, List<Rule>) -> Boolean {
    override fun invoke(rule: Rule?, rules: List<Rule>): Boolean {
        return configuration.addOrEditRules(rule, rules)
    }
}
