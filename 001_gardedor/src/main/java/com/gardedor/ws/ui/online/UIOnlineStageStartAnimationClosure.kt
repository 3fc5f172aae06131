/*
 * Starts the stage's display. It sizes the data layer, binds the minimum width to the left root's
 * height and installs the context menu. It then starts a daemon thread that polls every 600 ms
 * while animateRunnable is true.
 */
package com.gardedor.ws.ui.online

import kotlin.concurrent.thread

internal class UIOnlineStageStartAnimationClosure(private val stage: UIOnlineStage, val tz: Long, val timeLatency: Long) : Runnable {
    override fun run() {
        stage.dataLayer.onScreenResized(tz)
        stage.stageMinWidth.bind(stage.leftRoot.heightProperty())
        stage.setupCtxMenu()

        // Daemon loop: reacts to size changes and refreshes data once the latency has elapsed.
        thread(true, true,
                name = "[FLP] Online Animator [${stage.galaxy.identifier.get()}]") {
            while(stage.animateRunnable) {
                // An interrupt only cuts the sleep short. The loop ends only when animateRunnable
                // turns false.
                try { Thread.sleep(600) }
                catch (e: InterruptedException) { }

                val now = System.currentTimeMillis()
                // A change in either dimension since the last recorded size triggers a resize.
                if(stage.leftRootWidth != stage.leftRoot.width || stage.leftRootHeight != stage.leftRoot.height)
                    stage.handleScreenResize()

                // With timeLatency 1000 and the last redraw at 5000, the next refresh fires on the
                // first poll after 6000.
                if(stage.lastRedrawTime + timeLatency < now) {
                    stage.lastRedrawTime = now
                    stage.handleDataRefresh(now)
                }
            }
        }
    }
}
