/*
 * Drives the editing screen for a configuration's draft: a rule list with search, add and edit
 * menus, threshold and period fields, a CPU toggle and an embedded JMX pane. initialize wires list
 * events, search fields and the two floating menus once the FXML fields are injected; reload then
 * copies the draft into the view and binds the configuration's threshold, period and CPU
 * properties to this screen's values, and destroy undoes those bindings. Rule dialogs receive the
 * draft's rule list and hand their results back through addOrEditRules or addNewRules. Those
 * methods update the draft first and then rebuild the list view from it.
 */
package com.gardedor.ws.ui.configurations

import com.gardedor.core.protocol.rules.FormattedRule
import com.gardedor.core.protocol.rules.Rule
import com.gardedor.ws.i18Bundle
import com.gardedor.ws.export.ExportProjectType
import com.gardedor.ws.export.Exporter
import com.gardedor.ws.fdbc.manager.Configuration
import com.gardedor.ws.misc.addOverButton
import com.gardedor.ws.misc.bindTextFieldValue
import com.gardedor.ws.model.SuperConfiguration
import com.gardedor.ws.ui.ViewController
import com.gardedor.ws.ui.common.UiAlert
import com.gardedor.ws.ui.common.UIBusy
import com.gardedor.ws.ui.common.showError
import com.gardedor.ws.ui.common.showInfo
import com.gardedor.ws.ui.configurations.instrumentation.UIIPackages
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
import java.util.concurrent.Callable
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
import javafx.scene.input.KeyEvent
import javafx.scene.input.MouseEvent
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.stage.FileChooser
import javafx.stage.WindowEvent
import javafx.util.Duration

/**
 * Needs initialize to run before reload, and reload to run before destroy, since reload uses
 * controls and bindings that initialize and the FXML load set up.
 */
class UIDraftConfiguration(val configuration: SuperConfiguration, private val parentStackPane: StackPane, internal val parent: UIConfigurationDetails) : ViewController("configurations/Draft") {

    @FXML
    internal lateinit var listRules: ListView<Rule>

    @FXML
    private lateinit var classesCnt: Label

    @FXML
    private lateinit var methodsCnt: Label

    @FXML
    private lateinit var threshold: TextField

    @FXML
    private lateinit var period: TextField

    @FXML
    internal lateinit var rootStackPane: StackPane

    @FXML
    internal lateinit var rootBox: VBox

    @FXML
    private lateinit var jmxPane: VBox

    @FXML
    internal lateinit var rulesVBox: VBox

    /**
     * Both counters are recomputed from the visible list items by countRulesAndUpdate, and reload
     * binds the two count labels to them.
     */
    private val classesCount = SimpleIntegerProperty(0)

    private val methodsCount = SimpleIntegerProperty(0)

    @FXML
    private lateinit var mbeansCnt: Label

    /**
     * Created on first access, which is in initialize, so rootStackPane is already injected by
     * then; touching it before the FXML is loaded would hit an uninitialized lateinit field.
     */
    internal val jmxController: UIJMX by lazy {
        val c = UIJMX(configuration, rootStackPane)
        VBox.setVgrow(c.root, Priority.ALWAYS)
        c
    }

    @FXML
    private lateinit var cpuTime: JFXToggleButton

    @FXML
    private lateinit var sp: StackPane

    /**
     * These hold the numbers that bindTextFieldValue parses from the threshold and period fields;
     * reload binds the configuration's threshold and period to them.
     */
    private val thresholdValue = SimpleIntegerProperty(0)

    private val periodValue = SimpleIntegerProperty(0)

    @FXML
    internal lateinit var searchEntryRules: TextField

    @FXML
    internal lateinit var searchEntryMBeans: TextField

    /**
     * Passed by reference to every FormatterInclusion dialog, so formatter names gathered in one
     * dialog are seen by later ones; insertion order is kept and duplicates are dropped.
     */
    private val importedFormatters = LinkedHashSet<String>()

    @FXML
    private lateinit var tabs: JFXTabPane

    @FXML
    private lateinit var instrumentationListPopup: ContextMenu

    @FXML
    internal lateinit var createSimilar: MenuItem

