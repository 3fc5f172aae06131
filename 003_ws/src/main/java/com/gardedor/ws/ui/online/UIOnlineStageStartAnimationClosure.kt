/*
 * Finishes stage setup and then starts a daemon animator thread named after the galaxy identifier.
 * Setup resizes the data layer with tz, binds the minimum width to the left pane's height and
 * builds the context menu.
 */
package com.gardedor.ws.ui.online

import kotlin.concurrent.thread

internal class UIOnlineStageStartAnimationClosure(val stage: UIOnlineStage, val tz: Long,
                                                  val timeLatency: Long) : Runnable {
    override fun run() {
        stage.dataLayer.onScreenResized(tz)
        stage.stageMinWidth.bind(stage.leftRoot.heightProperty())
        stage.setupCtxMenu()
        thread(true, true, null, "[FLP] Online Animator [${stage.galaxy.identifier.get()}]",
                block = UIOnlineStageStartAnimationClosure1x1(this))
    }
}
