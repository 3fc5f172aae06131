/*
 * Fills the spectrum and flame graph tabs when the user switches to them, deferring the work to
 * the JavaFX application thread; any other tab is ignored.
 */
package com.gardedor.ws.ui.calls.stage

import javafx.application.Platform
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.scene.control.Tab

class UIRootCallInitializeClosure2(private val call: UIRootCall) : ChangeListener<Tab> {
    override fun changed(observable: ObservableValue<out Tab>?, oldValue: Tab?, newValue: Tab?) {
        when (newValue) {
            call.spectrumTab -> Platform.runLater {
                // Data reloads every time the tab is selected, and the content is swapped only if
                // it is not already the table's root.
                call.tableUI.loadData(call.superInvocationWrapper)
                if (call.spectrumTab.content != call.tableUI.root)
                    call.spectrumTab.content = call.tableUI.root
            }

            call.fgTab -> Platform.runLater {
                // Here the root is attached before loading, the reverse of the spectrum order.
                if (call.fgTab.content != call.flameGraphUI.root)
                    call.fgTab.content = call.flameGraphUI.root
                call.flameGraphUI.loadData(call.superInvocationWrapper)
            }

            else -> {
            }
        }
    }
}
