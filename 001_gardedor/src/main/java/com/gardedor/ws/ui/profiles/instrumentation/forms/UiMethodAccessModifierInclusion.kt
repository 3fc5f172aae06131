/*
 * Shows a modal dialog of modifier checkboxes and turns the ticked ones into method
 * access-modifier rules. Each checkbox carries its AccessModifier in userData and is collected
 * into checks during initialize, so save reads the modifier straight from the selected box. Accept
 * hands the built list to onAddRule and closes the dialog; cancel only closes it; show opens the
 * dialog over rootPane.
 */
package com.gardedor.ws.ui.profiles.instrumentation.forms

import com.gardedor.common.rules.AccessModifier
import com.gardedor.common.rules.Rule
import com.gardedor.ws.ui.View
import com.jfoenix.controls.JFXDialog
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.layout.StackPane

class UiMethodAccessModifierInclusion(private val rootPane: StackPane, private val onAddRule: (List<Rule>) -> Unit): View("configurations/MethodAccessModifierForm") {

    @FXML
    private lateinit var dialog: JFXDialog

    @FXML
    private lateinit var acceptButton: Button

    @FXML
    private lateinit var cancelButton: Button

    @FXML
    private lateinit var publicCheck: CheckBox

    @FXML
    private lateinit var privateCheck: CheckBox

    @FXML
    private lateinit var protectedCheck: CheckBox

    @FXML
    private lateinit var defaultCheck: CheckBox

    @FXML
    private lateinit var finalCheck: CheckBox

    @FXML
    private lateinit var synchronizedCheck: CheckBox

    @FXML
    private lateinit var staticCheck: CheckBox

    /**
     * Filled only in initialize, in the order the boxes are registered there, and save depends on
     * it, so the rules come out in that same order.
     */
    private val checks = mutableListOf<CheckBox>()

    override val root: Parent by fxml()

    override fun initialize() {

        dialog.transitionType = JFXDialog.DialogTransition.CENTER

        // save casts userData back to AccessModifier, so every box added to checks needs its
        // userData set here.
        publicCheck.userData = AccessModifier.PUBLIC
        checks.add(publicCheck)

        privateCheck.userData = AccessModifier.PRIVATE
        checks.add(privateCheck)

        protectedCheck.userData = AccessModifier.PROTECTED
        checks.add(protectedCheck)

        defaultCheck.userData = AccessModifier.DEFAULT
        checks.add(defaultCheck)

        finalCheck.userData = AccessModifier.FINAL
        checks.add(finalCheck)

        synchronizedCheck.userData = AccessModifier.SYNCHRONIZED
        checks.add(synchronizedCheck)

        staticCheck.userData = AccessModifier.STATIC
        checks.add(staticCheck)

        cancelButton.setOnAction { dialog.close() }
        acceptButton.setOnAction { save() }
    }

    private fun save() {

        // With nothing ticked the list is empty, yet onAddRule is still called and the dialog
        // still closes.
        val rules: List<Rule> = checks.filter {
            it.isSelected
        }.map {
            return@map Rule.createAccessModifierMethodRule(it.userData as AccessModifier)
        }

        onAddRule(rules)
        dialog.close()
    }

    fun show() {
        dialog.show(rootPane)
    }
}