    internal val busy = UIBusy()

    private val packagesList: UIIPackages by lazy(UIDraftConfigurationPackagesListClosure2(this))

    override val root: Parent by fxml()

    internal var selectedRule: Rule? = null

    override fun initialize() {

        // Threshold input is limited to 0..16777215. The period floor is the millisecond minimum
        // divided by 1000 with integer division, so any fraction of a second is dropped.
        bindTextFieldValue(threshold, thresholdValue, 0, 16777215)
        bindTextFieldValue(period, periodValue, Configuration.JMX_PERIOD_MIN.toInt() / 1000, Int.MAX_VALUE)
        // A fixed cell height lets the list lay out without measuring each cell; selection allows
        // several rules so they can be deleted together.
        listRules.setFixedCellSize(120.0)
        listRules.selectionModel.selectionMode = SelectionMode.MULTIPLE
        listRules.selectionModel.selectedItemProperty().addListener(UIDraftConfigurationInitializeClosure(this))

        jmxPane.children.add(jmxController.root)

        // The counts are recomputed after every change to the list items, including the clear and
        // addAll that reload and the filters perform.
        listRules.items.addListener(object : ListChangeListener<Rule> {
            override fun onChanged(change: ListChangeListener.Change<out Rule>) {
                var modified = false
                while (change.next() && !modified) {
                    if (change.wasAdded() || change.wasRemoved()) {
                        modified = true
                    }
                }
                countRulesAndUpdate()
            }
        })

        listRules.setOnMouseClicked(object : EventHandler<MouseEvent> {
            override fun handle(event: MouseEvent) {

                // Only an exact double click opens an editor; single and triple clicks are
                // ignored.
                if (2 != event.clickCount)
                    return

                val rule = listRules.selectionModel.selectedItem ?: return
                // Access-modifier and accessor rules get a notice instead of an editor; they can
                // only be added or deleted.
                if (rule.type == Rule.TYPE.METHOD_ACCESS || rule.type == Rule.TYPE.METHOD_ACCESSOR) {
                    showInfo(parentStackPane, "Edit rule", "This rule cannot be edited. You can only add or delete it.")
                    return
                }

                if (!rule.isExclusion) {
                    //inclusion
                    editInclusionRule(rule)
                } else {
                    //exclusion
                    editExclusionClassMethodRule(rule)
                }

            }
        })

        listRules.onKeyReleased = object : EventHandler<KeyEvent> {
            override fun handle(event: KeyEvent) {
                // Key release, not key press, triggers removal; removeSelectedRules still asks for
                // confirmation before anything is deleted.
                if (event.code == KeyCode.DELETE || event.code == KeyCode.BACK_SPACE) {
                    removeSelectedRules()
                }
            }
        }

        instrumentationListPopup.onShowing = object : EventHandler<WindowEvent> {
            override fun handle(event: WindowEvent?) {
                // With nothing selected the menu item keeps its previous state. Otherwise it is
                // disabled unless exactly one rule is selected and that rule is a FormattedRule.
                val selected = listRules.selectionModel.selectedItems
                if (selected != null && selected.isNotEmpty()) {
                    createSimilar.isDisable = selected.size > 1 || selected[0] !is FormattedRule
                }
            }
        }

        listRules.cellFactory = UIDraftConfigurationInitializeClosure6(this)


        // One 300 ms pause is shared by the rule search and the MBean search listeners.
        val pause = PauseTransition(Duration.millis(300.0))

        searchEntryRules.focusedProperty().addListener(UIDraftConfigurationInitializeClosure7(this))
        searchEntryRules.textProperty().addListener(object : ChangeListener<String> {

            override fun changed(observable: ObservableValue<out String>?, oldValue: String?, newValue: String?) {
                // Every keystroke passes the current draft rule list as the search source, so the
                // results reflect rules added since the last reload.
                parent.onRuleSearch(pause, newValue, listRules, configuration.draft.instrumentationRules)
            }
        })

        searchEntryMBeans.focusedProperty().addListener(UIDraftConfigurationInitializeClosure9<Boolean>(this))
        searchEntryMBeans.textProperty().addListener(UIDraftConfigurationInitializeClosure10(this, pause))

        setupIncludeMenu()
        setupExcludeMenu()
    }

