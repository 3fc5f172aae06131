/*
 * Singleton callback that takes a name, a rule list view and rules, and ignores all three.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.common.rules.Rule
import javafx.scene.control.ListView

/** Does nothing. */
internal object ActiveProfileViewClosure4 : (String?, ListView<Rule>, List<Rule>) -> Unit {
    override fun invoke(name: String?, listView: ListView<Rule>, rules: List<Rule>) = Unit
}
