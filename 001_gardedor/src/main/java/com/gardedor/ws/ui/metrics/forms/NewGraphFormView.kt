/*
 * Runs a dialog that collects an application, a time range and an optional parameter condition,
 * then passes them to onMakeGraph when the user accepts. The advanced parameter section is shown
 * or hidden by attaching or detaching paramsEntries in entriesBox. That attachment, not the
 * checkbox, decides whether a condition is built. A separate regex-test panel can be raised over
 * the form; while it is up, testRegexFormVisible blurs and disables the entries and disables both
 * buttons. Callers open the dialog through one of the two show overloads, which reset this state
 * first.
 */
package com.gardedor.ws.ui.metrics.forms

import com.gardedor.ws.model.Application
import com.gardedor.ws.model.availableApplications
import com.gardedor.ws.service
import com.gardedor.ws.types.ParameterCondition
import com.gardedor.ws.types.TextPattern
import com.gardedor.ws.types.TimeRange
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.components.TextEntry
import com.gardedor.ws.ui.components.TimeRangeField
import com.jfoenix.controls.JFXComboBox
import com.jfoenix.controls.JFXDialog
import javafx.application.Platform
import javafx.beans.binding.Bindings
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.fxml.FXML
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.control.RadioButton
import javafx.scene.control.TextArea
import javafx.scene.control.ToggleGroup
import javafx.scene.effect.GaussianBlur
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.Parent

/**
 * rootPane is the pane the dialog is shown over; onMakeGraph receives a null condition whenever
 * the advanced section is detached.
 */