    /**
     * bg and fg are inserted as-is into inline CSS, so they can be looked-up colour names from the
     * stylesheet, as the menus pass, or literal colours.
     */
    private fun addOperationButton(label: String, bg: String, fg: String, transX: Double, nodesList: JFXNodesList, onClicked: () -> Unit) {
        val btn = JFXButton(label)
        btn.buttonType = JFXButton.ButtonType.RAISED
        btn.styleClass.add("animated-option-button")
        btn.translateX = transX
        btn.style = "-fx-background-color: $bg; -fx-text-fill: $fg; -fx-font-family: 'Roboto';"
        btn.onAction = UIDraftConfigurationAddOperationButtonInlinedApplyLambda1(transX, bg, fg, nodesList, onClicked)
        nodesList.addAnimatedNode(btn)
    }


    /**
     * Each call makes its own 300 ms pause and attaches it, with the node list, to the trigger
     * button's focus listener.
     */
    private fun waitNodesListForAction(button: Button, nodesList: JFXNodesList) {
        val transit = PauseTransition(Duration.millis(300.0))
        button.focusedProperty().addListener(UIDraftConfigurationWaitNodesListForActionClosure<Boolean>(transit, nodesList))
    }

    private fun setupIncludeMenu() {
        val color = Color.web("#00bfa5")

        // The first node added to a JFXNodesList is its trigger button; each option button added
        // afterwards joins the animated menu.
        val but = addOverButton(c = color)
        val nodesList = JFXNodesList()
        nodesList.spacing = 10.0
        nodesList.addAnimatedNode(but)
        waitNodesListForAction(but, nodesList)

        val translateX = -100.0
        addOperationButton("Classes...", "-gardedor-light-green-0", "-gardedor-green-0", translateX, nodesList) {
            this.editInclusionClassRule()
        }

        addOperationButton("Classes from packages...", "-gardedor-light-green-0", "-gardedor-green-0", translateX, nodesList) {
            this.addClassRuleFromPackages()
        }


        addOperationButton("Methods by access modifiers...", "-gardedor-light-green-0", "-gardedor-green-0", translateX, nodesList) {
            this.editMethodAccessModifierRule()
        }

        addOperationButton("Methods with exceptions...", "-gardedor-light-green-0", "-gardedor-green-0", translateX, nodesList) {
            this.editInclusionMethodRule()
        }

        addOperationButton("Methods with formatters...", "-gardedor-light-green-0", "-gardedor-green-0", translateX, nodesList) {
            this.editInclusionFormatterRule()
        }

        sp.children.add(nodesList) // StackPane

        // A StackPane centres its children, so these offsets move the menu from the centre to near
        // the list's top-right edge. For a list 400 high and 600 wide: Y = 5 - 200 = -195 and X =
        // -100 + 300 = 200. The bindings follow later size changes.
        nodesList.translateYProperty().bind(Bindings.createDoubleBinding(Callable { 5.0 - listRules.boundsInParent.height / 2 }, listRules.boundsInParentProperty()))
        nodesList.translateXProperty().bind(Bindings.createDoubleBinding(Callable { -100.0 + listRules.boundsInParent.width / 2 }, listRules.boundsInParentProperty()))
    }

