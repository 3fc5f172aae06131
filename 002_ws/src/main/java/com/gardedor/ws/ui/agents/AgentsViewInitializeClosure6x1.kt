package com.gardedor.ws.ui.agents

import com.gardedor.api.AgentId.AgentType
import com.gardedor.ws.model.WSAgent
import com.gardedor.ws.ui.common.makeIcon
import com.gardedor.ws.ui.components.PopupMenu
import javafx.geometry.Pos
import javafx.scene.Cursor
import javafx.scene.control.ContentDisplay
import javafx.scene.control.TableCell
import javafx.scene.layout.StackPane

/**
 * Agent actions cell: a menu with the agent queries.
 */
internal class AgentsViewInitializeClosure6x1(private val view: AgentsView) : (TableCell<WSAgent, String>) -> Unit {
    override fun invoke(cell: TableCell<WSAgent, String>) {
        val agent = cell.tableRow.item as WSAgent
        cell.alignment = Pos.CENTER
        cell.contentDisplay = ContentDisplay.GRAPHIC_ONLY
        val pane = StackPane()
        pane.cursor = Cursor.HAND
        pane.children.add(makeIcon("/img/navigation-menu-vertical@32x2.png", 24))
        pane.setOnMouseClicked {
            // The menu is created once and then kept in the pane's user data
            val menu = pane.userData as? PopupMenu ?: actionsMenu(agent).also { pane.userData = it }
            if (!menu.isShowing) menu.show(pane, PopupMenu.HPosition.LEFT)
        }
        cell.graphic = pane
    }

    private fun actionsMenu(agent: WSAgent) = PopupMenu().apply {
        addMenuItem("JVM Properties...") { view.openJVMPropertiesDialog(agent) }
        addMenuItem("Agent Logs...") { view.openAgentLogsDialog(agent) }
        addMenuItem("Application Packages...") { view.openPackagesDialog(agent) }
        addMenuItem("Class Loaders...") { view.openClassLoadersDialog(agent) }
        if (agent.agent.type != AgentType.FREE_AGENT)
            addMenuItem("Threads Dump...") { view.openThreadDumpDialog(agent) }
    }
}
