/*
 * Refreshes the call details pane on the JavaFX application thread whenever the selected tree row
 * changes.
 */
package com.gardedor.ws.ui.calls.stage

import com.gardedor.ws.managerService
import com.gardedor.ws.fdbc.manager.UserPermission
import com.gardedor.ws.model.CallWrapper
import com.gardedor.ws.ui.calls.UICallDetails
import javafx.application.Platform
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.scene.control.TreeItem

class UIRootCallInitializeClosure11(
    private val call: UIRootCall,
    private val uiCallDetails: UICallDetails
) : ChangeListener<TreeItem<CallWrapper>> {
    override fun changed(
        observable: ObservableValue<out TreeItem<CallWrapper>>?,
        oldValue: TreeItem<CallWrapper>?,
        newValue: TreeItem<CallWrapper>?
    ) {
        Platform.runLater {
            // Clears first, so the pane stays empty when a row is deselected or the user lacks
            // VIEW_PARAMETERS permission.
            uiCallDetails.clearData()
            newValue?.apply {
                if (managerService.hasPermission(UserPermission.VIEW_PARAMETERS)) {
                    uiCallDetails.setData(value.c)
                    // After the call's data is loaded, the trimmed search text picks the matching
                    // entry in the details.
                    uiCallDetails.selectEntry(call.searchEntry.text.trim())
                }
            }
        }
    }
}
