/*
 * Shows the connected agents in a table that a search field filters and the column headers sort,
 * and opens per-agent dialogs and detail views. The shared `agents` list is the single source:
 * `initialize` wraps it in a `FilteredList` and a `SortedList` that feed the table.
 * `showMainView`, `addToView` and `removeFromView` then change that list, and the table follows.
 * Each `open*Dialog` method builds a read-only body control and hands it to `UiAgentDialog` inside
 * `rootStackPane`, with a callback object that receives the agent and, for some dialogs, the body.
 * `currentAgentView` holds the open details view so that it can be closed or left when its agent
 * goes away.
 */
package com.gardedor.ws.ui.agents

import com.gardedor.ws.Session
import com.gardedor.ws.extensions.copyToClipboard
import com.gardedor.ws.model.SuperProfile
import com.gardedor.ws.model.User
import com.gardedor.ws.model.WSAgent
import com.gardedor.ws.model.connectedAgents
import com.gardedor.ws.ui.Perspective
import com.gardedor.ws.ui.ThreadDumpView
import com.gardedor.ws.ui.agents.AgentDetailsView.ClassLoaderStatus
import com.gardedor.ws.ui.common.EmptyPane
import com.gardedor.ws.ui.common.makeGenericTableCell
import com.gardedor.ws.ui.components.SearchField
import java.time.LocalDateTime
import javafx.application.Platform
import javafx.beans.Observable
import javafx.collections.FXCollections
import javafx.collections.transformation.FilteredList
import javafx.collections.transformation.SortedList
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.ListView
import javafx.scene.control.TableCell
import javafx.scene.control.TableColumn
import javafx.scene.control.TableView
import javafx.scene.control.TextArea
import javafx.scene.control.cell.PropertyValueFactory
import javafx.scene.input.KeyCode
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.util.Callback

class AgentsView : Perspective("Agent List", "agents/Agents") {

    @FXML
    private lateinit var rootStackPane: StackPane
    @FXML
    private lateinit var agentsTable: TableView<WSAgent>
    @FXML
    private lateinit var labelCol: TableColumn<WSAgent, String>
    @FXML
    private lateinit var appCol: TableColumn<WSAgent, String>
    @FXML
    private lateinit var uptimeCol: TableColumn<WSAgent, String>
    @FXML
    private lateinit var errorCol: TableColumn<WSAgent, Long>
    @FXML
    private lateinit var instMetCol: TableColumn<WSAgent, Long>
    @FXML
    private lateinit var dtrCol: TableColumn<WSAgent, Long>
    @FXML
    private lateinit var profileCol: TableColumn<WSAgent, SuperProfile>
    @FXML
    private lateinit var satCol: TableColumn<WSAgent, Double>
    @FXML
    private lateinit var actionsCol: TableColumn<WSAgent, String>
    @FXML
    private lateinit var uiSearchBox: HBox
    @FXML
    override lateinit var uiBreadcrumbs: HBox
    @FXML
    private lateinit var uiViewBox: VBox
    @FXML
    private lateinit var uiMainBox: VBox

    /**
     * Null until `displayAgentDetails` first runs; after that it holds the last details view
     * opened, and it is not reset when that view is left.
     */
    private var currentAgentView: AgentDetailsView? = null

    // The extractor makes the list report updates whenever one of these agent properties changes
    private val agents = FXCollections.observableArrayList<WSAgent> { a ->
        arrayOf<Observable>(
                a.currentProfileProperty(),
                a.hasDatabaseAssigned,
                a.uptimeProperty(),
                a.callsSaturationProperty(),
                a.loggerLevelErrorProperty(),
                a.instrumentedMethodsCountProperty(),
                a.currentDataThroughputProperty()
        )
    }

    override val root: Parent by fxml()

