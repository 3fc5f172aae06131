/*
 * Shows the parameters of one selected call as a JavaFX list and offers actions on each entry.
 * setData resets the view through clearData, fills an ordered map with the call's stack trace and
 * its non-blank parameters, then adds that map's entries to the list. Each cell gets closures
 * built from this view and its entry, with the grouping one only when onGroup is set.
 * graphExecution and searchSimilar act on the call stored by setData and do nothing before it.
 * Selecting a row passes its value to onParamSelected.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.Session
import com.gardedor.ws.controllersRegistry
import com.gardedor.ws.mainController
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.Call
import com.gardedor.ws.model.User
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
import com.gardedor.ws.ui.metrics.forms.NewGraphFormView

import java.time.Instant
import java.util.LinkedHashMap

import javafx.application.Platform
import javafx.beans.property.SimpleStringProperty
import javafx.beans.property.StringProperty
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.control.SelectionMode
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

import kotlin.text.Regex

class UiInvocationDetails(
    internal val rootView: Perspective,
    private val rootPane: StackPane,
    private val application: Application,
    private val onParamSelected: (String) -> Unit,
    internal val onGroup: ((Regex, String) -> Unit)? = null) : View("calls/CallDetails")
{
    /**
     * Holds exactly one child at a time, either uiListBox or the empty pane, as chosen by
     * paramsVisible.
     */
    @FXML private lateinit var paramsBox: VBox
    @FXML private lateinit var uiListBox: VBox

    @FXML private lateinit var list: ListView<MutableMap.MutableEntry<String, StringProperty>>
    private val empty: EmptyPane = EmptyPane("NO PARAMETERS", "Selected method has no parameters.")

    private var invocation: Call? = null
    /**
     * Insertion order is kept, so the EXCEPTION entry comes first and parameters follow in the
     * call map's order. The list shows these same entry objects.
     */
    private val parameters = LinkedHashMap<String, StringProperty>()
    private var originalParams: Map<String,String>? = null

    override val root: Parent by fxml()

    /**
     * Starts on the empty pane, so nothing but the placeholder shows before setData runs.
     */
    override fun initialize() {
        paramsVisible(false)
        list.selectionModel.selectionMode = SelectionMode.SINGLE
        list.setCellFactory {
            object: ListCell<MutableMap.MutableEntry<String, StringProperty>>() {
                override fun updateItem(
                    item: MutableMap.MutableEntry<String, StringProperty>?,
                    empty: Boolean
                ) {
                    super.updateItem(item, empty)
                    // Cleared first so a reused cell that turns empty drops the previous item's
                    // graphic.
                    graphic = null

                    if(item != null)
                    {
                        // the group action is offered only when a group handler was supplied
                        graphic = UiParametersCell(item.key, item.value.get(),
                            UiInvocationDetailsInitializeUpdateItemClosure1x1x1x1(this@UiInvocationDetails, item),
                            if(onGroup != null) { UiInvocationDetailsInitializeUpdateItemClosure1x1x1x2(this@UiInvocationDetails, item) } else { null },
                            UiInvocationDetailsInitializeUpdateItemClosure1x1x1x3(this@UiInvocationDetails, item)).root
                    }
                }
            }
        }

        // Without a selected row, key releases are ignored. Otherwise the row's value goes to
        // copyEvent.
        list.setOnKeyReleased { event ->
            val rc = list.selectionModel.selectedItem ?: return@setOnKeyReleased
            copyEvent(event, rc.value.get())
        }

        list.selectionModel.selectedItemProperty().addListener { _, _, newValue ->
            if(newValue != null)
            {
                onParamSelected(newValue.value.get())
            }
        }
    }

    private fun paramsVisible(hasParams: Boolean = false)
    {
        paramsBox.children.clear()
        if(hasParams)
        {
            paramsBox.children.add(uiListBox)
        }
        else
        {
            paramsBox.children.add(empty.root)
        }
    }

    internal fun groupBy(selected: Map.Entry<String, StringProperty>)
    {
        val form = UiGroupByForm(rootPane, selected.key, selected.value.get(), UiInvocationDetailsGroupByClosure(this, selected))
        form.show()
    }

    /**
     * Needs a stored call and a non-null value. A blank key or value shows an error instead of the
     * form.
     */
    internal fun graphExecution(selected: Map.Entry<String, StringProperty>)
    {
        val c = invocation ?: return
        val paramaterValue = selected.value.get() ?: return

        if(selected.key.isBlank())
        {
            showError(rootPane, "Executions Graph", "Parameter key is missing.")
            return
        }
        if(paramaterValue.isBlank())
        {
            showError(rootPane, "Executions Graph", "Parameter value is missing.")
            return
        }

        // The condition matches the selected value exactly. The form's base time is the call's
        // timestamp with a 15-minute range, so a timestamp of 1000 ms becomes an instant one
        // second after the epoch.
        val params = ParameterCondition(selected.key, TextPattern(TextPattern.Category.EXACT, paramaterValue))
        val newGraphUi = NewGraphFormView(rootPane, UiInvocationDetailsGraphExecutionNewGraphUiClosure(c, params,  this@UiInvocationDetails))
        val instant = Instant.ofEpochMilli(c.timestamp)
        val bt = TimeRangeField.BaseTime(instant, TimeRangeField.Range.MIN_15)
        newGraphUi.show(application, params, bt)
    }

    internal fun searchSimilar(selected: Map.Entry<String, StringProperty>)
    {
        val c = invocation ?: return
        // The view is switched before the Browser controller is fetched and filled with the entry
        // and the call's timestamp.
        mainController.changeView(UiMain.VIEW.Browser)
        val exp = controllersRegistry[UiMain.VIEW.Browser.baseName] as ExplorerView
        exp.fillForm(application, selected.key, selected.value.get(), c.timestamp)
    }

    fun clearData()
    {
        list.items.clear()
        parameters.clear()
        originalParams = null
        // The list stays disabled for sessions without the ViewParameters permission.
        list.isDisable = !Session.hasPermission(User.Permission.ViewParameters)
        paramsVisible(false)
    }

    fun setData(c: Call)
    {
        clearData()
        // A stack trace alone is enough to show the list, even when the parameter map is empty.
        val paramsExist = (c.exceptionStackTrace != null || c.parametersMap.isNotEmpty())
        // The description depends on whether the preview equals the call's DROPPED marker.
        empty.descriptionText.set(if(c.paramsPreview == c.DROPPED) { "Selected method's paramaters have beed dropped due to JVM memory pressure." } else { "Selected method has no parameters." })
        paramsVisible(paramsExist)
        originalParams = c.parametersMap.toMutableMap()
        invocation = c
        // a stack trace is listed first, as a pseudo-parameter
        val exceptionStackTrace = c.exceptionStackTrace
        if (exceptionStackTrace != null) {
            parameters["EXCEPTION"] = SimpleStringProperty(exceptionStackTrace)
        }

        // Blank keys are skipped. A parameter named EXCEPTION replaces the stack-trace value but
        // keeps its first position.
        c.parametersMap.entries
            .filterNot { it.key.isBlank() }
            .forEach{ parameters[it.key] = SimpleStringProperty(it.value)}

        parameters.entries.forEach { list.items.add(it) }
    }

    fun selectEntry(entry: String)
    {
        // The first row whose key or value contains the text, ignoring case, is chosen. For
        // example, "id" matches key "userId". If nothing matches, nothing happens.
        val e = list.items.firstOrNull { it.key.contains(entry, true) || it.value.get().contains(entry, true) } ?: return

        Platform.runLater {
            // Clearing first means that reselecting the already selected row still fires the
            // listener, so onParamSelected runs again.
            list.selectionModel.clearSelection()
            list.scrollTo(e)
            list.selectionModel.select(e)
        }
    }
}
