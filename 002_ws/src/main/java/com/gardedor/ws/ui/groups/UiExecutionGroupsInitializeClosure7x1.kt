/*
 * Builds the graphic for one execution-group table cell: a hand-cursor menu icon whose click opens
 * a popup with a "Make a Graph" entry. Choosing it opens a window titled with the row's group
 * name. It then asks the service for that method's executions over the group's global time range,
 * filtered to those whose group-key parameter contains the group name. The window goes to the
 * callback with the results so it can be filled later.
 */
package com.gardedor.ws.ui.groups

import com.gardedor.ws.server.ExecutionGroup
import com.gardedor.ws.service
import com.gardedor.ws.types.ParameterCondition
import com.gardedor.ws.types.TextPattern
import com.gardedor.ws.ui.common.WSWindow
import com.gardedor.ws.ui.common.makeIcon
import com.gardedor.ws.ui.components.PopupMenu
import javafx.geometry.Pos
import javafx.scene.Cursor
import javafx.scene.control.ContentDisplay
import javafx.scene.control.TableCell
import javafx.scene.layout.StackPane

internal class UiExecutionGroupsInitializeClosure7x1(private val groups: UiExecutionGroups) : (TableCell<ExecutionGroup, String>) -> Unit {

    override fun invoke(cell: TableCell<ExecutionGroup, String>) {
        // The cell must belong to a row that holds an ExecutionGroup; a null item makes this
        // non-null cast throw.
        val xg = cell.tableRow.item as ExecutionGroup
        cell.alignment = Pos.TOP_CENTER
        cell.contentDisplay = ContentDisplay.GRAPHIC_ONLY
        cell.graphic = StackPane().apply {
            cursor = Cursor.HAND
            children += makeIcon("/img/navigation-menu-vertical@32x2.png", 24)
            setOnMouseClicked {
                PopupMenu().apply {
                    addMenuItem("Make a Graph", "streamline-icon-graph-stats@32x32.png") {
                        // CONTAINS matching means a group named "a" also picks up executions whose
                        // parameter is "ab".
                        val paramsCondition = ParameterCondition(
                            groups.groupKey, TextPattern(TextPattern.Category.CONTAINS, xg.name))
                        val window = WSWindow(xg.name)
                        // The window is shown before the pull starts and is handed to the callback
                        // to fill.
                        window.show()
                        service.pullMethodExecutions(groups.application, xg.globalTimeRange,
                            groups.clazz.id, groups.method.id, paramsCondition, UiExecutionGroupsInitializeClosure7x1x1x1x1x1x1(xg, groups, window))
                    }
                }.show(this, PopupMenu.HPosition.LEFT)
            }
        }
    }
}
