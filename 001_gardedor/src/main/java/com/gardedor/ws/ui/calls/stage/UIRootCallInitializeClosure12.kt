package com.gardedor.ws.ui.calls.stage

import com.gardedor.ws.ui.preferences.AppConfiguration

class UIRootCallInitializeClosure12(private val call: UIRootCall) : Runnable {
    override fun run() {
        val config = AppConfiguration.layout?.superInvocationStageLayout

        // restore the saved divider position and keep it in sync with the split pane
        config?.splitPanePosition?.let {
            // The saved position is applied before binding, since the property tracks the divider
            // from then on.
            call.mainSplit.setDividerPositions(it.get())
            it.bind(call.mainSplit.dividers[0].positionProperty())
        }
    }
}
