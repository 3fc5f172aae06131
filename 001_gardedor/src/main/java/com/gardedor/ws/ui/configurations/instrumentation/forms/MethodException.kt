/*
 * Dialog that creates or edits a method-exception rule defined by a single pattern. initialize
 * sets up the dialog, fills in an existing rule's pattern and wires accept to save. save either
 * builds a new Rule of type METHOD_EXCEPTION or updates the given rule in place, then passes it to
 * onAddRule and closes the dialog.
 */
package com.gardedor.ws.ui.configurations.instrumentation.forms

import com.gardedor.core.protocol.rules.Rule
import com.gardedor.ws.i18Bundle
import com.gardedor.ws.ui.ViewController
import com.jfoenix.controls.JFXDialog

import javafx.application.Platform
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.StackPane

class MethodException(private val rootPane: StackPane, private val rule: Rule?,
                      private val currentRules: List<Rule>,
                      private val onAddRule: (Rule?, List<Rule>) -> Boolean) :
        ViewController("configurations/MethodExceptionForm") {

    override val root by fxml<Parent>()

    @FXML private lateinit var dialog: JFXDialog
    @FXML private lateinit var acceptButton: Button
    @FXML private lateinit var cancelButton: Button
    @FXML private lateinit var pattern: TextField
    @FXML private lateinit var description: Label

    override fun initialize() {
        this.dialog.transitionType = JFXDialog.DialogTransition.TOP
        // Accept stays disabled while the pattern field is empty, so save runs only when the field
        // holds text.
        this.acceptButton.disableProperty().bind(this.pattern.textProperty().isEmpty)
        this.description.text = i18Bundle.getString("pattern.dialog.info.MethodException")

        // Focus is requested in a later task on the JavaFX application thread, after initialize
        // has returned.
        Platform.runLater({this.pattern.requestFocus()})

        // whitespace is not allowed in the pattern
        this.pattern.textProperty().addListener { _, _, newValue ->
            if ("\\s".toRegex().containsMatchIn(newValue)) {
                this.pattern.text = newValue.replace("\\s".toRegex(), "")
            }
        }

        this.cancelButton.setOnAction{this.dialog.close()}

        // The pattern is set after the whitespace listener is registered, so a stored pattern
        // containing spaces is loaded with them removed.
        if(rule != null) {
            this.pattern.text = rule.pattern
        }

        this.acceptButton.setOnAction{this.save()}
    }

    private fun save(){
        val pattern = this.pattern.text?.trim() ?: ""
        // duplicate check against the other rules; the result is not used
        val found =
                if(this.rule == null) null
                else
                    this.currentRules
                    .filter { it !== rule }
                    .any{
                        it.pattern == pattern &&
                            !it.isExclusion &&
                            it.type == Rule.TYPE.METHOD_EXCEPTION
                    }

        // When editing, the same rule object is passed to onAddRule as both the old value and the
        // new value; for a new rule the old value is null.
        val newRules:List<Rule>
        if(this.rule == null) {
            newRules = listOf(Rule(pattern, false, Rule.TYPE.METHOD_EXCEPTION))
        }else{
            this.rule.pattern = pattern
            newRules = listOf(this.rule)
        }

        this.onAddRule(this.rule,newRules)
        this.dialog.close()
    }

    fun show() {
        this.dialog.show(this.rootPane)
    }
}