    private fun setupExcludeMenu() {

        val but = addOverButton(c = DefaultAppSettings.UI_RED)
        val nodesList = JFXNodesList()
        nodesList.spacing = 10.0
        nodesList.addAnimatedNode(but)
        waitNodesListForAction(but, nodesList)

        val translateX = -100.0

        // Every option here opens an exclusion dialog, except the accessor option, which adds one
        // fixed rule directly.
        addOperationButton("Classes...", "-gardedor-light-red-0", "-gardedor-red-0", translateX, nodesList) {
            this.addExclusionClassRule()
        }

        addOperationButton("Methods...", "-gardedor-light-red-0", "-gardedor-red-0", translateX, nodesList) {
            this.addExclusionMethodRule()
        }

        addOperationButton("Ignore exception...", "-gardedor-light-red-0", "-gardedor-red-0", translateX, nodesList) {
            this.addIgnoreExceptionRule()
        }

        addOperationButton("Hot Methods...", "-gardedor-light-red-0", "-gardedor-red-0", translateX, nodesList, UIDraftConfigurationSetupExcludeMenuClosure4(this))

        addOperationButton("Method accessors", "-gardedor-light-red-0", "-gardedor-red-0", translateX, nodesList) {
            // Goes through addOrEditRules with no edited rule. If an equal accessor rule is
            // already in the draft, addNewRules filters it out and nothing changes.
            val list = listOf(Rule.createExcludeAccessorsRule())
            addOrEditRules(null, list)
        }

        sp.children.add(nodesList)

        nodesList.translateYProperty().bind(Bindings.createDoubleBinding(Callable { 5.0 - listRules.boundsInParent.height / 2 }, listRules.boundsInParentProperty()))
        // Same vertical placement as the include menu, but -50 instead of -100 puts this menu 50
        // px further right. With a 600-wide list, X = 250 against 200.
        nodesList.translateXProperty().bind(Bindings.createDoubleBinding(Callable { -50.0 + listRules.boundsInParent.width / 2 }, listRules.boundsInParentProperty()))


    }


    /**
     * Clears the selection before the items so no stale selection points into the rebuilt list.
     * Leading and trailing characters up to a space are trimmed and the text is lowercased. Empty
     * text restores the whole source; otherwise the predicate gets the lowercased text, so it must
     * compare case-insensitively itself. A null source leaves the list empty either way.
     */
    internal fun <T> filterEntries(value: String, lv: ListView<T>, source: Collection<T>?, filter: (T, String) -> Boolean) {
        lv.selectionModel.clearSelection()
        lv.items.clear()
        val text = value.trim { it <= ' ' }.toLowerCase()
        if (text.isEmpty()) {
            if (source != null) {
                lv.items.addAll(source)
            }
        } else {
            source?.filter { filter(it, text) }
                ?.forEach {
                    lv.items.add(it)
                }
        }

    }

    @FXML
    fun onSaveClicked() {

        // Saving is queued to run later on the FX application thread instead of inside the click
        // handler.
        Platform.runLater(UIDraftConfigurationOnSaveClickedClosure(this))

    }

    @FXML
    fun onDeployClicked() {
        // A true result from validateCollisions is treated as "collisions found", and it is
        // checked before completeness. Each failure resets the view through showConflicts so every
        // rule is visible again.
        if (configuration.validateCollisions()) {
            showError(rootStackPane, "Activate configuration", "Unable to activate configuration. Some rules collisions have been detected. Please, make sure you have no contradictions in your rule set.")
            showConflicts()
            return
        }
        if (!configuration.validateCompleteness()) {
            showError(rootStackPane, "Activate configuration", "There must be at least one class and method level enabled inclusion rules. Please, check your rules and try again.")
            showConflicts()
            return
        }
        // Activation happens only through the "Yes" action; "No" closes the dialog and nothing
        // changes.
        val alert = UiAlert(rootStackPane, "Activate Configuration", "This operation will save and activate the configuration. It will make all the attached agents reload their configuration. This can degrade your application performance temporarily.", UiAlert.Type.Confirmation, "No")
        alert.addAction("Yes", 0, UIDraftConfigurationOnDeployClickedInlinedApplyLambda1(this))
        alert.show()
    }

    @FXML
    fun onCloneClicked() {
        parent.cloneConfiguration(configuration.draft)
    }

    @FXML
    fun onExportClicked() {
        parent.exportAction(configuration.draft)
    }


    @FXML
    fun createSimilarRule() {
        // The menu item can be disabled by the onShowing handler; this guard returns early when it
        // is.
        if (createSimilar.isDisable)
            return

        val selected = listRules.selectionModel.selectedItem ?: return
        // The copy is edited, so the selected rule stays unchanged in the draft, and the result
        // comes back as a new rule.
        val r = selected.copy()
        editInclusionFormatterRule(r)

    }


