/*
 * Removes the rules in the captured observable list from the view, passing the list as it stands
 * when invoked, not when built.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.common.rules.Rule

import javafx.collections.ObservableList

class DraftProfileViewInitializeClosure6x1x1(
        private val view: DraftProfileView,
        private val selected: ObservableList<Rule>
) : () -> Unit {
    override fun invoke() {
        view.removeRules(selected)
    }
}
