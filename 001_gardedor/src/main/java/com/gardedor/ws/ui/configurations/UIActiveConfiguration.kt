/*
 * Shows the active version of a SuperConfiguration: its instrumentation rules, MBeans, summary
 * counters and the agents attached to it, with search boxes and attach and detach actions.
 * initialize wires the listeners and the filtered agent list once the FXML fields are injected.
 * reload then fills the labels and lists from configuration.active, so it needs those injected
 * controls. Rule search is handed to the parent UIConfigurationDetails, and filterEntries rebuilds
 * any ListView from a source collection. Clone and export pass the draft version, not the active
 * one, to the parent.
 */
package com.gardedor.ws.ui.configurations

import com.gardedor.core.protocol.rules.Rule
import com.gardedor.ws.fdbc.manager.UserPermission
import com.gardedor.ws.i18Bundle
import com.gardedor.ws.managerService
import com.gardedor.ws.misc.addOverButton
import com.gardedor.ws.misc.toImageView
import com.gardedor.ws.model.SuperConfiguration
import com.gardedor.ws.model.WSAgent
import com.gardedor.ws.model.agentsSet
import com.gardedor.ws.ui.ViewController
import com.gardedor.ws.ui.common.UIAgentsSelection
import com.gardedor.ws.ui.common.UiAlert
import com.gardedor.ws.ui.preferences.DefaultAppSettings
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import javafx.animation.PauseTransition
import javafx.beans.binding.Bindings
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.collections.transformation.FilteredList
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.control.ListView
import javafx.scene.control.SelectionMode
import javafx.scene.control.TextField
import javafx.scene.image.Image
import javafx.scene.layout.StackPane
import javafx.util.Duration
import javax.management.ObjectName

/**
 * Loads the "configurations/Active" layout through ViewController; the parent receives the clone,
 * export and rule-search calls.
 */