    override fun initialize() {
        // The actions column is only shown to sessions holding the `QueryAgents` permission,
        // though its cells are still set up below.
        actionsCol.isVisible = Session.hasPermission(User.Permission.QueryAgents)

        // `PropertyValueFactory` finds each value by property name at runtime, so every string
        // must match a property or getter on `WSAgent`; a mismatch leaves that column's cells
        // empty rather than failing.
        dtrCol.cellValueFactory = PropertyValueFactory("currentDataThroughput")
        instMetCol.cellValueFactory = PropertyValueFactory("instrumentedMethodsCount")
        errorCol.cellValueFactory = PropertyValueFactory("loggerLevelError")
        satCol.cellValueFactory = PropertyValueFactory("callsSaturation")
        labelCol.cellValueFactory = PropertyValueFactory("name")
        profileCol.cellValueFactory = PropertyValueFactory("currentProfile")
        appCol.cellValueFactory = PropertyValueFactory("applicationName")
        uptimeCol.cellValueFactory = PropertyValueFactory("uptime")

        // The label and actions cell objects receive this view, while the profile, saturation,
        // throughput and method-count cells are built from objects that take no argument.
        labelCol.cellFactory = Callback { makeGenericTableCell(AgentsViewInitializeClosure1x1(this)) }
        profileCol.cellFactory = Callback { makeGenericTableCell(AgentsViewInitializeClosure2x1) }
        satCol.cellFactory = Callback { makeGenericTableCell(AgentsViewInitializeClosure3x1) }
        dtrCol.cellFactory = Callback { makeGenericTableCell(AgentsViewInitializeClosure4x1) }
        instMetCol.cellFactory = Callback { makeGenericTableCell(AgentsViewInitializeClosure5x1) }

        actionsCol.cellValueFactory = PropertyValueFactory("name")
        actionsCol.cellFactory = Callback { makeGenericTableCell(AgentsViewInitializeClosure6x1(this)) }
        agentsTable.placeholder = EmptyPane("NO CONNECTED AGENTS").root

        // The predicate starts by accepting every agent; the search bar's callback object is given
        // `filteredData`.
        val filteredData = FilteredList(agents) { p -> true }
        val sortedData = SortedList(filteredData)
        // The table sorts through this binding: header clicks change the table's comparator, and
        // the `SortedList` reorders to match because it cannot be resorted by the table in any
        // other way.
        sortedData.comparatorProperty().bind(agentsTable.comparatorProperty())

        val searchBar = SearchField("Type to Filter Agents", AgentsViewInitializeSearchBarClosure(filteredData))
        uiSearchBox.children.add(searchBar.root)

        // Rows start sorted by application name until the user clicks another header.
        agentsTable.sortOrder.add(appCol)
        agentsTable.items = sortedData
    }

    /**
     * Whatever was in the content box is replaced, and the new view grows to fill the vertical
     * space.
     */
    override fun setView(view: Parent) {
        uiViewBox.children.clear()

        VBox.setVgrow(view, Priority.ALWAYS)
        uiViewBox.children.add(view)
    }

    override fun showMainView() {
        // The list is cleared before it is refilled from `connectedAgents()`, so calling this
        // again never duplicates rows; `uiMainBox` then replaces any details view that was
        // showing.
        Platform.runLater {
            agents.clear()
            agents.addAll(connectedAgents())

            uiViewBox.children.clear()
            uiViewBox.children.add(uiMainBox)
        }
    }

    fun addToView(a: WSAgent) {
        // No duplicate check is made, so adding an agent already in the list shows it twice.
        agents.add(a)
    }

    fun removeFromView(a: WSAgent) {
        // `remove` drops only the first element equal to `a`.
        agents.remove(a)
        currentAgentView?.let {
            // Agents are matched on their `agent` field; if the open details view belongs to the
            // removed agent, the perspective goes back to its root view.
            if (it.currentAgent.agent == a.agent)
                Platform.runLater { showRootView() }
        }
    }

    internal fun openJVMPropertiesDialog(agent: WSAgent) {
        val body = TextArea().apply {
            styleClass.add("entry-form")
            isWrapText = true
            isEditable = false

            // The text is bound to `systemProperties`, so it updates while the dialog is open; the
            // body cannot be edited.
            textProperty().bind(agent.systemProperties)
        }

        val dialog = UiAgentDialog(
                rootStackPane,
                "JVM Properties",
                agent.fullName,
                body,
                onAgentCallback = AgentsViewOpenJVMPropertiesDialogClosure(agent)
        )
        dialog.show()
    }

