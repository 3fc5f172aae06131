/*
 * Swaps the rule captured at construction for the received rule by passing both to the view's
 * addOrEditRules as a one-element list.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.common.rules.Rule

import kotlin.collections.listOf

class DraftProfileViewEditExclusionClassMethodRuleClosure(
        private val view: DraftProfileView,
        private val rule: Rule
) : (Rule) -> Unit {
    override fun invoke(newRule: Rule) {
        view.addOrEditRules(rule, listOf(newRule))
    }
}
