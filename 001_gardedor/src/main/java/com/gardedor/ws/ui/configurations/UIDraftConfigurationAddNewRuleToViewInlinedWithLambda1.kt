/*
 * When run, scrolls the given list view so that the given rule comes into view; nothing in the
 * configuration changes.
 */
package com.gardedor.ws.ui.configurations

import com.gardedor.core.protocol.rules.Rule

import javafx.scene.control.ListView

class UIDraftConfigurationAddNewRuleToViewInlinedWithLambda1(
    private val view: ListView<Rule>,
    @Suppress("UnusedPrivateMember") private val configuration: UIDraftConfiguration,
    private val rule: Rule
) : Runnable {
    override fun run() {
        view.scrollTo(rule)
    }
}
