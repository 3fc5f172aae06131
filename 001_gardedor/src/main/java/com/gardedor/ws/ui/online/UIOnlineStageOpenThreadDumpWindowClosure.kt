/*
 * Opens a non-modal window with a thread dump of one agent, stamped with the time the request ran.
 */
package com.gardedor.ws.ui.online

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import javafx.scene.Scene
import javafx.stage.Modality
import javafx.stage.Stage
import com.gardedor.ws.css
import com.gardedor.ws.model.WSAgent
import com.gardedor.ws.ui.UIThreadDump

internal class UIOnlineStageOpenThreadDumpWindowClosure(val agent: WSAgent) : Runnable {
    override fun run() {
        // Local time in the system zone. It is passed to the dump, and its time part goes into the
        // title.
        val triggerTime = LocalDateTime.from(Instant.now().atZone(ZoneId.systemDefault()))
        val threadDump = UIThreadDump(agent, triggerTime)
        // setup is called before the Scene takes threadDump.root.
        threadDump.setup()

        Stage().apply {
            // With NONE, other windows stay usable while the dump is open.
            initModality(Modality.NONE)
            minHeight = 200.0
            minWidth = 300.0
            title = "Thread Dump [${agent.name}] ${triggerTime.toLocalTime()}"

            scene = Scene(threadDump.root).apply {
                stylesheets.add(css("/css/material.css"))
            }
        }.show()
    }
}
