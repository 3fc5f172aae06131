/*
 * On a key event over the table, passes copyEvent the event and a lambda giving the selected
 * call's agent name, thread, class and readable method, one per line. With nothing selected,
 * nothing is passed.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.misc.copyEvent
import com.gardedor.ws.model.RootCallWrapper
import javafx.event.EventHandler
import javafx.scene.control.TableView
import javafx.scene.input.KeyEvent

internal class UIRootCallsInitializeClosure5x2(private val view: TableView<RootCallWrapper>) : EventHandler<KeyEvent> {
    override fun handle(it: KeyEvent) {
        view.selectionModel.selectedItem?.let { rc ->
            copyEvent(it) { "${rc.agentName}\n${rc.thread}\n${rc.className}\n${rc.methodHumanReadable}" }
        }
    }
}
