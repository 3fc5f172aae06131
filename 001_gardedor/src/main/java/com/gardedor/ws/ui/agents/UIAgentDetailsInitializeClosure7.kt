/*
 * When invoked, schedules a follow-up object built from these details on the JavaFX thread.
 */
package com.gardedor.ws.ui.agents

import javafx.application.Platform

internal class UIAgentDetailsInitializeClosure7(val details:UIAgentDetails):()->Unit
{
    override fun invoke() {
        Platform.runLater(UIAgentDetailsInitializeClosure7x1(details))
    }
}
