/*
 * Collects each accepted rule into the supplied list as a FormattedRule. A rule of any other type
 * fails the cast with a ClassCastException.
 */
package com.gardedor.ws.ui.configurations

import com.gardedor.core.protocol.rules.FormattedRule
import com.gardedor.core.protocol.rules.Rule

import java.util.function.Consumer

class UIDraftConfigurationGenerateFormattersClosure(private val methods: ArrayList<FormattedRule>) : Consumer<Rule> {
    override fun accept(rule: Rule) {
        methods.add(rule as FormattedRule)
    }
}