class NewGraphFormView(private val rootPane: StackPane, private val onMakeGraph: (Application, TimeRange, ParameterCondition?) -> Unit) :
    View("kv/NewGraphForm") {

    @FXML
    private lateinit var dialog: JFXDialog

    @FXML
    private lateinit var cancelButton: Button

    @FXML
    private lateinit var acceptButton: Button

    @FXML
    private lateinit var applications: JFXComboBox<Application>

    @FXML
    private lateinit var timeHolder: HBox

    // Pattern

    @FXML
    private lateinit var testRegexBox: VBox

    @FXML
    private lateinit var sampleBox: VBox

    @FXML
    private lateinit var paramsValueBox: VBox

    // Advanced options


    @FXML
    private lateinit var paramsEntries: VBox

    @FXML
    private lateinit var entriesBox: VBox

    @FXML
    private lateinit var ptypeBox: HBox

    @FXML
    private lateinit var advancedBox: HBox

    // Advanced KV

    @FXML
    private lateinit var pkeyBox: HBox

    @FXML
    private lateinit var pvalBox: HBox

    // Test regex
    @FXML
    private lateinit var testRegex: Label

    @FXML
    private lateinit var testRegexButton: Button

    @FXML
    private lateinit var testRegexResult: Label

    @FXML
    private lateinit var testRegexResultBox: HBox

    @FXML
    private lateinit var sampleInput: TextArea

    @FXML
    private lateinit var advancedCheckbox: CheckBox

    /**
     * Starts at CONTAINS to match the radio that initialize preselects; the regex test label is
     * visible only while this is REGEX.
     */
    private var currentPType: ObjectProperty<TextPattern.Category> = SimpleObjectProperty(TextPattern.Category.CONTAINS)
    /**
     * True while the regex test panel is up; bound in initialize to blur and disable the entries
     * and to disable both buttons.
     */
    private val testRegexFormVisible = SimpleBooleanProperty(false)

    /**
     * Kept so show can select the radio that matches a preset category.
     */
    private val radios = mutableListOf<RadioButton>()

    private val pkeyTextEntry = TextEntry("PARAMETER KEY")
    private val pvalTextEntry = TextEntry("PARAMETER VALUE")
    private val testRegexTextEntry = TextEntry("PARAMETER VALUE REGULAR EXPRESSION")

    /**
     * Built on first access, which happens in initialize when its root is placed in timeHolder.
     */
    private val timeRangeField: TimeRangeField by lazy(NewGraphFormViewTimeRangeFieldClosure2)

    override val root: Parent by fxml()

    override fun initialize() {
        dialog.transitionType = JFXDialog.DialogTransition.CENTER
        testRegexBox.children.add(0, testRegexTextEntry.ui)
        // The advanced entries start detached, so isAdvancedVisible is false until the checkbox
        // attaches them.
        entriesBox.children.remove(paramsEntries)
        paramsValueBox.children.remove(sampleBox)

        // advanced kv
        pkeyBox.children.add(pkeyTextEntry.ui)
        HBox.setHgrow(pkeyTextEntry.ui, Priority.ALWAYS)

        pvalBox.children.add(pvalTextEntry.ui)
        HBox.setHgrow(pvalTextEntry.ui, Priority.ALWAYS)

        // Accept stays disabled until an application is selected, and also while the test panel is
        // open.
        acceptButton.disableProperty().bind(applications.selectionModel.selectedItemProperty().isNull.or(testRegexFormVisible))
        cancelButton.disableProperty().bind(testRegexFormVisible)
        timeHolder.children.add(timeRangeField.root)
        HBox.setHgrow(timeRangeField.root, Priority.ALWAYS)

        testRegex.visibleProperty().bind(currentPType.isEqualTo(TextPattern.Category.REGEX))

        val blurBinding = Bindings.createObjectBinding(
            {
                if (testRegexFormVisible.get()) GaussianBlur() else null
            },
            testRegexFormVisible
        )

        entriesBox.effectProperty().bind(blurBinding)
        entriesBox.disableProperty().bind(testRegexFormVisible)

        val tg = ToggleGroup()
        // One radio per category in declared order, all in tg, so selecting one deselects the
        // rest.
        radios.addAll(TextPattern.Category.values().map { p ->
            RadioButton(p.display).apply {
                styleClass.add("description")
                isSelected = p == TextPattern.Category.CONTAINS
                toggleGroup = tg
                setOnAction {
                    currentPType.set(p)
                    if (p != TextPattern.Category.REGEX) {
                        paramsValueBox.children.remove(sampleBox)
                    }
                }
            }
        })

        ptypeBox.children.addAll(radios)

        // Flips the section by checking whether paramsEntries is attached, not by reading the new
        // checkbox value; errors are cleared before the section is attached again.
        advancedCheckbox.selectedProperty().addListener { _, _, _ ->
            Platform.runLater {
                if (isAdvancedVisible()) {
                    entriesBox.children.remove(paramsEntries)
                } else {
                    pvalTextEntry.clearError()
                    pkeyTextEntry.clearError()
                    entriesBox.children.add(paramsEntries)
                }
            }
        }

        acceptButton.setOnAction {
            clearErrors()
            // A blank key or value leaves the dialog open with error messages; the callback is not
            // called.
            if (areAdvancedOptionsInvalid()) {
                return@setOnAction
            }
            // For example, key "user" with value "a.*" under REGEX gives
            // ParameterCondition("user", TextPattern(REGEX, "a.*")).
            if (isAdvancedVisible()) {
                onMakeGraph(
                    applications.selectionModel.selectedItem,
                    timeRangeField.timeRange,
                    ParameterCondition(pkeyTextEntry.entry, TextPattern(currentPType.get(), pvalTextEntry.entry))
                )
            } else {
                onMakeGraph(applications.selectionModel.selectedItem, timeRangeField.timeRange, null)
            }
            dialog.close()
        }

        cancelButton.setOnAction {
            dialog.close()
        }
    }

    private fun clearErrors() {
        pkeyTextEntry.clearError()
        pvalTextEntry.clearError()
    }

    /**
     * Returns false at once when the checkbox is clear. Both fields are checked before returning,
     * so every blank field shows its error together.
     */
    private fun areAdvancedOptionsInvalid(): Boolean {
        if (!advancedCheckbox.isSelected) {
            return false
        }
        var isInvalid = false
        if (pkeyTextEntry.entry.isBlank()) {
            pkeyTextEntry.displayError("Parameter key is required.")
            isInvalid = true
        }
        if (pvalTextEntry.entry.isBlank()) {
            pvalTextEntry.displayError("Parameter value is required.")
            isInvalid = true
        }
        return isInvalid
    }

    @FXML
    fun validateRegex() {
        // The button stays disabled after a result is shown until resetTestRegexResult enables it
        // again.
        testRegexButton.isDisable = true
        val rx = testRegexTextEntry.entry
        val sample = sampleInput.text.trim()
        if (rx.isBlank()) {
            showTestRegexResult("No regular expression specified")
            return
        }
        if (sample.isBlank()) {
            showTestRegexResult("No sample text specified")
            return
        }
        // The response is shown through runLater so the label changes on the JavaFX application
        // thread.
        service.validateRegularExpression(rx, sampleInput.text.trim()) { status, response ->
            Platform.runLater {
                showTestRegexResult(response)
            }
        }
    }

    @FXML
    fun resetTestRegexResult() {
        // Puts the sample input back over the result box and clears text and blur, so another test
        // can run.
        sampleInput.toFront()
        testRegexResultBox.toBack()
        testRegexResult.text = null
        sampleInput.effect = null
        testRegexButton.isDisable = false
    }

    private fun showTestRegularExpressionView() {
        resetTestRegexResult()
        // Seeds the test entry with the current value; switchTestRegexForm copies the edited
        // pattern back when the panel closes.
        testRegexTextEntry.setEntry(pvalTextEntry.entry)
        testRegexBox.toFront()
        testRegexFormVisible.set(true)
        testRegexBox.isVisible = true
    }

    private fun hideTestRegularExpressionView() {
        testRegexBox.isVisible = false
        testRegexBox.toBack()
        testRegexFormVisible.set(false)
    }

    @FXML
    fun switchTestRegexForm() {
        Platform.runLater {
            if (testRegexBox.isVisible) {
                hideTestRegularExpressionView()
                // Edits made in the test panel replace the parameter value on close.
                pvalTextEntry.setEntry(testRegexTextEntry.entry)
            } else {
                showTestRegularExpressionView()
            }
        }
    }

    fun show() {
        // Drops any opened handler left by the other overload, so this fresh form is not reloaded,
        // preselected or locked by it. A call with no arguments resolves to this overload rather
        // than the one with defaults.
        dialog.setOnDialogOpened(null)
        applications.isDisable = false
        hideTestRegularExpressionView()
        clearErrors()
        advancedBox.isVisible = false
        entriesBox.children.remove(paramsEntries)
        applications.items.clear()
        applications.items.addAll(availableApplications)
        Platform.runLater {
            // Selecting the first application is what enables Accept.
            applications.selectionModel.selectFirst()
        }
        dialog.show(rootPane)
    }

    fun show(
        preselectedApp: Application? = null,
        parameterPredicate: ParameterCondition? = null,
        baseTime: TimeRangeField.BaseTime? = null,
        isLocked: Boolean = true
    ) {
        hideTestRegularExpressionView()
        clearErrors()
        // Attaches the section only if the checkbox is already selected; if it was clear, setting
        // it below fires the listener, which attaches the section later.
        restoreAdvancedOptions()
        advancedBox.isDisable = isLocked
        if (parameterPredicate != null) {
            pkeyTextEntry.setEntry(parameterPredicate.pKey)
            pvalTextEntry.setEntry(parameterPredicate.pValue.pattern)
            currentPType.set(parameterPredicate.pValue.category)
            // Setting isSelected does not fire the radio's onAction, so currentPType is set
            // explicitly above; the radio is matched by its display text.
            radios.firstOrNull { it.text == parameterPredicate.pValue.category.display }?.isSelected = true
            pkeyTextEntry.ui.isDisable = isLocked
            advancedCheckbox.isSelected = true
        }
        if (baseTime != null) {
            timeRangeField.setBaseTime(baseTime)
        }
        dialog.show(rootPane)
        // The list is reloaded once the dialog opens. A preselected app replaces the first
        // selection, and the box is locked when isLocked is true.
        dialog.setOnDialogOpened {
            applications.items.clear()
            applications.items.addAll(availableApplications)
            applications.selectionModel.selectFirst()
            preselectedApp?.let {
                applications.selectionModel.select(it)
                applications.isDisable = isLocked
            }
        }
    }

    private fun showTestRegexResult(text: String) {
        // The sample input is blurred behind the result box until resetTestRegexResult restores
        // it.
        sampleInput.toBack()
        testRegexResultBox.toFront()
        sampleInput.effect = GaussianBlur()
        testRegexResult.text = text
    }

    private fun restoreAdvancedOptions() {
        // Shows the advanced area; returns early when the section is already attached, so it is
        // never added twice.
        advancedBox.isVisible = true
        if (isAdvancedVisible()) {
            return
        }
        if (advancedCheckbox.isSelected) {
            entriesBox.children.add(paramsEntries)
        }
    }

    private fun isAdvancedVisible(): Boolean {
        // Attachment of paramsEntries is the single test for whether a condition is built and for
        // which way the checkbox listener flips.
        return entriesBox.children.contains(paramsEntries)
    }
}
