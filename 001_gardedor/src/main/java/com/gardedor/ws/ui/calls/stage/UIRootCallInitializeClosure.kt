/*
 * Debounces search text: every change resets the pause, and the tree search runs only when the
 * pause finishes without a newer change.
 */
package com.gardedor.ws.ui.calls.stage

import javafx.animation.PauseTransition
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue

class UIRootCallInitializeClosure(
    private val call: UIRootCall,
    private val pause: PauseTransition
) : ChangeListener<String> {
    override fun changed(observable: ObservableValue<out String>?, oldValue: String?, newValue: String?) {
        pause.setOnFinished {
            // Blank or null text keeps the current selection.
            if (newValue == null || newValue.isBlank())
                return@setOnFinished

            // Cleared before searching, so a search with no match leaves nothing selected.
            call.treeTable.selectionModel.clearSelection()
            call.searchTree(newValue, call.rootItem)?.apply {
                call.selectElement(this)
            }

        }
        pause.playFromStart()
    }
}
