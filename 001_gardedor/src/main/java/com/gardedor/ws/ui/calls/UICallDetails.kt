/*
 * Shows the details of one recorded call: class, method, start time, duration, CPU time and a list
 * of its parameters, with any exception stack trace as an extra entry. setData fills the labels
 * and the shared parameters map, whose live entries become the list items, so editing an entry's
 * property updates its cell. Selecting an entry shows its value in the text area, where the format
 * field can re-split it. Context actions either group by the selected parameter through the
 * onGroup callback or open the Browser view prefilled with it.
 */
package com.gardedor.ws.ui.calls

import org.objectweb.asm.commons.Method
import com.gardedor.ws.controllersRegistry
import com.gardedor.ws.fdbc.database.Call
import com.gardedor.ws.fdbc.manager.UserPermission
import com.gardedor.ws.mainController
import com.gardedor.ws.managerService
import com.gardedor.ws.misc.copyEvent
import com.gardedor.ws.misc.formatedDateTime
import com.gardedor.ws.misc.humanReadableMethod
import com.gardedor.ws.misc.toElapsedTime
import com.gardedor.ws.model.findAgent
import com.gardedor.ws.primaryStageToFront
import com.gardedor.ws.ui.UIExplorer
import com.gardedor.ws.ui.UiMain
import com.gardedor.ws.ui.ViewController
import com.gardedor.ws.ui.common.EmptyPane

import java.text.NumberFormat
import java.util.LinkedHashMap

import javafx.application.Platform
import javafx.beans.property.SimpleStringProperty
import javafx.beans.property.StringProperty
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.ContextMenu
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.control.MenuItem
import javafx.scene.control.SelectionMode
import javafx.scene.control.SplitPane
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.control.Tooltip
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.util.Callback

class UICallDetails(private val rootPane: StackPane, private val onGroup: ((rx: Regex, parameterName: String) -> Unit)? = null): ViewController("calls/CallDetails") {
	override val root by fxml<Parent>()

	@FXML
	private lateinit var paramsBox: VBox

	@FXML
	private lateinit var splitPane: SplitPane

	@FXML
	private lateinit var list: ListView<MutableMap.MutableEntry<String, StringProperty>>

	@FXML
	private lateinit var format: TextField

	@FXML
	private lateinit var parameterValue: TextArea

	@FXML
	private lateinit var ctxMenu: ContextMenu

	@FXML
	private lateinit var groupMenuItem: MenuItem

	@FXML
	private lateinit var detClass: Label

	@FXML
	private lateinit var detMethod: Label

	@FXML
	private lateinit var detTime: Label

	@FXML
	private lateinit var detDuration: Label

	@FXML
	private lateinit var detCPU: Label

	private val empty = EmptyPane("NO PARAMETERS", "Selected method has no parameters.")

	private var invocation: Call? = null

	/**
	 * Insertion order is kept, so EXCEPTION, added first, heads the list, followed by the
	 * parameters in the call's own order.
	 */
	private val parameters = LinkedHashMap<String, StringProperty>()

	/**
	 * Unchanged values kept so reformat can restore an entry after its text was split.
	 */
	private var originalParams: Map<String, String>? = null

	override fun initialize() {
		format.focusedProperty().addListener { _,_,_ -> reformat() }

		if(onGroup == null)
			// Without a callback, grouping would do nothing, so its menu item is removed.
			ctxMenu.items -= groupMenuItem

		paramsVisible(false)
		list.selectionModel.selectionMode = SelectionMode.SINGLE
		list.cellFactory = Callback {
			object: ListCell<MutableMap.MutableEntry<String, StringProperty>>() {
				override fun updateItem(item: MutableMap.MutableEntry<String, StringProperty>?, empty: Boolean) {
					super.updateItem(item, empty)
					// Reset first so a reused cell that is now empty shows no stale graphic.
					graphic = null
					if (item != null)
						graphic = UIParametersCell(item.key, item.value).root
				}
			}
		}

		// A null selection clears the text area and its prompt.
		list.selectionModel.selectedItemProperty().addListener { _,_,newValue -> parameterValue.text = newValue?.value?.get(); parameterValue.promptText = newValue?.key }
		// The text passed to copyEvent is the key, a newline, then the value.
		list.setOnKeyReleased { list.selectionModel.selectedItem?.let { rc -> copyEvent(it) { "${rc.key}\n${rc.value.get()}" } } }
	}

