/*
 * Shows a selected Call's parameters, plus its exception stack trace if there is one, in a
 * single-selection list, and offers per-entry actions: group by a regex, graph executions filtered
 * by an exact value, or search similar calls in the browser view. setData first resets everything
 * through clearData, then fills an ordered map whose entries become the list items. It also stores
 * the call that graphExecution and searchSimilar need, so both return silently before setData has
 * run. Selecting an entry passes its value to onParamSelected.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.Session
import com.gardedor.ws.controllersRegistry
import com.gardedor.ws.mainController
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.Call
import com.gardedor.ws.model.User
import com.gardedor.ws.service
import com.gardedor.ws.types.ParameterCondition
import com.gardedor.ws.types.TextPattern
import com.gardedor.ws.ui.ExplorerView
import com.gardedor.ws.ui.Perspective
import com.gardedor.ws.ui.UiMain
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.common.EmptyPane
import com.gardedor.ws.ui.common.copyEvent
import com.gardedor.ws.ui.common.showError
import com.gardedor.ws.ui.components.TimeRangeField
import com.gardedor.ws.ui.metrics.MethodGraphView
import com.gardedor.ws.ui.metrics.forms.NewGraphFormView

import java.time.Instant

import javafx.application.Platform
import javafx.beans.property.SimpleStringProperty
import javafx.beans.property.StringProperty
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.ListView
import javafx.scene.control.SelectionMode
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

class UiInvocationDetails(
        internal val rootView: Perspective,
        private val rootPane: StackPane,
        private val application: Application,
        private val onParamSelected: (String) -> Unit,
        internal val onGroup: ((Regex, String) -> Unit)? = null) : View("calls/CallDetails") {

    override val root: Parent by fxml()

    @FXML private lateinit var paramsBox: VBox
    @FXML private lateinit var uiListBox: VBox
    @FXML private lateinit var list: ListView<MutableMap.MutableEntry<String, StringProperty>>

    /**
     * Shown in place of the list when there is nothing to display; setData rewrites its
     * description text for each call.
     */
    private val empty = EmptyPane("NO PARAMETERS","Selected method has no parameters.")
    private var invocation: Call? = null
    /**
     * Insertion order puts the EXCEPTION entry first, followed by the parameters in the call map's
     * iteration order.
     */
    private val parameters = LinkedHashMap<String, StringProperty>()
    private var originalParams: Map<String, String>? = null

    override fun initialize() {
        // Until setData runs, the empty pane is shown.
        paramsVisible(false)

        list.selectionModel.selectionMode = SelectionMode.SINGLE
        list.setCellFactory { UiInvocationDetailsInitializeClosure1x1(this) }
        list.setOnKeyReleased { e ->
            val rc = list.selectionModel.selectedItem ?: return@setOnKeyReleased
            // Hands the key event and the selected entry's value to copyEvent.
            copyEvent(e, rc.value.get())
        }
        list.selectionModel.selectedItemProperty().addListener { _, _, newValue ->
            if (newValue != null) {
                onParamSelected(newValue.value.get())
            }
        }
    }

    /**
     * Clearing first means paramsBox only ever holds the list box or the empty pane, never both.
     */
    private fun paramsVisible(hasParams: Boolean = false) {
        paramsBox.children.clear()
        if (hasParams) {
            paramsBox.children.add(uiListBox)
        } else {
            paramsBox.children.add(empty.root)
        }
    }

    internal fun groupBy(selected: Map.Entry<String, StringProperty>) {
        val key = selected.key
        val value = selected.value.get()
        // The regex chosen in the form is forwarded together with the original key; nothing
        // happens when onGroup is null.
        val form = UiGroupByForm(rootPane, key, value) { rx -> onGroup?.invoke(rx, selected.key) }
        form.show()
    }

    internal fun graphExecution(selected: Map.Entry<String, StringProperty>) {
        val call = invocation ?: return
        // A null value aborts silently, while a blank key or value shows an error instead.
        val paramaterValue = selected.value.get() ?: return
        if (selected.key.isBlank()) {
            showError(rootPane,"Executions Graph", "Parameter key is missing.")
            return
        }
        if (paramaterValue.isBlank()) {
            showError(rootPane,"Executions Graph", "Parameter value is missing.")
            return
        }

        // Executions are filtered to those whose parameter equals this exact value.
        val params = ParameterCondition(selected.key, TextPattern(TextPattern.Category.EXACT, paramaterValue))
        val newGraphUi = NewGraphFormView(rootPane) { application, timeRange, _ ->
            service.pullMethodExecutions(application, timeRange, call.cid, call.mid, params) { _, result ->
                Platform.runLater {
                    val ui = MethodGraphView(timeRange, call.methodHumanReadable, call.className, result)
                    rootView.pushView(ui, "Executions Graph")
                }
            }
        }

        // The form starts with a MIN_15 range based at the call's timestamp.
        val instat = Instant.ofEpochMilli(call.timestamp)
        val bt = TimeRangeField.BaseTime(instat, TimeRangeField.Range.MIN_15)
        newGraphUi.show(application, params, bt)
    }

    internal fun searchSimilar(selected: Map.Entry<String, StringProperty>) {
        val c = invocation ?: return
        // The browser view is switched to before its controller is fetched from the registry and
        // its form filled.
        mainController.changeView(UiMain.VIEW.Browser)

        val exp = controllersRegistry.get(UiMain.VIEW.Browser.baseName) as ExplorerView
        exp.fillForm(application, selected.key, selected.value.get(), c.timestamp)
    }

    fun clearData() {
        list.items.clear()
        parameters.clear()
        originalParams = null
        // Permission is re-checked on every reset, and the list is disabled when the session lacks
        // ViewParameters.
        list.isDisable = !Session.hasPermission(User.Permission.ViewParameters)
        paramsVisible(false)
    }

    fun setData(c: Call) {
        clearData()

        // With a stack trace present, the list is shown even if the map is empty, because an
        // EXCEPTION entry is added.
        val paramsExist = when (c.exceptionStackTrace == null) {
            true -> c.parametersMap.isNotEmpty()
            false -> true // param list will contain exception stack trace...
        }
        // The DROPPED marker selects the memory-pressure message; any other preview keeps the
        // default text.
        val info = when (c.paramsPreview == c.DROPPED) {
            true -> "Selected method's paramaters have beed dropped due to JVM memory pressure."
            false -> "Selected method has no parameters."
        }
        empty.descriptionText.set(info)
        paramsVisible(paramsExist)

        originalParams = c.parametersMap.toMutableMap()
        invocation = c

        c.exceptionStackTrace?.let {
            parameters["EXCEPTION"] = SimpleStringProperty(c.exceptionStackTrace)
        }
        // Blank keys are skipped, and a parameter literally named EXCEPTION would replace the
        // stack trace entry.
        c.parametersMap
                .filterNot { m -> m.key.isBlank() }
                .forEach { e -> parameters[e.key] = SimpleStringProperty(e.value) }
        parameters.entries.forEach { list.items.add(it) }
    }

    fun selectEntry(entry: String) {
        // Matching is a case-insensitive substring test on key or value, and the first hit wins;
        // for example "id" matches key "userId". With no match, the selection is left unchanged.
        val found = list.items.firstOrNull { it.key.contains(entry, true) || it.value.get().contains(entry, true) } ?: return
        Platform.runLater {
            // Clearing before selecting makes the selection listener fire, so onParamSelected runs
            // even when the found entry was already selected.
            list.selectionModel.clearSelection()
            list.scrollTo(found)
            list.selectionModel.select(found)
        }
    }
}
