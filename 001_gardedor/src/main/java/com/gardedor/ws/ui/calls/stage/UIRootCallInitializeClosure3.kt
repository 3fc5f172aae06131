/*
 * On key events over the call tree, hands copyEvent the selected row's class name and readable
 * method, one per line.
 */
package com.gardedor.ws.ui.calls.stage

import com.gardedor.ws.misc.copyEvent
import com.gardedor.ws.model.CallWrapper
import javafx.event.EventHandler
import javafx.scene.input.KeyEvent

class UIRootCallInitializeClosure3(private val call: UIRootCall) : EventHandler<KeyEvent> {
    override fun handle(event: KeyEvent) {
        // With no selected row, the event is left untouched.
        call.treeTable.selectionModel.selectedItem?.apply {
            event.copyEvent {
                (value as CallWrapper).let {
                    "${it.className}\n${it.methodHumanReadable}"
                }
            }
        }
    }
}
