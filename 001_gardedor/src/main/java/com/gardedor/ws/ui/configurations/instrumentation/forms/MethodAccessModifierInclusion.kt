/*
 * Dialog that turns checked access-modifier boxes into method rules. initialize tags each checkbox
 * with its AccessModifier in userData and collects the boxes in checks. save maps the selected
 * boxes to rules and hands them to onAddRule as one list.
 */
package com.gardedor.ws.ui.configurations.instrumentation.forms

import com.gardedor.core.protocol.rules.AccessModifier
import com.gardedor.core.protocol.rules.Rule
import com.gardedor.ws.ui.ViewController
import com.jfoenix.controls.JFXDialog

import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.layout.StackPane

class MethodAccessModifierInclusion(private val rootPane: StackPane, private val onAddRule: (List<Rule>) -> Boolean)
    : ViewController("configurations/MethodAccessModifierForm") {

    @FXML private lateinit var dialog: JFXDialog
    @FXML private lateinit var acceptButton: Button
    @FXML private lateinit var cancelButton: Button
    @FXML private lateinit var publicCheck: CheckBox
    @FXML private lateinit var privateCheck: CheckBox
    @FXML private lateinit var protectedCheck: CheckBox
    @FXML private lateinit var defaultCheck: CheckBox
    @FXML private lateinit var finalCheck: CheckBox
    @FXML private lateinit var synchronizedCheck: CheckBox
    @FXML private lateinit var staticCheck: CheckBox
    /**
     * Holds the checkboxes in the order initialize adds them, which is also the order of the rules
     * save produces.
     */
    private val checks = ArrayList<CheckBox>()

    override val root by fxml<Parent>()

    override fun initialize() {
        this.dialog.transitionType = JFXDialog.DialogTransition.TOP
        // userData carries the modifier, so save can build each rule without branching per
        // checkbox.
        this.publicCheck.userData = AccessModifier.PUBLIC
        this.checks.add(this.publicCheck)
        this.privateCheck.userData = AccessModifier.PRIVATE
        this.checks.add(this.privateCheck)
        this.protectedCheck.userData = AccessModifier.PROTECTED
        this.checks.add(this.protectedCheck)
        this.defaultCheck.userData = AccessModifier.DEFAULT
        this.checks.add(this.defaultCheck)
        this.finalCheck.userData = AccessModifier.FINAL
        this.checks.add(this.finalCheck)
        this.synchronizedCheck.userData = AccessModifier.SYNCHRONIZED
        this.checks.add(this.synchronizedCheck)
        this.staticCheck.userData = AccessModifier.STATIC
        this.checks.add(this.staticCheck)

        this.cancelButton.setOnAction{this.dialog.close()}
        this.acceptButton.setOnAction{this.save()}
    }

    /**
     * Makes one rule per checked box: with public and static checked, onAddRule gets two rules,
     * and with none checked it gets an empty list. The dialog closes whatever onAddRule returns.
     */
    private fun save(){
        val rules = this.checks
                .filter{ check -> check.isSelected }
                .map{ check -> Rule.createAccessModifierMethodRule(check.userData as AccessModifier)}
        this.onAddRule(rules)
        this.dialog.close()
    }

    fun show() {
        this.dialog.show(this.rootPane)
    }
}
