/*
 * Adds the received rule to the view as a new entry, with null as the rule to replace.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.common.rules.Rule

import kotlin.collections.listOf

class DraftProfileViewAddIgnoreExceptionRuleClosure(private val view: DraftProfileView) : (Rule) -> Unit {
    override fun invoke(newRule: Rule) {
        view.addOrEditRules(null, listOf(newRule))
    }
}
