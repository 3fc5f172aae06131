/*
 * Passes the captured formatted rule with the received rule to addOrEditRules; the cast to Rule?
 * matches that parameter and lets a null captured rule pass through unchanged.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.common.rules.FormattedRule
import com.gardedor.common.rules.Rule

import kotlin.collections.listOf

class DraftProfileViewEditInclusionFormatterRuleClosure(
        private val view: DraftProfileView,
        private val rule: FormattedRule?
) : (Rule) -> Unit {
    override fun invoke(newRule: Rule) {
        view.addOrEditRules(rule as Rule?, listOf(newRule))
    }
}