    /**
     * Only runs after confirmation. Rules are removed from the draft first, then from the view,
     * and then the selection is cleared.
     */
    internal fun removeRules(rules: List<Rule>) {
        val alert = UiAlert(parentStackPane, "Remove Rules", "Are you sure you want to remove the selected rules?", UiAlert.Type.Confirmation)
        alert.addAction("Yes") {
            configuration.draft.instrumentationRules.removeAll(rules)
            listRules.items.removeAll(rules)
            listRules.selectionModel.clearSelection()
        }
        alert.show()
    }


    @FXML
    fun removeSelectedRules() {
        // The live selection list is passed on, not a snapshot; an empty selection returns without
        // showing the confirmation.
        val selected = listRules.selectionModel.selectedItems ?: return
        if (selected.isEmpty())
            return
        removeRules(selected)

    }

    @FXML
    fun cpuCheck() {
        // Writes the toggle state straight into the draft, while reload keeps the configuration's
        // cpuEnabled bound to the same toggle.
        configuration.draft.isCPUEnabled = cpuTime.isSelected
    }

    @FXML
    fun generateGradle() {
        // Uses the items currently visible in the list, so an active search filter narrows what
        // gets exported.
        generateFormatters(listRules.items, ExportProjectType.GRADLE)
    }

    @FXML
    fun generateMaven() {
        generateFormatters(listRules.items, ExportProjectType.MAVEN)
    }


    /**
     * Counts only the visible items, so while a search is active the labels show filtered totals.
     * For example, 3 class-level and 2 other rules give 3 and 2.
     */
    private fun countRulesAndUpdate() {
        var cls = 0
        var mth = 0

        listRules.items.forEach {
            if (it.isClassLevel) {
                ++cls
            } else {
                ++mth
            }
        }

        classesCount.set(cls)
        methodsCount.set(mth)
    }

    fun reload() {

        // Clearing first means the items added below are not appended to a previous load's rules.
        listRules.items.clear()
        val c = configuration.draft

        // Rebinding on each reload replaces the previous binding; the label shows the number of
        // items in the JMX list view.
        mbeansCnt.textProperty().bind(Bindings.format("%d", Bindings.size(jmxController.listView().items)))

        configuration.cpuEnabled.bind(cpuTime.selectedProperty())
        cpuTime.isSelected = c.isCPUEnabled

        // The draft is sorted in place, so both the draft and the list view keep this order.
        c.instrumentationRules.sort()

        c.instrumentationRules.forEach {
            it.userObject = RuleExtension(it)
        }



        // On the first load the property is not bound and takes the draft's value. On later loads
        // it is only unbound and keeps the last edited value, because a bound property cannot be
        // set. Either way the text field is filled from it before it is bound again to the field's
        // number.
        if (configuration.threshold.isBound) {
            configuration.threshold.unbind()
        } else {
            configuration.threshold.set(c.threshold.toInt())
        }


        threshold.text = configuration.threshold.get().toString()
        configuration.threshold.bind(thresholdValue.asObject())


        if (configuration.period.isBound) {
            configuration.period.unbind()
        } else {
            // The draft stores the period in milliseconds and the screen shows seconds; for
            // example 60000 becomes 60, and 1500 becomes 1 because the conversion truncates.
            configuration.period.set(TimeUnit.SECONDS.convert(c.jmxPeriod, TimeUnit.MILLISECONDS).toInt())
        }


        period.text = configuration.period.get().toString()
        configuration.period.bind(periodValue.asObject())

        // Adding the items fires the list listener; the count update that follows keeps the labels
        // correct even before the label bindings are set up below.
        listRules.items.addAll(c.instrumentationRules)

        countRulesAndUpdate()

        // Any previous binding is released first, so repeated reloads leave a single binding on
        // each label.
        if (classesCnt.textProperty().isBound) {
            classesCnt.textProperty().unbind()
        }

        classesCnt.textProperty().bind(Bindings.createStringBinding(Callable { classesCount.get().toString() }, classesCount))

        if (methodsCnt.textProperty().isBound) {
            methodsCnt.textProperty().unbind()
        }

        methodsCnt.textProperty().bind(Bindings.createStringBinding(Callable { methodsCount.get().toString() }, methodsCount))

        jmxController.reload()
    }

