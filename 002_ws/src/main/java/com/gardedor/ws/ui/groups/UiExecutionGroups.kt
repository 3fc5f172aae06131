/*
 * Shows the execution groups of one method of one class as a table, with the method and class
 * names above it. The constructor takes the rows and the context. The FXML-injected fields are
 * lateinit, so initialize can only run once the root from fxml() has been loaded. It binds each
 * column to an ExecutionGroup property by name and installs cell factories that render durations
 * as elapsed time. The rows are added last.
 */
package com.gardedor.ws.ui.groups

import com.gardedor.ws.extensions.toElapsedTime
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.Symbol
import com.gardedor.ws.server.ExecutionGroup
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.common.EmptyPane
import com.gardedor.ws.ui.common.makeGenericTableCell

import java.text.NumberFormat

import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.control.TableColumn
import javafx.scene.control.TableView
import javafx.scene.control.Tooltip
import javafx.scene.control.cell.PropertyValueFactory
import javafx.util.Callback

class UiExecutionGroups(
        private val list: List<ExecutionGroup>,
        internal val application: Application,
        internal val method: Symbol,
        internal val clazz: Symbol,
        internal val groupKey: String) : View("ExecutionGroups") {

    @FXML
    private lateinit var uiGroups : TableView<ExecutionGroup>

    @FXML
    private lateinit var avgDurationCol : TableColumn<ExecutionGroup, Int>

    @FXML
    private lateinit var stdDevDurationCol : TableColumn<ExecutionGroup, Int>

    @FXML
    private lateinit var medDurationCol : TableColumn<ExecutionGroup, Int>

    @FXML
    private lateinit var minDurationCol : TableColumn<ExecutionGroup, Int>

    @FXML
    private lateinit var maxDurationCol : TableColumn<ExecutionGroup, Int>

    @FXML
    private lateinit var groupCol : TableColumn<ExecutionGroup, String>

    @FXML
    private lateinit var trangeCol : TableColumn<ExecutionGroup, Long>

    @FXML
    private lateinit var totalCallsCol : TableColumn<ExecutionGroup, Int>

    @FXML
    private lateinit var totalErrorsCol : TableColumn<ExecutionGroup, Int>

    @FXML
    private lateinit var actionsCol : TableColumn<ExecutionGroup, String>

    @FXML
    private lateinit var uiMethodName : Label

    @FXML
    private lateinit var uiClassName : Label

    override val root: Parent by fxml()

    override fun initialize() {
        // Both labels come from constructor values, so they are fixed for the life of this view.
        uiMethodName.text = method.humanReadable()
        uiClassName.text = clazz.name

        uiGroups.placeholder = EmptyPane("NO DATA FOUND").root

        // PropertyValueFactory finds the property by reflection, so a mistyped name is not caught
        // at compile time and leaves that column's cells empty.
        groupCol.cellValueFactory = PropertyValueFactory("name")

        totalCallsCol.cellValueFactory = PropertyValueFactory("globalTotalCalls")
        totalErrorsCol.cellValueFactory = PropertyValueFactory("globalTotalExceptions")

        avgDurationCol.cellValueFactory = PropertyValueFactory("globalAvgDuration")
        medDurationCol.cellValueFactory = PropertyValueFactory("globalMedDuration")
        stdDevDurationCol.cellValueFactory = PropertyValueFactory("globalStdDevDuration")
        minDurationCol.cellValueFactory = PropertyValueFactory("globalMinDuration")
        maxDurationCol.cellValueFactory = PropertyValueFactory("globalMaxDuration")
        trangeCol.cellValueFactory = PropertyValueFactory("globalTimeWidth")

        // Each value is cast to Number and truncated with toInt before formatting, so a value such
        // as 1234.9 is shown as 1234.
        stdDevDurationCol.cellFactory = Callback { makeGenericTableCell { text = (item as Number).toInt().toElapsedTime() } }
        maxDurationCol.cellFactory = Callback { makeGenericTableCell { text = (item as Number).toInt().toElapsedTime() } }
        minDurationCol.cellFactory = Callback { makeGenericTableCell { text = (item as Number).toInt().toElapsedTime() } }
        medDurationCol.cellFactory = Callback { makeGenericTableCell {
            text = (item as Number).toInt().toElapsedTime()
            // Cells are reused across rows, so an existing tooltip is kept and only its text is
            // replaced.
            tooltip = tooltip ?: Tooltip()
            // The tooltip shows the untruncated raw value grouped by the default locale, for
            // example 1234567 as "1,234,567 ms" in an English locale.
            tooltip.text = NumberFormat.getIntegerInstance().format(item) + " ms"
        } }
        avgDurationCol.cellFactory = Callback { makeGenericTableCell {
            text = (item as Number).toInt().toElapsedTime()
            tooltip = tooltip ?: Tooltip()
            tooltip.text = NumberFormat.getIntegerInstance().format(item) + " ms"
        } }
        trangeCol.cellFactory = Callback { makeGenericTableCell {
            // The row item can be null for empty rows, so the tooltip is only set when a group is
            // present.
            val group = tableRow.item

            // The width is converted to Long rather than Int, so large time spans are not cut to
            // the Int range.
            text = (item as Number).toLong().toElapsedTime()
            if(group != null) {
                tooltip = tooltip ?: Tooltip()
                tooltip.text = group.stats.timeRange.toString()
            }
        } }

        // The actions column also reads the group name as its cell value.
        actionsCol.cellValueFactory = PropertyValueFactory("name")
        // The cell builder receives this view and with it the internal application, method, clazz
        // and groupKey fields.
        actionsCol.cellFactory = Callback { makeGenericTableCell(UiExecutionGroupsInitializeClosure7x1(this)) }

        // Rows are added only after every factory is set, so each cell is built with its final
        // factory.
        uiGroups.items.addAll(list)
    }
}
