/*
 * Provides the editing screen for a draft profile, with two tabs: the profile's instrumentation
 * rules and its JMX MBeans. The backing data is profile.draft.instrumentationRules.
 * listRules.items is a separate display copy, and addNewRules, removeRules, reload and
 * showConflicts rebuild or trim it. The Include and Exclude animated menus open form dialogs, and
 * each dialog reports back through the view so it can add or replace rules. initialize must run
 * first, after FXML injection. reload then binds the profile's threshold, period, CPU and network
 * properties to this view's controls, and destroy releases them. Save and activation each run
 * their validations in a fixed order and stop at the first failure.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.common.rules.FormattedRule
import com.gardedor.common.rules.Rule
import com.gardedor.ws.Session
import com.gardedor.ws.extensions.bindTextFieldValue
import com.gardedor.ws.model.Profile
import com.gardedor.ws.model.SuperProfile
import com.gardedor.ws.model.User
import com.gardedor.ws.profilesRegistry
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.common.EmptyPane
import com.gardedor.ws.ui.common.UiAlert
import com.gardedor.ws.ui.common.showError
import com.gardedor.ws.ui.components.FeedbackButton
import com.gardedor.ws.ui.components.PopupMenu
import com.gardedor.ws.ui.components.SearchField
import com.gardedor.ws.ui.profiles.instrumentation.UiPackages
import com.gardedor.ws.ui.profiles.instrumentation.forms.UiClassInclusion
import com.gardedor.ws.ui.profiles.instrumentation.forms.UiClassMethodExclusion
import com.gardedor.ws.ui.profiles.instrumentation.forms.UiFormatterInclusion
import com.gardedor.ws.ui.profiles.instrumentation.forms.UiMethodAccessModifierInclusion
import com.gardedor.ws.ui.profiles.instrumentation.forms.UiMethodException
import com.gardedor.ws.ui.profiles.jmx.UiJMX
import com.jfoenix.controls.JFXButton
import com.jfoenix.controls.JFXNodesList
import com.jfoenix.controls.JFXToggleButton
import java.util.Locale
import java.util.concurrent.TimeUnit
import javafx.animation.FadeTransition
import javafx.animation.PauseTransition
import javafx.application.Platform
import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleIntegerProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.collections.FXCollections
import javafx.collections.ListChangeListener
import javafx.event.EventHandler
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.ListView
import javafx.scene.control.SelectionMode
import javafx.scene.control.TextField
import javafx.scene.input.KeyCode
import javafx.scene.input.MouseEvent
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.util.Duration

/**
 * parentStackPane hosts the delete confirmation alert, while the other dialogs use rootStackPane.
 * onRuleSearch receives the search text (possibly null), the rules list view and the full draft
 * rule list, and does whatever filtering the caller chooses.
 */
