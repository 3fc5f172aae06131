/*
 * Completion step for the monitoring switch: removes the busy overlay, re-enables the toggle and
 * enables the monitoring box only while it is selected.
 */
package com.gardedor.ws.ui.preferences

internal class UIPreferencesSwitchOnlineClosure1x1(private val handler: SwitchOnlineTask) : Runnable {

    override fun run() {
        handler.busy.endBusy(handler.preferences.monitoringPane, handler.preferences.monitoringVBox)
        handler.checkBox.isDisable = false
        handler.preferences.monitoringVBox.isDisable = !handler.checkBox.isSelected
    }
}
