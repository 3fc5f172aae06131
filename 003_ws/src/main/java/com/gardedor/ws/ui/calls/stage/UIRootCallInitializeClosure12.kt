package com.gardedor.ws.ui.calls.stage

import com.gardedor.ws.ui.preferences.AppConfiguration

internal class UIRootCallInitializeClosure12(private val rootCall: UIRootCall) : Runnable
{
    override fun run()
    {
        // Restore the stored divider position and keep it in sync with the split pane
        AppConfiguration.layout?.let { layout ->
            val dp = layout.superInvocationStageLayout.splitPanePosition
            rootCall.mainSplit.setDividerPositions(dp.get())
            // Only the first divider is stored, so the split pane must already have a divider
            // here.
            dp.bind(rootCall.mainSplit.dividers[0].positionProperty())
        }
    }
}