class DraftProfileView(
    val profile: SuperProfile,
    private val parentStackPane: StackPane,
    internal val onExport: () -> Unit,
    internal val onClone: () -> Unit,
    private val onRuleSearch: (String?, ListView<Rule>, List<Rule>) -> Unit
) : View("configurations/Draft") {

    @FXML
    internal lateinit var listRules: ListView<Rule>

    @FXML
    private lateinit var classesCnt: Label

    @FXML
    private lateinit var methodsCnt: Label

    @FXML
    internal lateinit var rootStackPane: StackPane

    @FXML
    private lateinit var jmxPane: VBox

    @FXML
    private lateinit var rulesVBox: VBox

    @FXML
    private lateinit var mbeansCnt: Label

    @FXML
    private lateinit var uiCpu: JFXToggleButton

    @FXML
    private lateinit var uiNet: JFXToggleButton

    @FXML
    internal lateinit var rulesPane: StackPane

    @FXML
    private lateinit var editor: Label

    @FXML
    private lateinit var editDate: Label

    @FXML
    private lateinit var profileName: Label

    @FXML
    private lateinit var uiTabLabels: HBox

    @FXML
    private lateinit var uiRulesLabel: Label

    @FXML
    private lateinit var uiJmxLabel: Label

    @FXML
    private lateinit var uiRulesTab: VBox

    @FXML
    private lateinit var uiJmxTab: VBox

    @FXML
    private lateinit var uiTabs: StackPane

    @FXML
    private lateinit var uiDuration: TextField

    @FXML
    private lateinit var uiOptionsBar: HBox

    @FXML
    private lateinit var uiPeriod: TextField

    /**
     * Holds the last selected rule. The selection listener assigns it on a later pulse, so it
     * briefly trails the list's selection.
     */
    private var selectedRule: Rule? = null

    /**
     * A listener added in initialize makes every change of this value call switchTab. Setting it
     * to the value it already has fires nothing.
     */
    private val selectedTab = SimpleObjectProperty(Tab.RULES)

    /**
     * Recomputed by countRulesAndUpdate from listRules.items rather than from the draft, then
     * bound as text into classesCnt and methodsCnt during reload.
     */
    private val classesCount = SimpleIntegerProperty(0)
    private val methodsCount = SimpleIntegerProperty(0)

    /**
     * bindTextFieldValue writes the typed numbers into these. reload binds profile.threshold and
     * profile.period to them, so edits typed in the fields reach the profile.
     */
    private val thresholdValue = SimpleIntegerProperty(0)
    private val periodValue = SimpleIntegerProperty(0)

    /**
     * Created on first access. initialize triggers that when it puts the controller's root into
     * jmxPane.
     */
    private val jmxController: UiJMX by lazy(DraftProfileViewJmxControllerClosure2(this))

    /**
     * One set is passed to every UiFormatterInclusion dialog opened from this view, whether from
     * addToProfile or editInclusionFormatterRule, so it outlives any single dialog.
     */
    private val importedFormatters = mutableSetOf<String>()

    private val packagesList: UiPackages by lazy(DraftProfileViewPackagesListClosure2(this))

    /**
     * Built on the first showOptions call. The six menu actions each receive this view.
     */
    private val optionsPopup by lazy {
        PopupMenu(200.0).apply {
            addMenuItem("Clone...", "streamline-icon-common-file-double-3@32x32.png", action = DraftProfileViewOptionsPopupClosure2x1x1(this@DraftProfileView))
            addMenuItem("Export to File...", "streamline-icon-harddrive-download@32x32.png", action = DraftProfileViewOptionsPopupClosure2x1x2(this@DraftProfileView))
            addMenuItem("Save on Server...", "streamline-icon-server-upload-menu@32x32.png", action = DraftProfileViewOptionsPopupClosure2x1x3(this@DraftProfileView))
            addMenuItem("Activate...", "streamline-icon-space-rocket-flying-menu@32x32.png", action = DraftProfileViewOptionsPopupClosure2x1x4(this@DraftProfileView))
            addMenuItem("Generate Gradle Project...", "streamline-icon-file-java@32x32.png", action = DraftProfileViewOptionsPopupClosure2x1x5(this@DraftProfileView))
            addMenuItem("Generate Maven Project...", "streamline-icon-file-java@32x32.png", action = DraftProfileViewOptionsPopupClosure2x1x6(this@DraftProfileView))
        }
    }

    override val root: Parent by fxml()

    override fun initialize() {
        uiCpu.isDisableAnimation = true
        uiCpu.isDisableVisualFocus = true

        uiNet.isDisableAnimation = true
        uiNet.isDisableVisualFocus = true

        // The search field is inserted into this bar below, so users without ManageProfiles lose
        // search as well as the options.
        uiOptionsBar.isVisible = Session.hasPermission(User.Permission.ManageProfiles)

        // Accepts durations from 0 up to 16777215.
        uiDuration.bindTextFieldValue(thresholdValue, 0, 16777215)

        // The minimum is JMX_PERIOD_MIN converted from milliseconds to whole seconds, matching
        // reload's seconds conversion of jmxPeriod. For example, a minimum of 5000 ms would allow
        // 5 and up.
        uiPeriod.bindTextFieldValue(periodValue, Profile.JMX_PERIOD_MIN.toInt() / 1000, Int.MAX_VALUE)

        editor.textProperty().bind(profile.editor)
        editDate.textProperty().bind(profile.editDate)
        // Copied once rather than bound, so a later change to profile.label does not reach this
        // label.
        profileName.text = profile.label.value

        //list view
        listRules.placeholder = EmptyPane("NO RULES DEFINED").root
        listRules.fixedCellSize = 120.0
        listRules.selectionModel.selectionMode = SelectionMode.SINGLE
        listRules.selectionModel.selectedItemProperty().addListener { _, _, n -> Platform.runLater { selectedRule = n } }
        // Each query is routed using whichever tab is current at the moment of typing.
        val searchBar = SearchField { text -> search(text, selectedTab.get()) }
        // Index 0 places the search field ahead of the bar's FXML-defined children.
        uiOptionsBar.children.add(0, searchBar.root)

        jmxPane.children.add(jmxController.root)
        selectedTab.addListener { _, _, n -> switchTab(n) }
        // Needed because the listener only fires on change, and selectedTab already starts at
        // RULES.
        switchTab(Tab.RULES)
        uiRulesLabel.setOnMouseClicked {
            // This runs before selectedTab changes, so search(null, …) targets the tab being left.
            // That restores its full list before the other tab is shown. Clicking the active tab
            // skips the reset.
            selectedTab.value.let { if (it != Tab.RULES) {
                searchBar.setEntry(null)
                search(null, selectedTab.value)
            } }
            selectedTab.value = Tab.RULES
        }
        uiJmxLabel.setOnMouseClicked {
            selectedTab.value.let { if (it != Tab.MBEANS) {
                searchBar.setEntry(null)
                search(null, selectedTab.value)
            } }
            selectedTab.value = Tab.MBEANS
        }

        // Every change event triggers a full recount, whether or not it contained additions or
        // removals.
        listRules.items.addListener(ListChangeListener {
            var changed = false
            while (it.next() && !changed) {
                if (it.wasAdded() || it.wasRemoved()) {
                    changed = true
                }
            }
            countRulesAndUpdate()
        })

        // Delete or Backspace asks for confirmation before removing rules. Selection mode is
        // SINGLE, so at most one rule is affected. The live selectedItems list is handed to the
        // action.
        listRules.setOnKeyReleased {
            if (it.code == KeyCode.DELETE || it.code == KeyCode.BACK_SPACE) {
                val selected = listRules.selectionModel.selectedItems
                if (selected.isNullOrEmpty()) return@setOnKeyReleased
                UiAlert(
                    parentStackPane,
                    "Remove Rules",
                    "Are you sure you want to remove the selected rules?",
                    UiAlert.Type.Confirmation
                ).apply {
                    addAction("Yes", action = DraftProfileViewInitializeClosure6x1x1(this@DraftProfileView, selected))
                    show()
                }
            }
        }

        listRules.setCellFactory {
            // Cell width follows rulesVBox minus 24 px. For example, a 624 px VBox gives 600 px
            // cells.
            DraftProfileViewInitializeClosure7x1(this).apply { prefWidthProperty().bind(rulesVBox.widthProperty().subtract(24.0)) }
        }

        setupIncludeMenu()
        setupExcludeMenu()

        // Deferred with runLater so focus is requested after initialize has returned.
        Platform.runLater { uiDuration.requestFocus() }
    }

    /**
     * RULES delegates to the supplied callback. MBEANS filters locally with
     * DraftProfileViewSearchClosure as the predicate, and null text becomes "" so the full MBean
     * list comes back.
     */
    private fun search(text: String?, tab: Tab) {
        when (tab) {
            Tab.RULES -> onRuleSearch(text, listRules, profile.draft.instrumentationRules)
            Tab.MBEANS -> filterEntries(text ?: "", jmxController.listView(), profile.draft.mBeans, DraftProfileViewSearchClosure)
        }
    }

    /**
     * All tab panes are hidden and the selected style is removed from every label first, so
     * exactly one pane and one label end up marked. The chosen pane is brought to front and fades
     * from transparent to opaque over 600 ms.
     */
    private fun switchTab(selectedTab: Tab) {
        uiTabs.children.forEach { it.isVisible = false }
        uiTabLabels.children.forEach { it.styleClass.remove("link-tab-selected-css") }
        val tab = when (selectedTab) {
            Tab.RULES -> uiRulesTab to uiRulesLabel
            Tab.MBEANS -> uiJmxTab to uiJmxLabel
        }
        tab.first.toFront()
        tab.first.isVisible = true
        tab.second.styleClass.add("link-tab-selected-css")
        FadeTransition(Duration.millis(600.0), tab.first).apply {
            cycleCount = 1
            fromValue = 0.0
            toValue = 1.0
            playFromStart()
        }
    }

    /**
     * The click handler collapses the menu and then runs onClicked, both on a later pulse. Every
     * option button is shifted by transX relative to its menu.
     */
    private fun addOperationButton(
        label: String,
        inclusive: Boolean,
        transX: Double,
        nodesList: JFXNodesList,
        onClicked: () -> Unit
    ) {
        JFXButton(label).apply {
            styleClass.add("animated-option-button")
            if (inclusive) {
                styleClass.add("animated-option-button-add")
            } else {
                styleClass.add("animated-option-button-rm")
            }
            translateX = transX
            setOnAction {
                Platform.runLater {
                    nodesList.animateList(false)
                    onClicked()
                }
            }
            nodesList.addAnimatedNode(this)
        }
    }

    /**
     * When the menu button loses focus, typically because an option was clicked, the list
     * collapses after 300 ms. This gives the clicked option time to act first. The single
     * PauseTransition is reused, and playFromStart restarts the delay on each focus loss.
     */
    private fun waitNodesListForAction(button: Button, nodesList: JFXNodesList) {
        PauseTransition(Duration.millis(300.0)).let { pause ->
            button.focusedProperty().addListener { _, _, n ->
                if (!n) {
                    pause.onFinished = EventHandler { Platform.runLater { nodesList.animateList(false) } }
                    pause.playFromStart()
                }
            }
        }
    }

    /**
     * Builds the green Include menu with five inclusion options and anchors it to the rules list's
     * bounds.
     */
    private fun setupIncludeMenu() {
        val includeMenuButton = Button("Include").apply {
            styleClass.add("rule-button")
            style = "-fx-background-color: -gardedor-light-green-0; -fx-text-fill: -gardedor-green;"
        }
        val nodesList = JFXNodesList().apply {
            spacing = 4.0
            addAnimatedNode(includeMenuButton)
        }
        waitNodesListForAction(includeMenuButton, nodesList)
        val translateX = -70.0
        addOperationButton("Classes...", true, translateX, nodesList) { editInclusionClassRule() }
        addOperationButton("Classes from Packages...", true, translateX, nodesList) { addClassRuleFromPackages() }
        addOperationButton("Methods by Access Modifiers...", true, translateX, nodesList) { editMethodAccessModifierRule() }
        addOperationButton("Methods with Exceptions...", true, translateX, nodesList) { editInclusionMethodRule() }
        addOperationButton("Methods with Formatters...", true, translateX, nodesList) { editInclusionFormatterRule() }
        rulesPane.children.add(nodesList)
        // Both offsets are recomputed whenever listRules' bounds change. For a 400 px tall, 800 px
        // wide list: translateY = 5 − 200 = −195, translateX = −200 + 400 = 200.
        nodesList.translateYProperty().bind(Bindings.createDoubleBinding({ 5.0 - listRules.boundsInParent.height / 2 }, listRules.boundsInParentProperty()))
        nodesList.translateXProperty().bind(Bindings.createDoubleBinding({ -200.0 + listRules.boundsInParent.width / 2 }, listRules.boundsInParentProperty()))
    }

    /**
     * Builds the red Exclude menu with five exclusion options. Its offset is −80 instead of −200,
     * so for the same 800 px list it sits at 320, 120 px right of Include.
     */
    private fun setupExcludeMenu() {
        val excludeMenuButton = Button("Exclude").apply {
            styleClass.add("rule-button")
            style = "-fx-background-color: -gardedor-light-red-0; -fx-text-fill: -gardedor-red;"
        }
        val nodesList = JFXNodesList().apply {
            spacing = 4.0
            addAnimatedNode(excludeMenuButton)
        }
        waitNodesListForAction(excludeMenuButton, nodesList)
        val translateX = -70.0
        addOperationButton("Classes...", false, translateX, nodesList) { addExclusionClassRule() }
        addOperationButton("Methods...", false, translateX, nodesList) { addExclusionMethodRule() }
        addOperationButton("Exception...", false, translateX, nodesList) { addIgnoreExceptionRule() }
        addOperationButton("Hot Methods...", false, translateX, nodesList, DraftProfileViewSetupExcludeMenuClosure4(this@DraftProfileView))
        // Adds the accessor exclusion directly, with no dialog. It is skipped if an equal rule
        // already exists.
        addOperationButton("Method Accessors", false, translateX, nodesList) { addOrEditRules(null, listOf(Rule.createExcludeAccessorsRule())) }
        rulesPane.children.add(nodesList)
        nodesList.translateYProperty().bind(Bindings.createDoubleBinding({ 5.0 - listRules.boundsInParent.height / 2 }, listRules.boundsInParentProperty()))
        nodesList.translateXProperty().bind(Bindings.createDoubleBinding({ -80.0 + listRules.boundsInParent.width / 2 }, listRules.boundsInParentProperty()))
    }

    /**
     * The list is emptied and then refilled, so the items always come from source. Characters at
     * or below space are trimmed and the query is lower-cased with the default locale before
     * reaching the predicate. An empty query shows all entries. A null source leaves the list
     * empty.
     */
    private fun <T> filterEntries(value: String, lv: ListView<T>, source: Collection<T>?, filter: (T, String) -> Boolean) {
        lv.selectionModel.clearSelection()
        lv.items.clear()
        value.trim { it <= ' ' }.lowercase(Locale.getDefault()).run {
            if (isEmpty()) {
                source?.let { lv.items.addAll(it) }
            } else {
                source?.filter { filter(it, this) }?.forEach { lv.items.add(it) }
            }
        }
    }

    /**
     * On a later pulse, this checks collisions first (validateConfiguration returning true means
     * conflicts), then an empty rule list, and only then asks for confirmation. The closure
     * attached to the feedback button performs the save.
     */
    @FXML
    fun onSaveClicked() {
        Platform.runLater {
            if (profile.validateConfiguration()) {
                showError(rootStackPane,
                    "Save Profile",
                    "Some rules collisions have been detected. Please, make sure you have no contradictions in your rule set."
                )
                // Rebuilds the list from the full draft so that all rules, including ones hidden
                // by a filter, are visible.
                showConflicts()
                return@runLater
            }
            if (profile.draft.instrumentationRules.isEmpty()) {
                showError(rootStackPane,
                    "Save Profile",
                    "No rules defined. Please, make sure you have at least one class level and method level rule."
                )
                return@runLater
            }
            val confirm = UiAlert(
                rootStackPane,
                "Save Profile",
                "This operation will store the profile in the manager. Proceed?",
                UiAlert.Type.Confirmation,
                "No"
            )
            val confirmButton = FeedbackButton("Yes", action = DraftProfileViewOnSaveClickedConfirmButtonClosure1x1(confirm))
            confirm.addActionWithFeedback(confirmButton)
            confirmButton.setOnPressed(DraftProfileViewOnSaveClickedClosure1x1(this@DraftProfileView, confirmButton))
            confirm.show()
        }
    }

    /**
     * Activation is refused, with an error shown, at the first failing check. The checks are, in
     * order: no assigned application, rule collisions, incomplete inclusion rules, and another
     * active profile on the same application. Only then does the confirmation alert appear, and
     * its Activate button's press closure does the work.
     */
    internal fun onDeployClicked() {
        val assignedApplication = profile.application.value ?: run {
            showError(
                rootStackPane,
                "Profile Activation",
                "Unable to activate the profile. You must first assign one of your applications to the profile."
            )
            return
        }
        if (profile.validateCollisions()) {
            showError(
                rootStackPane,
                "Profile Activation",
                "Unable to activate the profile. Some rules collisions have been detected. Please, make sure you have no contradictions in your rule set."
            )
            showConflicts()
            return
        }
        if (!profile.validateCompleteness()) {
            showError(
                rootStackPane,
                "Profile Activation",
                "There must be at least one class and method level enabled inclusion rules. Please, check your rules and try again."
            )
            showConflicts()
            return
        }
        // This profile is excluded by id, so its own active state never blocks reactivation. For
        // example, profile B with a different id, the same application and hasActiveProfile true
        // blocks activation.
        profilesRegistry.values.filterNot { it.profileInfo.id == profile.profileInfo.id }
            .any { it.profileInfo.application == assignedApplication && it.hasActiveProfile.value }
            .run {
                if (this) {
                    showError(
                        rootStackPane,
                        "Profile Activation",
                        "Unable to activate the profile. There is another active profile already assigned to the selected application."
                    )
                    return
                }
            }
        val alert = UiAlert(
            rootStackPane,
            "Profile Activation",
            "This operation will save and activate the profile. It will make all the attached agents reload their profile. This can degrade your application performance temporarily.",
            UiAlert.Type.Confirmation,
            "Cancel"
        )
        alert.apply {
            val button = FeedbackButton("Activate", action = DraftProfileViewOnDeployClickedButtonClosure1x1(this))
            addActionWithFeedback(button)
            button.setOnPressed(DraftProfileViewOnDeployClickedClosure1x1(this@DraftProfileView, button))
            button.prefWidth = 140.0
        }
        alert.show()
    }

    /**
     * Removes the rules from both the draft and the display copy. Clearing the selection leaves no
     * removed rule selected.
     */
    internal fun removeRules(rules: List<Rule>) {
        profile.draft.instrumentationRules.removeAll(rules)
        listRules.items.removeAll(rules)
        listRules.selectionModel.clearSelection()
    }

    @FXML
    fun showOptions(ev: MouseEvent) {
        // The handler must be attached to a StackPane in FXML, since the event source is cast to
        // one.
        val source = ev.source as StackPane
        Platform.runLater { optionsPopup.show(source, PopupMenu.HPosition.LEFT) }
    }

    @FXML
    fun importMBeans() {
        Platform.runLater { jmxController.importMBeans() }
    }

    /**
     * Counts what listRules currently shows, which may differ from the whole draft. Anything that
     * is not class-level counts as a method rule.
     */
    private fun countRulesAndUpdate() {
        var cls = 0
        var mth = 0
        for (r in listRules.items) {
            if (r.isClassLevel) cls++ else mth++
        }
        classesCount.value = cls
        methodsCount.value = mth
    }

    /**
     * Must run after initialize. The order matters: the profile's CPU and network flags are bound
     * to the toggles before the toggles are set from the draft, so the draft values flow into the
     * profile. Rules are sorted and given a RuleExtension before they are displayed.
     */
    fun reload() {
        listRules.items.clear()
        val c = profile.draft
        // The MBean count label tracks the size of the JMX list's items, so it also reflects MBean
        // search filtering.
        mbeansCnt.textProperty().bind(Bindings.format("%d", Bindings.size(jmxController.listView().items)))
        profile.cpuEnabled.bind(uiCpu.selectedProperty())
        profile.netProfilingEnabled.bind(uiNet.selectedProperty())
        uiCpu.isSelected = c.isCPUEnabled
        uiNet.isSelected = c.isNetEnabled

        c.instrumentationRules.sort()
        c.instrumentationRules.forEach { r ->
            r.userObject = RuleExtension(r)
        }
        // On the first reload the property is unbound and gets seeded from the draft. On later
        // reloads it is only unbound and keeps the value last typed. It is then rebound to
        // thresholdValue.
        if (profile.threshold.isBound) profile.threshold.unbind() else profile.threshold.value = c.threshold.toInt()
        uiDuration.text = profile.threshold.value.toString()
        profile.threshold.bind(thresholdValue.asObject())

        // The draft stores jmxPeriod in milliseconds, and the profile and field use seconds. For
        // example, 60000 ms becomes 60, and a fractional second is truncated, so 1500 ms becomes
        // 1.
        if (profile.period.isBound) profile.period.unbind() else profile.period.value = TimeUnit.SECONDS.convert(c.jmxPeriod, TimeUnit.MILLISECONDS).toInt()
        uiPeriod.text = profile.period.value.toString()
        profile.period.bind(periodValue.asObject())

        listRules.items.addAll(c.instrumentationRules)
        countRulesAndUpdate()
        // Each count label is unbound if already bound, then bound to a string of its integer
        // property.
        if (classesCnt.textProperty().isBound) classesCnt.textProperty().unbind()
        classesCnt.textProperty().bind(Bindings.createStringBinding({ classesCount.value.toString() }, classesCount))
        if (methodsCnt.textProperty().isBound) methodsCnt.textProperty().unbind()
        methodsCnt.textProperty().bind(Bindings.createStringBinding({ methodsCount.value.toString() }, methodsCount))
        jmxController.reload()
    }

    /**
     * Releases the threshold, CPU and period bindings made in reload, so the profile stops
     * following this view's controls.
     */
    fun destroy() {
        if (profile.threshold.isBound) profile.threshold.unbind()
        if (profile.cpuEnabled.isBound) profile.cpuEnabled.unbind()
        if (profile.period.isBound) profile.period.unbind()
    }

    /**
     * Builds either a method-name or a class-name exclusion rule for name. The rule opens in the
     * exclusion editor as an existing rule rather than being added directly.
     */
    fun excludeFromProfile(name: String, excludeMethod: Boolean) {
        (if (excludeMethod) Rule.createMethodNameExclusionRule(name) else Rule.createClassNameExclusionRule(name)).let { r ->
            editExclusionClassMethodRule(r)
        }
    }

    /**
     * Opens the formatter inclusion dialog pre-set to one method of className, identified by
     * methodName and methodSignature. The dialog sees the current draft rules and the shared
     * formatter set.
     */
    fun addToProfile(className: String, methodName: String, methodSignature: String) {
        UiFormatterInclusion(
            className,
            methodName,
            methodSignature,
            rootStackPane,
            profile.draft.instrumentationRules,
            importedFormatters,
            DraftProfileViewAddToProfileClosure(this@DraftProfileView)
        ).show()
    }

    /**
     * Class-level rules open the class dialog. METHOD_ACCESS and METHOD_EXCEPTION rules open the
     * method exception dialog. Any other method-level rule opens the formatter dialog only if it
     * is a FormattedRule; otherwise nothing opens.
     */
    internal fun editInclusionRule(rule: Rule) {
        if (rule.isClassLevel) {
            editInclusionClassRule(rule)
        } else when (rule.type) {
            Rule.TYPE.METHOD_ACCESS,
            Rule.TYPE.METHOD_EXCEPTION ->
                editInclusionMethodRule(rule)
            else ->
                if (rule is FormattedRule) editInclusionFormatterRule(rule)
        }
    }

    // exception

    private fun addIgnoreExceptionRule() {
        // A null rule makes the dialog create a new CLASS_EXCEPTION rule, checked against the
        // current draft rules.
        UiClassMethodExclusion(
            rootStackPane,
            null,
            Rule.TYPE.CLASS_EXCEPTION,
            profile.draft.instrumentationRules,
            DraftProfileViewAddIgnoreExceptionRuleClosure(this@DraftProfileView)
        ).show()
    }

    // class and method

    private fun addExclusionClassRule() {
        UiClassMethodExclusion(
            rootStackPane,
            null,
            Rule.TYPE.CLASS_NAME,
            profile.draft.instrumentationRules,
            DraftProfileViewAddExclusionClassRuleClosure(this@DraftProfileView)
        ).show()
    }

    private fun addExclusionMethodRule() {
        UiClassMethodExclusion(
            rootStackPane,
            null,
            Rule.TYPE.METHOD_NAME,
            profile.draft.instrumentationRules,
            DraftProfileViewAddExclusionMethodRuleClosure(this@DraftProfileView)
        ).show()
    }

    /**
     * Passes the existing rule with its own type. The closure keeps a reference to the rule, which
     * addOrEditRules can use to replace it.
     */
    internal fun editExclusionClassMethodRule(rule: Rule) {
        UiClassMethodExclusion(
            rootStackPane,
            rule,
            rule.type,
            profile.draft.instrumentationRules,
            DraftProfileViewEditExclusionClassMethodRuleClosure(this@DraftProfileView, rule)
        ).show()
    }

    // class

    private fun addClassRuleFromPackages() {
        packagesList.show()
    }

    /**
     * Without an argument the dialog creates a new class inclusion. With one, it edits that rule,
     * and the closure receives it too.
     */
    private fun editInclusionClassRule(rule: Rule? = null) {
        UiClassInclusion(
            rootStackPane,
            rule,
            profile.draft.instrumentationRules,
            DraftProfileViewEditInclusionClassRuleClosure(this@DraftProfileView, rule)
        ).show()
    }

    // formatter

    internal fun editInclusionFormatterRule(rule: FormattedRule? = null) {
        UiFormatterInclusion(
            rootStackPane,
            rule,
            profile.draft.instrumentationRules,
            importedFormatters,
            DraftProfileViewEditInclusionFormatterRuleClosure(this@DraftProfileView, rule)
        ).show()
    }

    // method

    private fun editInclusionMethodRule(rule: Rule? = null) {
        UiMethodException(
            rootStackPane,
            rule,
            profile.draft.instrumentationRules,
            DraftProfileViewEditInclusionMethodRuleClosure(this@DraftProfileView, rule)
        ).show()
    }

    /**
     * This dialog receives no existing rule, so it only ever creates new access-modifier rules.
     */
    private fun editMethodAccessModifierRule() {
        UiMethodAccessModifierInclusion(
            rootStackPane,
            DraftProfileViewEditMethodAccessModifierRuleClosure(this@DraftProfileView)
        ).show()
    }

    /**
     * When editing, the original rule is removed from the draft before the replacements are added.
     * For example, editing rule A into A′ leaves A′ in place of A.
     */
    internal fun addOrEditRules(editedRule: Rule?, rules: List<Rule>) {
        if (editedRule != null) {
            profile.draft.instrumentationRules.remove(editedRule)
        }
        addNewRules(rules)
    }

    /**
     * Rules already present (by equality) are skipped, so duplicates never enter the draft. Each
     * new rule triggers a full view rebuild. Afterwards collisions are re-evaluated and the
     * displayed items sorted; the draft list itself is not re-sorted here.
     */
    internal fun addNewRules(rules: List<Rule>) {
        val cRules = profile.draft.instrumentationRules
        rules.filter { it !in cRules }.forEach {
            cRules.add(it)
            addNewRuleToView(it)
        }
        profile.validateCollisions()
        FXCollections.sort(listRules.items)
    }

    /**
     * The whole display is rebuilt from the draft, which drops any active search filter. Scrolling
     * is deferred to a later pulse so the rebuilt list is in place before it scrolls to the new
     * rule.
     */
    private fun addNewRuleToView(r: Rule) {
        r.userObject = RuleExtension(r)
        listRules.items.clear()
        listRules.items.addAll(profile.draft.instrumentationRules)
        listRules.selectionModel.select(r)
        Platform.runLater { listRules.scrollTo(r) }
    }

    private fun showConflicts() {
        listRules.items.clear()
        listRules.items.addAll(profile.draft.instrumentationRules)
    }

    /**
     * The two tabs that switchTab and search dispatch on.
     */
    private enum class Tab {
        RULES,
        MBEANS
    }
}
