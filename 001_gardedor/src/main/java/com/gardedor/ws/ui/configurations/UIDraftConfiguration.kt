/*
 * Runs the draft configuration screen. It shows the rules of configuration.draft in a ListView,
 * binds the threshold, period and CPU inputs to properties of configuration, and embeds the JMX
 * panel. Two animated button menus open the inclusion and exclusion forms. Rule changes go through
 * addOrEditRules and addNewRules, which write to the draft list first and then rebuild the view.
 * The class and method count labels are recomputed from the view's items whenever that list
 * changes. reload binds configuration properties to this controller, and destroy releases them
 * again.
 */
package com.gardedor.ws.ui.configurations

import com.gardedor.core.protocol.rules.FormattedRule
import com.gardedor.core.protocol.rules.Rule
import com.gardedor.ws.i18Bundle
import com.gardedor.ws.export.EXPORT_PROJECT_TYPE
import com.gardedor.ws.export.Exporter
import com.gardedor.ws.fdbc.manager.Configuration
import com.gardedor.ws.misc.addOverButton
import com.gardedor.ws.misc.bindTextFieldValue
import com.gardedor.ws.model.SuperConfiguration
import com.gardedor.ws.ui.ViewController
import com.gardedor.ws.ui.common.UIAlert
import com.gardedor.ws.ui.common.UIBusy
import com.gardedor.ws.ui.common.showError
import com.gardedor.ws.ui.common.showInfo
import com.gardedor.ws.ui.configurations.instrumentation.forms.ClassInclusion
import com.gardedor.ws.ui.configurations.instrumentation.forms.ClassMethodExclusion
import com.gardedor.ws.ui.configurations.instrumentation.forms.FormatterInclusion
import com.gardedor.ws.ui.configurations.instrumentation.forms.MethodAccessModifierInclusion
import com.gardedor.ws.ui.configurations.instrumentation.forms.MethodException
import com.gardedor.ws.ui.configurations.jmx.UIJMX
import com.gardedor.ws.ui.preferences.DefaultAppSettings
import com.jfoenix.controls.JFXButton
import com.jfoenix.controls.JFXNodesList
import com.jfoenix.controls.JFXTabPane
import com.jfoenix.controls.JFXToggleButton
import java.util.concurrent.TimeUnit
import javafx.animation.PauseTransition
import javafx.application.Platform
import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleIntegerProperty
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.collections.FXCollections
import javafx.collections.ListChangeListener
import javafx.event.EventHandler
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.ContextMenu
import javafx.scene.control.Label
import javafx.scene.control.ListView
import javafx.scene.control.MenuItem
import javafx.scene.control.SelectionMode
import javafx.scene.control.TextField
import javafx.scene.input.KeyCode
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.stage.FileChooser
import javafx.util.Duration
import kotlin.collections.listOf

/**
 * Controller for the "configurations/Draft" view; parentStackPane hosts alerts raised from the
 * rule list, while rootStackPane hosts the rule forms and deploy errors.
 */
