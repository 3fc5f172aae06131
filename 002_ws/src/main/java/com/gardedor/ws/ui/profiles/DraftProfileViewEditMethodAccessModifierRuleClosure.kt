/*
 * Passes a whole list of rules to the view in one call, with null as the rule to replace.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.common.rules.Rule

class DraftProfileViewEditMethodAccessModifierRuleClosure(private val view: DraftProfileView) : (List<Rule>) -> Unit {
    override fun invoke(rules: List<Rule>) {
        view.addOrEditRules(null, rules)
    }
}