	private fun paramsVisible(hasParams: Boolean) {
		paramsBox.children.clear()
		if(hasParams)
			paramsBox.children += splitPane
		else
			paramsBox.children += empty.root
	}

	@FXML
	fun groupBy() {
		// The regex chosen in the form is handed to onGroup together with the selected key.
		list.selectionModel.selectedItem?.also { UIGroupByForm(rootPane, it.key, it.value.get()) { rx -> onGroup?.invoke(rx, it.key) }.show() }
	}

	@FXML
	fun searchSimilar() {
		list.selectionModel.selectedItem?.also { selected ->
			invocation?.also { c ->
				mainController.changeView(UiMain.VIEW.Browser)
				(controllersRegistry[UiMain.VIEW.Browser.baseName] as UIExplorer).fillForm(findAgent(c.agentId)?.agentId?.name, selected.key, selected.value.get(), c.timestamp)
				primaryStageToFront()
			}
		}
	}

	fun clearData() {
		list.items.clear()
		parameters.clear()
		originalParams = null
		// Users without VIEW_PARAMETERS get a disabled list.
		list.isDisable = !managerService.hasPermission(UserPermission.VIEW_PARAMETERS)
		paramsVisible(false)
	}

	fun setData(c: Call) {
		clearData()

		// A stack trace alone is enough to show the list instead of the empty pane.
		val paramsExist = c.exceptionStackTrace != null || c.parameters.isNotEmpty()
		empty.descriptionText.set(if(c.paramsPreview == c.DROPPED) "Selected method's paramaters have beed dropped due to JVM memory pressure." else "Selected method has no parameters.")
		paramsVisible(paramsExist)
		detClass.text = c.classSymbol.name ?: "-"
		detClass.tooltip = Tooltip(detClass.text)
		// If either the name or the descriptor is "unknown", ASM's Method is not built and the
		// label just reads "unknown".
		detMethod.text = if(c.methodSymbol.name == "unknown" || c.methodSymbol.description == "unknown") "unknown" else Method(c.methodSymbol.name, c.methodSymbol.description).humanReadableMethod()
		detMethod.tooltip = Tooltip(detMethod.text)
		detTime.text = c.timestamp.formatedDateTime(true)
		detDuration.text = c.duration.toElapsedTime(true)
		// Integer format with the default locale's grouping, so 1234567 shows as "1,234,567" in a
		// US locale.
		detCPU.text = NumberFormat.getIntegerInstance().format(c.cpuTime)

		originalParams = c.parameters
		invocation = c

		c.exceptionStackTrace?.also { parameters["EXCEPTION"] = SimpleStringProperty(it) }

		for(it in c.parameters) {
			parameters[it.key] = SimpleStringProperty(it.value)
		}

		for(it in parameters)
			list.items += it
	}

	fun selectEntry(entry: String) {
		// First entry whose key or value contains the text, ignoring case.
		val e = list.items.firstOrNull{ it.key.contains(entry, true) || it.value.get().contains(entry, true) }
		e?.also {
			// Deferred to a later pulse of the FX thread, then the selection is cleared before
			// scrolling and selecting the match.
			Platform.runLater {
				list.selectionModel.clearSelection()
				list.scrollTo(it)
				list.selectionModel.select(it)
			}
		}
	}

	// Splits the selected value into lines at the separator typed into the format field; an empty field restores the original value.
	private fun reformat() {
		// Runs whenever the format field gains or loses focus; EXCEPTION entries are left as they
		// are.
		list.selectionModel.selectedItem?.also { entry ->
			if(entry.key == "EXCEPTION") return
			if(format.text?.trim()?.isEmpty() ?: false) {
				val oldVal = originalParams?.get(entry.key)
				entry.value.set(oldVal)
				return
			}
			else {
				// The typed text gets a backslash prefix before compiling, so typing "," gives the
				// pattern \, and "a,b,c" becomes three lines.
				entry.value.set("\\${format.text}".toRegex().replace(entry.value.get(), "\n"))
			}
		}
	}
}