    /**
     * Releases the three configuration properties so they stop following this screen's controls; a
     * later reload binds them again.
     */
    fun destroy() {
        if (configuration.threshold.isBound)
            configuration.threshold.unbind()

        if (configuration.cpuEnabled.isBound)
            configuration.cpuEnabled.unbind()

        if (configuration.period.isBound)
            configuration.period.unbind()
    }

    fun excludeFromConfiguration(name: String, excludeMethod: Boolean) {
        // Builds a method-name rule or a class-name rule for the given name and opens it in the
        // exclusion editor, so the user confirms it before it reaches the draft.
        val r = Rule(name, true, if (excludeMethod) Rule.TYPE.METHOD_NAME else Rule.TYPE.CLASS_NAME)
        editExclusionClassMethodRule(r)
    }

    fun addToConfiguration(className: String, methodName: String, methodSignature: String) {
        FormatterInclusion(className, methodName, methodSignature, rootStackPane, configuration.draft.instrumentationRules, importedFormatters, UIDraftConfigurationAddToConfigurationClosure(this)).show()
    }


    /**
     * Class-level rules go to the class editor. Access and exception method rules go to the
     * exception editor, formatted rules go to the formatter editor, and any other type opens
     * nothing.
     */
    private fun editInclusionRule(rule: Rule) {
        if (rule.isClassLevel) {
            //class inclusion
            this.editInclusionClassRule(rule)
            return
        }

        //method inclusion
        if (rule.type == Rule.TYPE.METHOD_ACCESS || rule.type == Rule.TYPE.METHOD_EXCEPTION) {
            this.editInclusionMethodRule(rule)
        } else if (rule is FormattedRule) {
            this.editInclusionFormatterRule(rule)
        }
    }

    private fun addIgnoreExceptionRule() {
        ClassMethodExclusion(rootStackPane, null, Rule.TYPE.CLASS_EXCEPTION, configuration.draft.instrumentationRules, UIDraftConfigurationAddIgnoreExceptionRuleClosure(this)).show()
    }

    private fun addExclusionClassRule() {
        ClassMethodExclusion(rootStackPane, null, Rule.TYPE.CLASS_NAME, configuration.draft.instrumentationRules, UIDraftConfigurationAddExclusionClassRuleClosure(this)).show()
    }

    private fun addExclusionMethodRule() {
        ClassMethodExclusion(rootStackPane, null, Rule.TYPE.METHOD_NAME, configuration.draft.instrumentationRules, UIDraftConfigurationAddExclusionMethodRuleClosure(this)).show()
    }

    private fun editExclusionClassMethodRule(rule: Rule) {
        ClassMethodExclusion(rootStackPane, rule, rule.type, configuration.draft.instrumentationRules, UIDraftConfigurationEditExclusionClassMethodRuleClosure(this)).show()
    }

    /**
     * The packages dialog is built on first use and reused after that.
     */
    private fun addClassRuleFromPackages() {
        packagesList.show()
    }

    /**
     * A null rule opens the dialog for a new rule; a non-null rule opens it for editing. The same
     * holds for the two editors below.
     */
    private fun editInclusionClassRule(rule: Rule? = null) {
        ClassInclusion(rootStackPane, rule, configuration.draft.instrumentationRules, UIDraftConfigurationEditInclusionClassRuleClosure(this)).show()
    }

    private fun editInclusionFormatterRule(rule: Rule? = null) {
        FormatterInclusion(rootStackPane, rule, configuration.draft.instrumentationRules, importedFormatters, UIDraftConfigurationEditInclusionFormatterRuleClosure(this)).show()
    }

    private fun editInclusionMethodRule(rule: Rule? = null) {
        MethodException(rootStackPane, rule, configuration.draft.instrumentationRules, UIDraftConfigurationEditInclusionMethodRuleClosure(this)).show()
    }

    private fun editMethodAccessModifierRule() {
        MethodAccessModifierInclusion(rootStackPane, UIDraftConfigurationEditMethodAccessModifierRuleClosure(this)).show()
    }