    internal fun openAgentLogsDialog(agent: WSAgent) {
        // This body has no binding; the callback object is given the body together with the agent.
        val body = TextArea().apply {
            styleClass.add("entry-form")
            isWrapText = true
            isEditable = false
        }

        val dialog = UiAgentDialog(
                rootStackPane,
                "Agent Logs",
                agent.fullName,
                body,
                onAgentCallback = AgentsViewOpenAgentLogsDialogClosure(body, agent)
        )
        dialog.show()
    }

    internal fun openPackagesDialog(agent: WSAgent) {
        val body = ListView<String>().apply {
            stylesheets.add("/css/material_list.css")
            styleClass.add("list-code")
            isEditable = false

            setOnKeyReleased { e ->
                val selectedPackage = selectionModel.selectedItem ?: return@setOnKeyReleased

                // Ctrl+C or Cmd+C copies the selected package name; the `or`/`and` forms evaluate
                // both sides and give the same result as the short-circuit operators.
                if ((e.isControlDown or e.isMetaDown) and (e.code == KeyCode.C))
                    selectedPackage.copyToClipboard()
            }
        }

        val dialog = UiAgentDialog(
                rootStackPane,
                "Application Packages",
                agent.fullName,
                body,
                onAgentCallback = AgentsViewOpenPackagesDialogClosure(agent, body)
        )
        dialog.show()
    }

    internal fun openThreadDumpDialog(agent: WSAgent) {
        // The time the dialog opens is captured once and passed to the thread dump view with the
        // agent.
        val time = LocalDateTime.now()
        val ui = ThreadDumpView(agent, time)

        val dialog = UiAgentDialog(
                rootStackPane,
                "Threads Dump",
                agent.fullName,
                ui.root,
                onAgentCallback = AgentsViewOpenThreadDumpDialogClosure(ui)
        )
        dialog.show()
    }

    internal fun openClassLoadersDialog(agent: WSAgent) {
        // The status column is limited to 100–140 px; with the constrained resize policy below,
        // the class loader column takes the rest of the width.
        val statusCol = TableColumn<ClassLoaderStatus, String>().apply {
            maxWidth = 140.0
            minWidth = 100.0
            text = "STATUS"
            cellValueFactory = PropertyValueFactory("status")
            cellFactory = Callback {
                object : TableCell<ClassLoaderStatus, String>() {
                    override fun updateItem(item: String?, empty: Boolean) {
                        super.updateItem(item, empty)

                        // Cells are reused as rows scroll, so empty cells clear their text; an
                        // `INSTRUM` status is drawn in the accent colour and every other status in
                        // the default text colour.
                        if (!isEmpty) {
                            text = item
                            style = if (item == "INSTRUM")
                                "-fx-text-fill: #00bfa5"
                            else
                                "-fx-text-fill: -fx-text-inner-color"
                        } else {
                            text = null
                        }
                    }
                }
            }
        }

        val clCol = TableColumn<ClassLoaderStatus, String>().apply {
            text = "CLASS LOADER"
            cellValueFactory = PropertyValueFactory("name")
        }

        val body = TableView<ClassLoaderStatus>().apply {
            columnResizePolicy = TableView.CONSTRAINED_RESIZE_POLICY
            columns.addAll(statusCol, clCol)
            isEditable = false
        }

        val dialog = UiAgentDialog(
                rootStackPane,
                "Class Loaders",
                agent.fullName,
                body,
                onAgentCallback = AgentsViewOpenClassLoadersDialogClosure(agent, body)
        )
        dialog.show()
    }

    /**
     * Runs on the FX thread. The previous details view is told it has closed before the new one is
     * created, and `setup()` runs before the view is pushed with the agent's full name as its
     * title.
     */
    internal fun displayAgentDetails(a: WSAgent) = Platform.runLater {
        currentAgentView?.onViewClosed()
        val agentDetails = AgentDetailsView(this, a).also { it.setup() }

        pushView(agentDetails, a.fullName)
        currentAgentView = agentDetails
    }
}
