/*
 * Runs a dialog for adding a method-exception rule or editing an existing one, chosen by whether
 * rule is null. initialize places the text entry, sets the button label and prefills the entry
 * when editing; save validates the entry and reports the result through onAddRule. Errors are
 * shown on the entry and keep the dialog open so the user can retry.
 */
package com.gardedor.ws.ui.profiles.instrumentation.forms

import com.gardedor.common.rules.Rule
import com.gardedor.ws.i18Bundle
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.components.TextEntry
import com.jfoenix.controls.JFXDialog
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

class UiMethodException(private val rootPane: StackPane, private val rule: Rule?, private val currentRules: List<Rule>, private val onAddRule: (Rule) -> Unit): View("configurations/MethodExceptionForm") {

    @FXML
    private lateinit var dialog: JFXDialog

    @FXML
    private lateinit var acceptButton: Button

    @FXML
    private lateinit var cancelButton: Button

    @FXML
    private lateinit var exceptionBox: VBox

    @FXML
    private lateinit var description: Label

    private val nameEntry = TextEntry("EXCEPTION")

    override val root: Parent by fxml()

    override fun initialize() {

        dialog.transitionType = JFXDialog.DialogTransition.CENTER

        exceptionBox.children.add(nameEntry.ui)
        description.text = i18Bundle.getString("pattern.dialog.info.MethodException")

        // A non-null rule means edit mode: the label reads Save and the entry starts with that
        // rule's pattern.
        acceptButton.text = if (rule != null) "Save" else "Add"

        cancelButton.setOnAction { dialog.close() }

        rule?.also {
            nameEntry.setEntry(it.pattern)
        }

        acceptButton.setOnAction { save() }
    }

    private fun save() {

        val pattern = nameEntry.entry
        // Clears any earlier message first, so only the outcome of this attempt stays visible.
        nameEntry.clearError()
        // Validate the input fields
        if (pattern.isBlank()) {
            nameEntry.displayError("Exception is required.")
            return
        } else {
            // Check whether an equal rule already exists in currentRules
            rule?.also {
                currentRules.filter {
                    it !== rule
                }.any {
                    it.pattern == pattern && !it.isExclusion && it.type == Rule.TYPE.METHOD_EXCEPTION
                }
            }
        }

        // Updating or creating the rule fails on an invalid pattern.
        runCatching {
            // When editing, the existing rule is changed in place and that same object goes to
            // onAddRule; only when rule is null does the elvis branch build a new one.
            rule?.also {
                it.pattern = pattern
            }
                ?: Rule.createMethodExceptionRule(pattern)
        }.onSuccess {
            onAddRule(it)
            dialog.close()
            return
        }.onFailure {
            nameEntry.displayError("The pattern is invalid.")
            return
        }
    }

    fun show() {
        dialog.show(rootPane)
    }
}
