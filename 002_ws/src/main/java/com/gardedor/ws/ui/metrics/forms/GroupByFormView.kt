/*
 * Shows a modal dialog where the user picks an application, a time range and a parameter key plus
 * value regular expression, then passes them to onMakeGraph. Clicking accept validates the two
 * text entries and only then calls the callback and closes the dialog. A second panel lets the
 * user try the value expression against sample text through the service. The testRegexFormVisible
 * flag connects the two panels: while it is set, accept and cancel are disabled and the main
 * entries are blurred and locked. Copying the expression between the two entries happens only when
 * the test panel opens and when it closes.
 */
package com.gardedor.ws.ui.metrics.forms

import com.gardedor.ws.service
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.availableApplications
import com.gardedor.ws.service.databaseRangeTime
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
import javafx.beans.property.SimpleBooleanProperty
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.TextArea
import javafx.scene.effect.GaussianBlur
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

class GroupByFormView(private val rootPane: StackPane,
                      private val onMakeGraph: (Application, TimeRange, ParameterCondition) -> Unit)
    : View("kv/GroupByForm") {

    @FXML private lateinit var dialog: JFXDialog

    @FXML private lateinit var cancelButton: Button
    @FXML private lateinit var acceptButton: Button

    @FXML private lateinit var applications: JFXComboBox<Application>
    @FXML private lateinit var timeHolder: HBox
    @FXML private lateinit var testRegexBox: VBox
    @FXML private lateinit var entriesBox: VBox

    @FXML private lateinit var pkeyBox: HBox
    @FXML private lateinit var pvalBox: HBox

    @FXML private lateinit var testRegexButton: Button
    @FXML private lateinit var testRegexResult: Label
    @FXML private lateinit var testRegexResultBox: HBox
    @FXML private lateinit var sampleInput: TextArea

    private val testRegexFormVisible = SimpleBooleanProperty(false)

    private val pkeyTextEntry = TextEntry("PARAMETER KEY")
    private val pvalTextEntry = TextEntry("PARAMETER VALUE SUBEXPRESSION")
    private val testRegexTextEntry = TextEntry("PARAMETER VALUE REGULAR EXPRESSION")

    /**
     * Built on first access, which is initialize() adding it to timeHolder, and bounded by
     * databaseRangeTime.
     */
    private val timeRangeField by lazy {
        TimeRangeField().also {
            it.limitTimeRange(databaseRangeTime)
        }
    }

    override val root: Parent by fxml()

    override fun initialize() {
        testRegexBox.children.add(0, testRegexTextEntry.ui)

        pkeyBox.children.add(pkeyTextEntry.ui)
        HBox.setHgrow(pkeyTextEntry.ui, Priority.ALWAYS)

        pvalBox.children.add(pvalTextEntry.ui)
        HBox.setHgrow(pvalTextEntry.ui, Priority.ALWAYS)

        // Because accept stays disabled until an application is selected, the accept handler can
        // read selectedItem without a null check.
        acceptButton.disableProperty().bind(applications.selectionModel.selectedItemProperty().isNull.or(testRegexFormVisible))
        cancelButton.disableProperty().bind(testRegexFormVisible)

        timeHolder.children.add(timeRangeField.root)
        HBox.setHgrow(timeRangeField.root, Priority.ALWAYS)

        dialog.transitionType = JFXDialog.DialogTransition.CENTER

        // Blur and lock the main entries while the regex test form is shown
        entriesBox.effectProperty().bind(Bindings.createObjectBinding({ if (testRegexFormVisible.get()) GaussianBlur() else null }, testRegexFormVisible))
        entriesBox.disableProperty().bind(testRegexFormVisible)

        // If validation fails, the dialog stays open with the errors shown and the callback is not
        // called; the value entry is always wrapped as a REGEX TextPattern.
        acceptButton.setOnAction { _ ->
            clearErrors()

            if (areAdvancedOptionsInvalid()) {
                return@setOnAction
            }

            onMakeGraph(
                    applications.selectionModel.selectedItem,
                    timeRangeField.timeRange,
                    ParameterCondition(pkeyTextEntry.entry,
                            TextPattern(TextPattern.Category.REGEX, pvalTextEntry.entry)))

            dialog.close()
        }

        cancelButton.setOnAction { _ -> dialog.close() }
    }

    private fun clearErrors() {
        pkeyTextEntry.clearError()
        pvalTextEntry.clearError()
    }

    /**
     * Both checks run rather than stopping at the first failure, so an empty key and an empty
     * value are flagged together.
     */
    private fun areAdvancedOptionsInvalid(): Boolean {
        var invalid = false

        if (pkeyTextEntry.entry.isBlank()) {
            pkeyTextEntry.displayError("Parameter key is required.")
            invalid = true
        }

        if (pvalTextEntry.entry.isBlank()) {
            pvalTextEntry.displayError("Parameter value is required.")
            invalid = true
        }

        return invalid
    }

    /**
     * The button stays disabled after a result appears and is only enabled again by
     * resetTestRegexResult.
     */
    @FXML fun validateRegex() {
        testRegexButton.isDisable = true

        val rx = testRegexTextEntry.entry
        val text = sampleInput.text.trim()

        when {
            rx.isBlank() -> showTestRegexResult("No regular expression specified")
            text.isBlank() -> showTestRegexResult("No sample text specified")
            else -> {
                // The service reply is posted to the JavaFX thread with runLater before it updates
                // any controls.
                service.validateRegularExpression(rx, sampleInput.text.trim()
                ) { _, response -> Platform.runLater { showTestRegexResult(response) } }
            }
        }
    }

    /**
     * Undoes showTestRegexResult: the sample text comes back in front, its blur and the old result
     * are cleared, and testing can run again.
     */
    @FXML fun resetTestRegexResult() {
        sampleInput.toFront()
        testRegexResultBox.toBack()

        testRegexResult.text = null
        sampleInput.effect = null

        testRegexButton.isDisable = false
    }

    private fun showTestRegularExpressionView() {
        resetTestRegexResult()
        // Seeds the test panel with the current value expression so the user tests what would be
        // submitted.
        testRegexTextEntry.entry = pvalTextEntry.entry
        testRegexBox.toFront()
        testRegexFormVisible.set(true)
        testRegexBox.isVisible = true
    }

    private fun hideTestRegularExpressionView() {
        testRegexBox.isVisible = false
        testRegexBox.toBack()
        testRegexFormVisible.set(false)
    }

    /**
     * The toggle is deferred with runLater; when closing, the tested expression is copied back
     * into the value entry so edits made while testing are kept.
     */
    @FXML fun switchTestRegexForm() {
        Platform.runLater {
            if (testRegexBox.isVisible()) {
                hideTestRegularExpressionView()
                pvalTextEntry.entry = testRegexTextEntry.entry
            } else {
                showTestRegularExpressionView()
            }
        }
    }

    /**
     * A call with no arguments resolves to this overload, not the defaulted one; it enables the
     * application box and key entry again because the other overload can lock them.
     */
    fun show() {
        hideTestRegularExpressionView()
        clearErrors()

        applications.items.clear()
        applications.items.addAll(availableApplications)
        applications.isDisable = false
        pkeyTextEntry.ui.isDisable = false

        // Choosing the first application is deferred until after the new items are in place, so
        // accept becomes enabled once it runs.
        Platform.runLater {
            applications.selectionModel.selectFirst()
        }

        dialog.show(rootPane)
    }

    /**
     * Fields whose argument is null keep their state from the previous showing, and isLocked only
     * affects the fields given a value.
     */
    fun show(preselectedApp: Application? = null,
             parameterPredicate: ParameterCondition? = null,
             baseTime: TimeRangeField.BaseTime? = null,
             isLocked: Boolean = true) {
        hideTestRegularExpressionView()
        clearErrors()

        applications.items.clear()
        applications.items.addAll(availableApplications)

        if (preselectedApp != null) {
            applications.selectionModel.select(preselectedApp)
            applications.isDisable = isLocked
        }

        if (parameterPredicate != null) {
            pkeyTextEntry.entry = parameterPredicate.pKey
            pvalTextEntry.entry = parameterPredicate.pValue.pattern
            pkeyTextEntry.ui.isDisable = isLocked
        }

        if (baseTime != null) {
            timeRangeField.setBaseTime(baseTime)
        }

        dialog.show(rootPane)
    }

    /**
     * Puts the result label over a blurred sample input; resetTestRegexResult swaps them back.
     */
    private fun showTestRegexResult(text: String) {
        sampleInput.toBack()
        testRegexResultBox.toFront()

        sampleInput.effect = GaussianBlur()
        testRegexResult.text = text
    }
}
