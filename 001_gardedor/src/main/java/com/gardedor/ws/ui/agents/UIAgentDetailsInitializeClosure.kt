package com.gardedor.ws.ui.agents

import com.gardedor.ws.misc.copyTextToClipboard
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent

/**
 * Copies the selected package of the agents pane to the clipboard on Ctrl+C or Meta+C.
 * @property details Agent details
 * @constructor Creates a new package list key handler.
 */
internal class UIAgentDetailsInitializeClosure<T : Event> (private val details: UIAgentDetails) : EventHandler<KeyEvent> {
    override fun handle(event: KeyEvent) {
        // Without a selected package the key is ignored entirely.
        val pz = details.packagesList.selectionModel.selectedItem ?: return
        // The infix calls group left to right, so this reads (Ctrl or Meta) and C.
        if (event.isControlDown or event.isMetaDown and (event.code == KeyCode.C)) {
            copyTextToClipboard(pz)
        }
    }

}