class UIActiveConfiguration(val configuration: SuperConfiguration,
                            private val parent: UIConfigurationDetails) : ViewController("configurations/Active") {

    @FXML internal lateinit var listRules: ListView<Rule>
    @FXML private lateinit var classesCnt: Label
    @FXML private lateinit var methodsCnt: Label
    @FXML private lateinit var threshold: Label
    @FXML private lateinit var period: Label
    @FXML private lateinit var mbeansCnt: Label
    @FXML private lateinit var agentsCnt: Label
    @FXML private lateinit var cpuLabel: Label
    @FXML internal lateinit var listMBeans: ListView<ObjectName>
    @FXML internal lateinit var listAgents: ListView<WSAgent>
    @FXML internal lateinit var searchEntryRules: TextField
    @FXML private lateinit var searchEntryAgents: TextField
    @FXML internal lateinit var searchEntryMBeans: TextField
    @FXML private lateinit var agentsStackPane: StackPane
    @FXML private lateinit var searchEntryPane: StackPane
    @FXML internal lateinit var rootStackPane: StackPane

    internal var selectedRule: Rule? = null

    /**
     * Built when the controller is constructed; clicking it opens the agent selection through
     * attachAgents.
     */
    private val attachAgentsButton = addOverButton(c = DefaultAppSettings.UI_GREEN) { attachAgents() }
    override val root: Parent by fxml()

    override fun initialize() {
        // The MBeans list is display-only: it ignores the mouse and is skipped by keyboard focus
        // traversal.
        listMBeans.isMouseTransparent = true
        listMBeans.isFocusTraversable = false
        // Shifts the button 40 pixels left inside searchEntryPane so it sits over the agent search
        // field.
        attachAgentsButton.translateX = -40.0
        searchEntryPane.children.add(attachAgentsButton)
        listAgents.selectionModel.selectionMode = SelectionMode.MULTIPLE
        listRules.selectionModel.selectionMode = SelectionMode.SINGLE
        listRules.selectionModel.selectedItemProperty().addListener(UIActiveConfigurationInitializeClosure(this))
        listMBeans.selectionModel.selectedItemProperty().addListener(UIActiveConfigurationInitializeClosure2(this))
        listRules.onMouseClicked = UIActiveConfigurationInitializeClosure3(this)
        listRules.fixedCellSize = 120.0
        listRules.cellFactory = UIActiveConfigurationInitializeClosure4
        // A single 300 ms pause is shared by the rule, agent and MBean search listeners.
        val pause = PauseTransition(Duration.millis(300.0))
        searchEntryRules.focusedProperty().addListener(UIActiveConfigurationInitializeClosure5(this))
        searchEntryRules.textProperty().addListener(
                object : ChangeListener<String> {
                    override fun changed(observable: ObservableValue<out String>?,
                                         oldValue: String?, newValue: String?) {
                        // With no active version there are no rules, so typing in the rule search
                        // does nothing.
                        configuration.active?.instrumentationRules?.let { rules ->
                            parent.onRuleSearch(pause, newValue, listRules, rules)
                        }
                    }
                }
        )
        // listAgents shows this filtered view over attachedAgents, so agents added to or removed
        // from that list appear without a reload.
        val filteredList = FilteredList(configuration.attachedAgents, UIActiveConfigurationInitializeFilteredListClosure)
        searchEntryAgents.textProperty().addListener(UIActiveConfigurationInitializeClosure7(this, pause, filteredList))
        listAgents.items = filteredList
        searchEntryMBeans.focusedProperty().addListener(UIActiveConfigurationInitializeClosure8(this))
        searchEntryMBeans.textProperty().addListener(UIActiveConfigurationInitializeClosure9(this, pause))
    }

    @FXML fun onCloneClicked() = parent.cloneConfiguration(configuration.draft)

    @FXML fun onExportClicked() = parent.exportAction(configuration.draft)

    internal fun <T> filterEntries(value: String, lv: ListView<T>, source: Collection<T>?,
                                   filter: (T, String) -> Boolean) {
        lv.selectionModel.clearSelection()
        lv.items.clear()
        // Strips leading and trailing characters up to the space and lowercases the text, so "
        // Foo " becomes "foo" before filter sees it.
        val searchPattern = value.trim { it <= ' ' }.toLowerCase()
        // An empty pattern restores the whole source. A null source leaves the list empty in both
        // branches.
        if (searchPattern.isEmpty()) {
            source?.let { lv.items.addAll(source) }
            return
        }
        source?.filter { filter(it, searchPattern) }?.forEach { lv.items.add(it) }
    }

    @FXML fun detachAgents() {
        // With nothing selected, no alert is shown.
        val detachCandidates = listAgents.selectionModel.selectedItems
        if (detachCandidates.isEmpty()) return
        UiAlert(agentsStackPane, "Detach agents",
                i18Bundle.getString("conf.tab.agents.detach.alert.content"), UiAlert.Type.Confirmation).apply {
            // The Detach action receives this controller and the selected agents; closing the
            // alert another way detaches nothing.
            addAction("Detach", action = UIActiveConfigurationDetachAgentsInlinedApplyLambda1(this@UIActiveConfiguration, detachCandidates))
        }.show()
    }

    private fun attachAgents() {
        // The selection dialog is laid over rootStackPane and reports back through a closure
        // holding this controller.
        val agentsSelectionController = UIAgentsSelection(rootStackPane, UIActiveConfigurationAttachAgentsAgentsSelectionControllerClosure(this))
        // agents already bound to a configuration are excluded from the selection
        val agents = agentsSet()
                .filterNot { it.configuration == null }
        agentsSelectionController.show(agents)
    }

    fun reload() {
        // Without CONFIGURE_AGENTS the attach button is removed and the agent list disabled; this
        // branch never adds them back.
        if (!managerService.hasPermission(UserPermission.CONFIGURE_AGENTS)) {
            searchEntryPane.children.remove(attachAgentsButton)
            listAgents.isDisable = true
        }
        configuration.active?.let { c ->
            listRules.items.clear(); listMBeans.items.clear()
            var classes = 0; var methods = 0
            // Each rule counts once, as class-level or method-level; three rules with one
            // class-level give classes 1 and methods 2.
            c.instrumentationRules.forEach {
                when {
                    it.isClassLevel -> classes++
                    else -> methods++
                }
            }
            threshold.text = c.threshold.toString()
            // jmxPeriod is in milliseconds and the conversion truncates, so 1500 shows as 1.
            period.text = TimeUnit.SECONDS.convert(c.jmxPeriod, TimeUnit.MILLISECONDS).toString()
            classesCnt.text = classes.toString()
            methodsCnt.text = methods.toString()
            mbeansCnt.text = c.mBeans.size.toString()
            // Drops the binding left by an earlier reload before binding again.
            if (agentsCnt.textProperty().isBound) agentsCnt.textProperty().unbind()
            // The label follows attachedAgentsSize, so it changes as agents are attached or
            // detached without another reload.
            agentsCnt.textProperty().bind(Bindings.createStringBinding(Callable { configuration.attachedAgentsSize.get().toString() }
                    , configuration.attachedAgentsSize))
            cpuLabel.graphic = when (c.isCPUEnabled) {
                true -> Image("/img/check-circle@64x2_green.png").toImageView(32)
                else -> Image("/img/delete@64x2.png").toImageView(32)
            }
            // Sorts the active version's own rule list in place, then gives each rule a new
            // RuleExtension on every reload before the list is shown.
            c.instrumentationRules.sort()
            c.instrumentationRules.forEach { it.userObject = RuleExtension(it) }
            listRules.items.addAll(c.instrumentationRules)
            listMBeans.items.addAll(c.mBeans)
        }
    }
}