    private fun generateFormatters(selected: List<Rule>?, project: ExportProjectType? = null) {
        // A null or empty list returns silently. Rules whose formatter is "standard" are skipped,
        // and if only those remain an error is shown.
        if (selected == null || selected.isEmpty())
            return

        val list = selected.filter { it is FormattedRule && it.formatter != "standard" }.toList()
        if (list.isEmpty()) {
            showError(parentStackPane, "Generate formatters", "Only custom formatters can be generated.")
            return
        }

        // The closure fills this list; when it stays empty, a localized error is shown and no file
        // dialog opens.
        val methods = arrayListOf<FormattedRule>()
        list.stream().forEach(UIDraftConfigurationGenerateFormattersClosure(methods))
        if (methods.isEmpty()) {
            val message: String = i18Bundle.getString("alert.context.conf.gen.formatters.empty")
            showError(parentStackPane, "Generate formatters", message)
            return
        }


        val fileChooser = FileChooser()
        fileChooser.title = "Export Formatters"

        val selectedFile = fileChooser.showSaveDialog(rootBox.scene.window)
        // Cancelling the file dialog returns null and nothing is exported.
        if (selectedFile != null) {
            // the exporter reads the rules in their common form
            val exported = methods.map { com.gardedor.common.rules.Rule.decode(it.encode()) as com.gardedor.common.rules.FormattedRule }
            Platform.runLater {
                // A null project type writes plain formatters; GRADLE and MAVEN produce the
                // matching project layout. A boolean result picks a localized success or failure
                // message.
                val result = when (project) {
                    null -> Exporter.exportFormatters(selectedFile, exported)
                    ExportProjectType.GRADLE -> Exporter.exportToGradle(selectedFile, exported)
                    ExportProjectType.MAVEN -> Exporter.exportToMaven(selectedFile, exported)
                }


                if (result) {
                    val message: String = i18Bundle.getString("alert.header.conf.gen.formatters.success")
                    showInfo(parentStackPane, "Export formatters", message)
                } else {
                    val message: String = i18Bundle.getString("alert.header.conf.gen.formatters.failure")
                    showError(parentStackPane, "Export formatters", message)
                }
            }
        }
    }


    /**
     * The edited rule, if present in the draft, is removed before the new rules are added.
     * Re-saving a rule unchanged therefore removes it and re-adds it as new, instead of dropping
     * it as a duplicate. Returns true in every case.
     */
    internal fun addOrEditRules(editedRule: Rule?, rules: List<Rule>): Boolean {

        editedRule?.let {
            if (configuration.draft.instrumentationRules.contains(it))
                configuration.draft.instrumentationRules.remove(it)
        }
        addNewRules(rules)

        return true
    }

    internal fun addNewRules(rules: List<Rule>) {

        val cRules = configuration.draft.instrumentationRules
        // Duplicates are found with contains, that is by equality, so rules already in the draft
        // are neither added nor shown again.
        val newRules = rules.filter { !cRules.contains(it) }
        newRules.forEach {
            cRules.add(it)
            addNewRuleToView(it)
        }

        // Runs after every batch, and the view is sorted once at the end instead of after each
        // rule.
        configuration.validateCollisions()
        FXCollections.sort(listRules.items)
    }

    /**
     * Each added rule rebuilds the whole view from the draft, replacing any search-filtered
     * contents, and selects the new rule.
     */
    private fun addNewRuleToView(r: Rule) {
        r.userObject = RuleExtension(r)
        listRules.items.clear()
        listRules.items.addAll(configuration.draft.instrumentationRules)
        listRules.selectionModel.select(r)
        Platform.runLater(UIDraftConfigurationAddNewRuleToViewInlinedWithLambda1(listRules, this, r))
    }

    internal fun showConflicts() {
        // Clearing the search text fires the search listener. The items are then reset to the full
        // draft, and the first tab is selected.
        searchEntryRules.text = null
        listRules.items.clear()
        listRules.items.addAll(configuration.draft.instrumentationRules)
        tabs.selectionModel.select(0)
    }

}
