/*
 * Runs when the debounce pause started by onRuleSearch finishes, and filters listRules from rules
 * by the captured entry. A null entry is treated as empty, which shows all rules.
 */
package com.gardedor.ws.ui.configurations

import com.gardedor.core.protocol.rules.FormattedRule
import com.gardedor.core.protocol.rules.Rule
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.scene.control.ListView

/**
 * Applies the search entry as a filter on the rule list.
 */
internal class UIConfigurationDetailsOnRuleSearchClosure(private val details: UIConfigurationDetails,
                                                         private val entry: String?,
                                                         private val listRules: ListView<Rule>,
                                                         private val rules: List<Rule>) :
  EventHandler<ActionEvent> {

  override fun handle(event: ActionEvent) {
    // A rule matches if the lowercased search text occurs, ignoring case, in its pattern or
    // userObject text. For FormattedRule only, it also matches on its lowercased formatter; a null
    // formatter never matches.
    details.filterEntries(entry ?: "", listRules, rules) { r: Rule, p: String ->
      if (r.pattern.contains(p, true) ||
        r.userObject.toString().contains(p, true) ||
        (r as? FormattedRule)?.formatter?.toLowerCase()?.contains(p) == true
      ) {
        true
      } else {
        false
      }
    }
  }

}
