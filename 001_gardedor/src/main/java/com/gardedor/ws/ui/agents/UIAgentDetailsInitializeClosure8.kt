/*
 * When invoked, this clears the packages list on the JavaFX thread. It then asks managerService
 * for the current agent's packages and shows them sorted.
 */
package com.gardedor.ws.ui.agents

import com.gardedor.ws.managerService
import javafx.application.Platform

internal class UIAgentDetailsInitializeClosure8(private val details:UIAgentDetails):() -> Unit
{
    override fun invoke() {
        Platform.runLater()
        {
            details.packagesList.items.clear()
            managerService.pullAgentPackages(details.currentAgent.id, {
                // The reply is one semicolon-separated string, so "b;a" becomes the list [a, b].
                val ps = it.split(";").sorted()
                // Posting again keeps the list change on the JavaFX thread, whichever thread runs
                // the callback.
                Platform.runLater {
                    details.packagesList.items.addAll(ps)
                }

            })
        }
    }
}
