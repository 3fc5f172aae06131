package com.gardedor.ws.ui.agents

import com.gardedor.ws.ui.ThreadDumpView

/**
 * Requests the agent's thread dump shown by the view.
 */
internal class AgentsViewOpenThreadDumpDialogClosure(private val ui: ThreadDumpView) : () -> Unit {
    override fun invoke() {
        ui.setup()
    }
}
