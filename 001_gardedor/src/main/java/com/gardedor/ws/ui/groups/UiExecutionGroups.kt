/*
 * Shows a table of execution groups for one method of one class, with per-group call and error
 * counts, duration statistics and time width, plus a per-row actions menu. The constructor
 * supplies the rows and the method and class symbols. initialize sets the two header labels, binds
 * each column to a group property by name, and gives the duration, time-width and actions columns
 * custom cells. It adds the rows only after every column is set up.
 */
package com.gardedor.ws.ui.groups

import com.gardedor.ws.model.Application
import com.gardedor.ws.model.Symbol
import com.gardedor.ws.server.ExecutionGroup
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.common.EmptyPane
import com.gardedor.ws.ui.common.makeGenericTableCell
import com.gardedor.ws.ui.common.makeIcon
import com.gardedor.ws.ui.components.PopupMenu
import javafx.fxml.FXML
import javafx.geometry.Pos
import javafx.scene.Cursor
import javafx.scene.Parent
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Label
import javafx.scene.control.TableColumn
import javafx.scene.control.TableView
import javafx.scene.control.cell.PropertyValueFactory
import javafx.scene.layout.StackPane
import javafx.util.Callback

/**
 * The list is copied into the table's items once, at the end of initialize, so later changes to it
 * are not shown.
 */
class UiExecutionGroups(private val list:List<ExecutionGroup>,
                        val application: Application,
                        val method:Symbol,
                        val clazz:Symbol,
                        val groupKey: String):View("ExecutionGroups"){
    override val root:Parent by fxml()

    @FXML
    private lateinit var uiGroups:TableView<ExecutionGroup>
    @FXML
    private lateinit var avgDurationCol:TableColumn<ExecutionGroup,Int>
    @FXML
    private lateinit var stdDevDurationCol:TableColumn<ExecutionGroup,Int>
    @FXML
    private lateinit var medDurationCol:TableColumn<ExecutionGroup,Int>
    @FXML
    private lateinit var minDurationCol:TableColumn<ExecutionGroup,Int>
    @FXML
    private lateinit var maxDurationCol:TableColumn<ExecutionGroup,Int>
    @FXML
    private lateinit var groupCol:TableColumn<ExecutionGroup,String>
    @FXML
    private lateinit var trangeCol:TableColumn<ExecutionGroup,Long>
    @FXML
    private lateinit var totalCallsCol:TableColumn<ExecutionGroup,Int>
    @FXML
    private lateinit var totalErrorsCol:TableColumn<ExecutionGroup,Int>
    @FXML
    private lateinit var actionsCol:TableColumn<ExecutionGroup,String>

    @FXML
    private lateinit var uiMethodName:Label
    @FXML
    private lateinit var uiClassName:Label

    override fun initialize() {
        uiMethodName.text = method.humanReadable()
        uiClassName.text = clazz.name
        // The placeholder appears whenever the items list is empty, including when the list passed
        // in is empty.
        uiGroups.placeholder = EmptyPane("NO DATA FOUND").root
        // PropertyValueFactory finds a property or getter by this string at runtime. A misspelled
        // name gives blank cells, not a compile error.
        groupCol.cellValueFactory = PropertyValueFactory("name")

        totalCallsCol.cellValueFactory = PropertyValueFactory("globalTotalCalls")
        totalErrorsCol.cellValueFactory = PropertyValueFactory("globalTotalExceptions")
        avgDurationCol.cellValueFactory = PropertyValueFactory("globalAvgDuration")
        medDurationCol.cellValueFactory = PropertyValueFactory("globalMedDuration")
        stdDevDurationCol.cellValueFactory = PropertyValueFactory("globalStdDevDuration")
        minDurationCol.cellValueFactory = PropertyValueFactory("globalMinDuration")
        maxDurationCol.cellValueFactory = PropertyValueFactory("globalMaxDuration")
        trangeCol.cellValueFactory = PropertyValueFactory("globalTimeWidth")

        // These columns keep the raw values from the factories above. Only how each cell renders
        // comes from makeGenericTableCell and the named closure.
        stdDevDurationCol.cellFactory = Callback { makeGenericTableCell(UiExecutionGroupsInitializeClosure1x1) }
        maxDurationCol.cellFactory = Callback { makeGenericTableCell(UiExecutionGroupsInitializeClosure2x1) }
        minDurationCol.cellFactory = Callback { makeGenericTableCell(UiExecutionGroupsInitializeClosure3x1) }
        medDurationCol.cellFactory = Callback { makeGenericTableCell(UiExecutionGroupsInitializeClosure4x1) }
        avgDurationCol.cellFactory = Callback { makeGenericTableCell(UiExecutionGroupsInitializeClosure5x1) }
        trangeCol.cellFactory = Callback { makeGenericTableCell(UiExecutionGroupsInitializeClosure6x1) }

        // The name value is bound here, but the cell below builds its content from the whole row
        // item rather than from this value.
        actionsCol.cellValueFactory = PropertyValueFactory("name")
        actionsCol.cellFactory = Callback {
            makeGenericTableCell<_, String> {
                // The click handler below captures xg, so the menu action receives this row's
                // group.
                val xg = (tableRow.item as ExecutionGroup)
                alignment = Pos.TOP_CENTER
                contentDisplay = ContentDisplay.GRAPHIC_ONLY
                graphic = StackPane().apply pane@{
                    cursor=Cursor.HAND
                    children.add(makeIcon("/img/navigation-menu-vertical@32x2.png",24))
                    // Each click builds a new PopupMenu and shows it to the left of the icon.
                    // this@pane refers to the StackPane, not the menu.
                    setOnMouseClicked {
                        PopupMenu().apply {
                            addMenuItem("Make a Graph","streamline-icon-graph-stats@32x32.png",
                                    action = UiExecutionGroupsInitializeClosure7x1x1x1x1x1(this@UiExecutionGroups,xg))
                            show(this@pane, PopupMenu.HPosition.LEFT)
                        }
                    }
                }
            }
        }
        uiGroups.items.addAll(list)
    }
}