class UIDraftConfiguration(val configuration: SuperConfiguration, private val parentStackPane: StackPane,
                           internal val parent: UIConfigurationDetails)
    : ViewController("configurations/Draft") {
    @FXML internal lateinit var listRules: ListView<Rule>

    @FXML private lateinit var classesCnt: Label

    @FXML private lateinit var methodsCnt: Label

    @FXML private lateinit var threshold: TextField
    @FXML private lateinit var period: TextField

    @FXML internal lateinit var rootStackPane: StackPane
    @FXML internal lateinit var rootBox: VBox
    @FXML private lateinit var jmxPane: VBox
    @FXML internal lateinit var rulesVBox: VBox

    @FXML private lateinit var mbeansCnt: Label
    @FXML private lateinit var cpuTime: JFXToggleButton

    @FXML private lateinit var sp: StackPane

    @FXML internal lateinit var searchEntryRules: TextField
    @FXML internal lateinit var searchEntryMBeans: TextField

    @FXML private lateinit var tabs: JFXTabPane
    @FXML private lateinit var instrumentationListPopup: ContextMenu

    @FXML internal lateinit var createSimilar: MenuItem

    /**
     * Class-level and method-level rule counts, fed by countRulesAndUpdate and shown through label
     * bindings made in reload.
     */
    private val classesCount = SimpleIntegerProperty(0)
    private val methodsCount = SimpleIntegerProperty(0)

    /**
     * Integer values behind the threshold and period text fields; reload binds
     * configuration.threshold and configuration.period to them.
     */
    private val thresholdValue = SimpleIntegerProperty(0)
    private val periodValue = SimpleIntegerProperty(0)
    /**
     * Shared by both FormatterInclusion entry points, so formatter names gathered in one dialog
     * remain available to later dialogs for as long as this controller lives.
     */
    private val importedFormatters: MutableSet<String> = mutableSetOf()
    internal val busy = UIBusy()
    /**
     * The rule currently selected in the list.
     */
    internal var selectedRule: Rule? = null

    /**
     * Built on first access (initialize adds its root to jmxPane) and set to grow vertically
     * inside its VBox.
     */
    internal val jmxController by lazy {
        val c = UIJMX(configuration, rootStackPane)
        VBox.setVgrow(c.root, Priority.ALWAYS)
        c
    }

    /**
     * Created lazily the first time addClassRuleFromPackages calls show on it.
     */
    private val packagesList by lazy(UIDraftConfigurationPackagesListClosure2(this))

    override val root: Parent by fxml()

    override fun initialize() {
        // The threshold text field is limited to the range 0 to 16777215.
        threshold.bindTextFieldValue(thresholdValue, 0, 16777215)
        // The minimum is JMX_PERIOD_MIN divided by 1000 with integer division, so a value of 1500
        // gives a minimum of 1.
        period.bindTextFieldValue(periodValue,
                Configuration.JMX_PERIOD_MIN.toInt() / 1000, Int.MAX_VALUE)
        // A fixed cell height lets the ListView skip measuring each rule cell.
        listRules.fixedCellSize = 120.0
        // Multiple selection lets the Delete key and removeSelectedRules act on several rules at
        // once.
        listRules.selectionModel.selectionMode = SelectionMode.MULTIPLE
        listRules.selectionModel.selectedItemProperty().addListener(UIDraftConfigurationInitializeClosure(this))
        jmxPane.children += jmxController.root
        // Any change to the view's items, including a search filter that replaces them, leads to
        // countRulesAndUpdate, so the labels follow what is shown rather than the whole draft.
        listRules.items.addListener(object : ListChangeListener<Rule> {
            override fun onChanged(it: ListChangeListener.Change<out Rule>) {
                var changed = false
                while (it.next() && !changed) {
                    if (!it.wasAdded() && !it.wasRemoved()) {
                        continue
                    }
                    changed = true
                }
                countRulesAndUpdate()
            }
        })
        // A double click opens the editor that matches the selected rule's kind. Clicks with no
        // selection are ignored.
        listRules.onMouseClicked = EventHandler { it ->
            if (2 == it.clickCount) {
                val rule = listRules.selectionModel.selectedItem ?: return@EventHandler
                // Method access and method accessor rules open no form; the user can only add or
                // delete them.
                if (Rule.TYPE.METHOD_ACCESS == rule.type
                        || Rule.TYPE.METHOD_ACCESSOR == rule.type) {
                    showInfo(parentStackPane, "Edit rule", "This rule cannot be edited. " +
                            "You can only add or delete it.")
                    return@EventHandler
                }
                // Inclusion rules go to editInclusionRule, which picks a form by level and type.
                // Exclusion rules reuse the class and method exclusion form with the rule's own
                // type.
                if (!rule.isExclusion) {
                    editInclusionRule(rule)
                } else {
                    editExclusionClassMethodRule(rule)
                }
            }
        }
        // Delete and Backspace both remove the selection, after confirmation in removeRules.
        listRules.onKeyReleased = EventHandler {
            if (it.code == KeyCode.DELETE || it.code == KeyCode.BACK_SPACE) {
                removeSelectedRules()
            }
        }
        // Just before the context menu appears, "create similar" is enabled only for a single
        // selected FormattedRule. With nothing selected, the previous disable state is kept.
        instrumentationListPopup.onShowing = EventHandler { _ ->
            val selected  = listRules.selectionModel.selectedItems ?: return@EventHandler
            if (selected.isEmpty()) return@EventHandler
            createSimilar.isDisable = selected.size > 1
                    || (selected[0] as? FormattedRule) == null
        }
        listRules.cellFactory = UIDraftConfigurationInitializeClosure6(this)
        // A single 300 ms pause is shared by the rule search and the MBean search listeners.
        val pause = PauseTransition(Duration.millis(300.0))
        searchEntryRules.focusedProperty().addListener(UIDraftConfigurationInitializeClosure7(this))
        // Every keystroke in the rule search box is passed to the parent controller with the full
        // draft rule list as the source.
        searchEntryRules.textProperty().addListener(object : ChangeListener<String?> {
            override fun changed(observable: ObservableValue<out String?>?,
                                 oldValue: String?, newValue: String?) {
                parent.onRuleSearch(pause, newValue, listRules, configuration.draft.instrumentationRules)
            }
        })
        searchEntryMBeans.focusedProperty().addListener(UIDraftConfigurationInitializeClosure9(this))
        searchEntryMBeans.textProperty().addListener(UIDraftConfigurationInitializeClosure10(this, pause))
        setupIncludeMenu()
        setupExcludeMenu()
    }

    // Adds an animated option button to the given nodes list
    private fun addOperationButton(label: String, bg: String, fg: String, transX: Double, nodesList: JFXNodesList, onClicked: () -> Unit) {
        val b = JFXButton(label)
        b.buttonType = JFXButton.ButtonType.RAISED
        b.styleClass += ("animated-option-button")
        b.translateX = transX
        b.style = "-fx-background-color: $bg; -fx-text-fill: $fg; -fx-font-family: 'Roboto';"
        b.onAction = UIDraftConfigurationAddOperationButtonInlinedApplyLambda1(transX, bg, fg, nodesList, onClicked)
        nodesList.addAnimatedNode(b)
    }

    private fun waitNodesListForAction(b: Button, nodesList: JFXNodesList) {
        val pause = PauseTransition(Duration.millis(300.0))
        b.focusedProperty().addListener(UIDraftConfigurationWaitNodesListForActionClosure(pause, nodesList))
    }

    /**
     * Builds the green inclusion menu: an add button plus five option buttons, each opening a
     * different inclusion form.
     */
    private fun setupIncludeMenu() {
        val t = Color.web("#00bfa5")
        val addButton = addOverButton(color = t)
        val nodesList = JFXNodesList()
        nodesList.spacing = 10.0
        nodesList.addAnimatedNode(addButton)
        waitNodesListForAction(addButton, nodesList)
        // Every option button starts 100 px to the left of its natural place.
        val transX = -100.0
        addOperationButton("Classes...", "-gardedor-light-green-0", "-gardedor-green-0", transX, nodesList) {
            editInclusionClassRule()
        }
        addOperationButton("Classes from packages...", "-gardedor-light-green-0", "-gardedor-green-0", transX, nodesList) {
            addClassRuleFromPackages()
        }
        addOperationButton("Methods by access modifiers...", "-gardedor-light-green-0", "-gardedor-green-0", transX, nodesList) {
            editMethodAccessModifierRule()
        }
        addOperationButton("Methods with exceptions...", "-gardedor-light-green-0", "-gardedor-green-0", transX, nodesList) {
            editInclusionMethodRule()
        }
        addOperationButton("Methods with formatters...", "-gardedor-light-green-0", "-gardedor-green-0", transX, nodesList) {
            editInclusionFormatterRule()
        }
        // The menu is stacked over the list, and the bindings below reposition it whenever the
        // list's bounds change.
        sp.children += nodesList
        // A StackPane centres its children, so shifting up by half the list height minus 5 puts
        // the menu near the top edge. A 400 px tall list gives -195.
        nodesList.translateYProperty().bind(Bindings.createDoubleBinding({
            5.0 - listRules.boundsInParent.height / 2
        }, listRules.boundsInParentProperty()))
        // Shifting right by half the list width minus 100 puts the menu near the right edge. A 600
        // px wide list gives 200.
        nodesList.translateXProperty().bind(Bindings.createDoubleBinding({
            -100.0 + listRules.boundsInParent.width / 2
        }, listRules.boundsInParentProperty()))
    }

    /**
     * Builds the red exclusion menu with the same layout as the inclusion menu, but with five
     * exclusion actions.
     */
    private fun setupExcludeMenu() {
        val addButton = addOverButton(color = DefaultAppSettings.UI_RED)
        val nodesList = JFXNodesList()
        nodesList.spacing = 10.0
        nodesList.addAnimatedNode(addButton)
        waitNodesListForAction(addButton, nodesList)
        val transX = -100.0
        addOperationButton("Classes...", "-gardedor-light-red-0", "-gardedor-red-0", transX, nodesList) {
            addExclusionClassRule()
        }
        addOperationButton("Methods...", "-gardedor-light-red-0", "-gardedor-red-0", transX, nodesList) {
            addExclusionMethodRule()
        }
        addOperationButton("Ignore exception...", "-gardedor-light-red-0", "-gardedor-red-0", transX, nodesList) {
            addIgnoreExceptionRule()
        }
        addOperationButton("Hot Methods...", "-gardedor-light-red-0", "-gardedor-red-0", transX, nodesList,
                UIDraftConfigurationSetupExcludeMenuClosure4(this))
        // The accessor exclusion needs no form: a ready-made rule goes straight to addOrEditRules
        // with no edited rule.
        addOperationButton("Method accessors", "-gardedor-light-red-0", "-gardedor-red-0", transX, nodesList) {
            addOrEditRules(null, listOf(Rule.createExcludeAccessorsRule()))
        }
        sp.children += nodesList
        nodesList.translateYProperty().bind(Bindings.createDoubleBinding({
            5.0 - listRules.boundsInParent.height / 2
        }, listRules.boundsInParentProperty()))
        // This uses -50 instead of -100, so the exclusion menu sits 50 px to the right of the
        // inclusion menu. A 600 px wide list gives 250 here against 200 there.
        nodesList.translateXProperty().bind(Bindings.createDoubleBinding({
            -50.0 + listRules.boundsInParent.width / 2
        }, listRules.boundsInParentProperty()))
    }

    /**
     * Replaces the contents of lv with the entries of source that match value. The selection is
     * cleared first, so no stale selection survives the swap.
     */
    internal fun <T> filterEntries(value: String, lv: ListView<T>, source: Collection<T>?,
                          filter: (T, String) -> Boolean) {
        lv.selectionModel.clearSelection()
        lv.items.clear()
        // The query is trimmed and lowercased before matching, so "  Foo " becomes "foo". The
        // filter lambda receives this normalised form.
        val searchPattern = value.trim().toLowerCase()
        // An empty or blank query restores every entry. A null source leaves the list empty in
        // both branches.
        if (searchPattern.isEmpty()) {
            source?.let {
                lv.items.addAll(it)
            }
            return
        }
        source?.let {
            it.filter { e -> filter(e, searchPattern) }.forEach {
                lv.items += it
            }
        }
    }

    @FXML
    fun onSaveClicked() {
        // Saving is deferred to a later pulse of the JavaFX application thread.
        Platform.runLater(UIDraftConfigurationOnSaveClickedClosure(this))
    }

    /**
     * Before asking to activate, the draft is checked first for collisions and then for
     * completeness. On failure an error is shown and the conflicts view is opened.
     */
    @FXML fun onDeployClicked() {
        // A true result here means collisions were found.
        if (configuration.validateCollisions()) {
            showError(rootStackPane, "Activate configuration",
                    "Unable to activate configuration." +
                            " Some rules collisions have been detected." +
                            " Please, make sure you have no contradictions in your rule set.")
            showConflicts()
            return
        }
        // Completeness requires at least one enabled class-level inclusion rule and one enabled
        // method-level inclusion rule, as the error text states.
        if (!configuration.validateCompleteness()) {
            showError(rootStackPane, "Activate configuration",
                    "There must be at least one class and method level enabled inclusion rules." +
                            " Please, check your rules and try again.")
            showConflicts()
            return
        }
        // The confirmation's cancel button is "No". Activation runs only from the "Yes" action.
        val alert = UIAlert(rootStackPane, "Activate Configuration",
                "This operation will save and activate the configuration." +
                " It will make all the attached agents reload their configuration. " +
                "This can degrade your application performance temporarily.",
                "No")
        alert.addAction("Yes") { UIDraftConfigurationOnDeployClickedInlinedApplyLambda1(this).invoke() }
        alert.show()
    }

    @FXML fun onCloneClicked() {
        parent.cloneConfiguration(configuration.draft)
    }

    @FXML fun onExportClicked() {
        parent.exportAction(configuration.draft)
    }

    /**
     * Opens the formatter inclusion form prefilled with a copy of the selected rule, so the
     * original stays in the draft unchanged.
     */
    @FXML
    fun createSimilarRule() {
        // Repeats the popup's check for the case where the action is reached while disabled.
        if (createSimilar.isDisable) return
        val r = listRules.selectionModel.selectedItem ?: return
        editInclusionFormatterRule(r.copy())
    }

    @FXML
    fun removeSelectedRules() {
        val selected = listRules.selectionModel.selectedItems ?: return
        if (selected.isEmpty()) return
        removeRules(selected)
    }

    /**
     * Removal waits for the "Yes" action of the confirmation. Cancelling leaves both the draft and
     * the view unchanged.
     */
    internal fun removeRules(rules: List<Rule>) {
        val alert = UIAlert(parentStackPane, "Remove Rules",
                "Are you sure you want to remove the selected rules?")
        alert.addAction("Yes") {
            // Rules are removed from the draft first and then from the view. Removing only from
            // the view would let the next reload or rebuild bring them back.
            configuration.draft.instrumentationRules.removeAll(rules)
            listRules.items.removeAll(rules)
            listRules.selectionModel.clearSelection()
        }
        alert.show()
    }

    /**
     * Writes the toggle state straight into the draft.
     */
    @FXML
    fun cpuCheck() {
        val c = configuration.draft
        c.isCPUEnabled = cpuTime.isSelected
    }

    @FXML
    fun generateGradle() {
        generateFormatters(listRules.items, EXPORT_PROJECT_TYPE.GRADLE)
    }

    @FXML
    fun generateMaven() {
        generateFormatters(listRules.items, EXPORT_PROJECT_TYPE.MAVEN)
    }

    /**
     * Every item in the view counts as either class-level or method-level. For example, three
     * class rules and two method rules give 3 and 2.
     */
    private fun countRulesAndUpdate() {
        var cls = 0
        var mth = 0
        listRules.items.forEach {
            if (it.isClassLevel()) {
                cls++
            } else {
                mth++
            }
        }
        classesCount.set(cls)
        methodsCount.set(mth)
    }

    /**
     * Fills the view from the draft and rewires all bindings. It can run more than once, so each
     * binding step first undoes the earlier one where needed.
     */
    fun reload() {
        listRules.items.clear()
        val c = configuration.draft
        // The MBean label tracks the size of the JMX list through a binding, so it updates without
        // further calls.
        mbeansCnt.textProperty().bind(Bindings.format("%d",
                Bindings.size(jmxController.listView().items)))
        // The binding is made before the toggle is set from the draft, so that value also reaches
        // configuration.cpuEnabled.
        configuration.cpuEnabled.bind(cpuTime.selectedProperty())
        cpuTime.isSelected = c.isCPUEnabled
        // The draft list is sorted in place, so the view and later rebuilds share one order.
        c.instrumentationRules.sort()
        // Every rule gets a fresh RuleExtension as its userObject before it is shown.
        c.instrumentationRules.forEach {
            it.userObject = RuleExtension(it)
        }
        // On the first reload the property is unbound, so it takes the draft's threshold. On later
        // reloads it is still bound to thresholdValue, so it is only unbound and keeps its current
        // value.
        if (configuration.threshold.isBound) {
            configuration.threshold.unbind()
        } else {
            configuration.threshold.set(c.threshold.toInt())
        }
        // The text field shows the resolved value, and the property is then bound to the field's
        // integer value.
        threshold.text = configuration.threshold.get().toString()
        configuration.threshold.bind(thresholdValue.asObject())
        if (configuration.period.isBound) {
            configuration.period.unbind()
        } else {
            // The draft keeps jmxPeriod in milliseconds, while the period field works in seconds,
            // so 30000 ms becomes 30.
            configuration.period.set(TimeUnit.SECONDS.convert(c.jmxPeriod, TimeUnit.MILLISECONDS).toInt())
        }
        period.text = configuration.period.get().toString()
        configuration.period.bind(periodValue.asObject())
        // Items are added after the bindings are made, so the list listener recounts them. The
        // next line recounts as well.
        listRules.items += c.instrumentationRules
        countRulesAndUpdate()
        // The label is unbound before being rebound, so repeated reloads leave a single string
        // binding.
        if (classesCnt.textProperty().isBound) {
            classesCnt.textProperty().unbind()
        }
        classesCnt.textProperty().bind(Bindings.createStringBinding({
            classesCount.get().toString()
        }, classesCount))
        if (methodsCnt.textProperty().isBound) {
            methodsCnt.textProperty().unbind()
        }
        methodsCnt.textProperty().bind(Bindings.createStringBinding({
            methodsCount.get().toString()
        }, methodsCount))
        jmxController.reload()
    }

    /**
     * Releases the three configuration bindings that reload creates, so configuration no longer
     * follows this controller's fields.
     */
    fun destroy() {
        if (configuration.threshold.isBound) {
            configuration.threshold.unbind()
        }
        if (configuration.cpuEnabled.isBound) {
            configuration.cpuEnabled.unbind()
        }
        if (configuration.period.isBound) {
            configuration.period.unbind()
        }
    }

    //
    // Actions
    //

    // Add or edit rule

    fun excludeFromConfiguration(name: String, excludeMethod: Boolean) {
        // Builds a new rule for name, typed by method or class, and opens it in the exclusion
        // form.
        val type = if (excludeMethod) Rule.TYPE.METHOD_NAME else Rule.TYPE.CLASS_NAME
        editExclusionClassMethodRule(Rule(name, true, type))
    }

    /**
     * Opens the formatter inclusion form prefilled with the given class name, method name and
     * signature, against the draft rules and the shared formatter set.
     */
    fun addToConfiguration(className: String, methodName: String,
                           methodSignature: String) {
        val rules = configuration.draft.instrumentationRules
        FormatterInclusion(className, methodName, methodSignature, rootStackPane,
                rules, importedFormatters, UIDraftConfigurationAddToConfigurationClosure(this)).show()
    }

    /**
     * Class-level rules go to the class form. Method access and method exception rules go to the
     * exception form. Other FormattedRules go to the formatter form. Any other rule opens nothing.
     */
    private fun editInclusionRule(rule: Rule) {
        if (rule.isClassLevel()) {
            editInclusionClassRule(rule)
            return
        }
        if (rule.type == Rule.TYPE.METHOD_ACCESS || rule.type == Rule.TYPE.METHOD_EXCEPTION) {
            editInclusionMethodRule(rule)
            return
        }
        if (rule is FormattedRule) editInclusionFormatterRule(rule)
    }

    private fun addIgnoreExceptionRule() {
        val type = Rule.TYPE.CLASS_EXCEPTION
        val rules = configuration.draft.instrumentationRules
        ClassMethodExclusion(rootStackPane,
                null, type, rules,
                UIDraftConfigurationAddIgnoreExceptionRuleClosure(this)).show()
    }

    private fun addExclusionClassRule() {
        val type = Rule.TYPE.CLASS_NAME
        val rules = configuration.draft.instrumentationRules
        ClassMethodExclusion(rootStackPane,
                null, type, rules,
                UIDraftConfigurationAddExclusionClassRuleClosure(this)).show()
    }

    private fun addExclusionMethodRule() {
        val type = Rule.TYPE.METHOD_NAME
        val rules = configuration.draft.instrumentationRules
        ClassMethodExclusion(rootStackPane,
                null, type, rules,
                UIDraftConfigurationAddExclusionMethodRuleClosure(this)).show()
    }

    /**
     * Reuses the exclusion form for editing, keeping the rule's existing type.
     */
    private fun editExclusionClassMethodRule(rule: Rule) {
        val type = rule.type
        val rules = configuration.draft.instrumentationRules
        ClassMethodExclusion(rootStackPane, rule, type,
                rules, UIDraftConfigurationEditExclusionClassMethodRuleClosure(this)).show()
    }

    private fun addClassRuleFromPackages() {
        packagesList.show()
    }

    /**
     * With no rule this opens an empty form for a new class inclusion. With a rule it edits that
     * rule.
     */
    private fun editInclusionClassRule(rule: Rule? = null) {
        val rules = configuration.draft.instrumentationRules
        ClassInclusion(rootStackPane, rule, rules,
                UIDraftConfigurationEditInclusionClassRuleClosure(this)).show()
    }

    /**
     * A null rule means a new formatter rule. createSimilarRule passes a copy here.
     */
    private fun editInclusionFormatterRule(rule: Rule? = null) {
        val rules = configuration.draft.instrumentationRules
        FormatterInclusion(rootStackPane, rule, rules,
                importedFormatters, UIDraftConfigurationEditInclusionFormatterRuleClosure(this)).show()
    }

    private fun editInclusionMethodRule(rule: Rule? = null) {
        val rules = configuration.draft.instrumentationRules
        MethodException(rootStackPane, rule, rules,
                UIDraftConfigurationEditInclusionMethodRuleClosure(this)).show()
    }

    private fun editMethodAccessModifierRule() {
        MethodAccessModifierInclusion(rootStackPane,
                UIDraftConfigurationEditMethodAccessModifierRuleClosure(this)).show()
    }

    /**
     * Exports custom formatter methods to a file chosen by the user. By default this is a plain
     * export; Gradle or Maven are chosen through project.
     */
    private fun generateFormatters(selected: List<Rule>?, project: EXPORT_PROJECT_TYPE = EXPORT_PROJECT_TYPE.NONE) {
        if (selected == null || selected.isEmpty()) return
        // Only FormattedRules whose formatter is not "standard" qualify. Three rules with one
        // custom formatter leave one.
        val filtered = selected.filter { it is FormattedRule && it.formatter != "standard" }
        val rules = filtered.toList()
        if (rules.isEmpty()) {
            showError(parentStackPane, "Generate formatters", "Only custom formatters can be generated.")
            return
        }
        // The methods list is handed to the per-rule closure. The emptiness check after it decides
        // whether anything can be exported.
        val methods = mutableListOf<Method>()
        rules
                .stream()
                .forEach(UIDraftConfigurationGenerateFormattersClosure(methods))
        if (methods.isEmpty()) {
            val errMsg = i18Bundle.getString("alert.context.conf.gen.formatters.empty")
            showError(parentStackPane, "Generate formatters", errMsg)
            return
        }
        val fileChooser = FileChooser()
        fileChooser.title = "Export Formatters"
        // The save dialog is owned by the window of this view. Cancelling returns null and nothing
        // is exported.
        val selectedFile = fileChooser.showSaveDialog(rootBox.scene.window)
        if (selectedFile != null) {
            // The export runs on a later pulse, and its boolean result chooses between the success
            // message and the failure message.
            Platform.runLater {
                val ret = when (project) {
                    EXPORT_PROJECT_TYPE.NONE -> Exporter.exportFormatters(selectedFile, methods)
                    EXPORT_PROJECT_TYPE.GRADLE -> Exporter.exportToGradle(selectedFile, methods)
                    EXPORT_PROJECT_TYPE.MAVEN -> Exporter.exportToMaven(selectedFile, methods)
                }
                if (ret) {
                    showInfo(parentStackPane, "Export formatters",
                            i18Bundle.getString("alert.header.conf.gen.formatters.success"))
                } else {
                    showError(parentStackPane, "Export formatters",
                            i18Bundle.getString("alert.header.conf.gen.formatters.failure"))
                }
            }
        }
    }

    // Called after add or edit.
    internal fun addOrEditRules(editedRule: Rule?, rules: List<Rule>): Boolean {
        // Editing means replacing: the edited rule is removed from the draft before the new rules
        // are added. The result is true in every case.
        if (editedRule != null && configuration.draft
                        .instrumentationRules.contains(editedRule)) {
            configuration.draft.instrumentationRules.remove(editedRule)
        }
        addNewRules(rules)
        return true
    }

    internal fun addNewRules(rules: List<Rule>) {
        // Rules already in the draft are skipped. Each remaining rule is added to the draft and
        // then pushed to the view.
        val cRules = configuration.draft.instrumentationRules
        rules.filter { !cRules.contains(it) }
                .forEach {
                    cRules += it
                    addNewRuleToView(it)
                }
        // This is called for its effect on the configuration; its result is not read here.
        configuration.validateCollisions()
        FXCollections.sort(listRules.items)
    }

    private fun addNewRuleToView(r: Rule) {
        // Rebuilding the view from the full draft drops any search filter and makes the new rule
        // selectable before it is selected.
        r.userObject = RuleExtension(r)
        listRules.items.clear()
        listRules.items += configuration.draft.instrumentationRules
        listRules.selectionModel.select(r)
        Platform.runLater(UIDraftConfigurationAddNewRuleToViewInlinedWithLambda1(listRules, this, r))
    }

    /**
     * Clears the search, lists every draft rule and switches to the first tab, so problem rules
     * are visible after a failed deploy.
     */
    internal fun showConflicts() {
        searchEntryRules.text = null
        listRules.items.clear()
        listRules.items += configuration.draft.instrumentationRules
        tabs.selectionModel.select(0)
    }
}
