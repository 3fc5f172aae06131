/*
 * Rule search callback for draft mode that passes the text, the list view and the original rules
 * unchanged to onRuleSearch.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.common.rules.Rule
import javafx.scene.control.ListView

internal class ProfilesViewShowProfileDetailsShowViewUiDraftClosure3(
    private val view: ProfilesView
) : (String?, ListView<Rule>, List<Rule>) -> Unit {
    override fun invoke(text: String?, listView: ListView<Rule>, origList: List<Rule>) {
        view.onRuleSearch(text, listView, origList)
    }
}
