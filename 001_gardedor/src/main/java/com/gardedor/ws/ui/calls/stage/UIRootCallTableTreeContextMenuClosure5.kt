/*
 * Menu action that flips the ignoreLeavesInGap flag on the owning UIRootCall, inverting its
 * current value on each activation.
 */
package com.gardedor.ws.ui.calls.stage

import javafx.event.ActionEvent
import javafx.event.EventHandler

internal class UIRootCallTableTreeContextMenuClosure5(private val rootCall: UIRootCall) : EventHandler<ActionEvent> {
    override fun handle(it: ActionEvent?) {
        rootCall.ignoreLeavesInGap.set(!rootCall.ignoreLeavesInGap.get())
    }
}
