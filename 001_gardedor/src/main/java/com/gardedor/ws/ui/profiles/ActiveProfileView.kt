/*
 * Shows one profile's active configuration as a JavaFX view with two tabs, one for instrumentation
 * rules and one for MBeans, plus summary counts and CPU and network status icons. initialize wires
 * the tab labels, the search field and the list behaviour. The selectedTab property drives
 * switchTab, and search sends a query either to the injected onRuleSearch callback or to the local
 * filterEntries. reload fills the labels and lists from profile.active and needs the FXML fields
 * to be injected first. selectedRule is written from list selection and read on double click.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.common.rules.FormattedRule
import com.gardedor.common.rules.Rule
import com.gardedor.ws.Session
import com.gardedor.ws.model.SuperProfile
import com.gardedor.ws.model.User
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.common.EmptyPane
import com.gardedor.ws.ui.common.makeIcon
import com.gardedor.ws.ui.components.PopupMenu
import com.gardedor.ws.ui.components.SearchField
import com.gardedor.ws.ui.profiles.instrumentation.forms.UiFormatterView
import java.util.Locale
import java.util.concurrent.TimeUnit
import javafx.animation.FadeTransition
import javafx.application.Platform
import javafx.beans.property.SimpleObjectProperty
import javafx.event.EventHandler
import javafx.fxml.FXML
import javafx.scene.control.Label
import javafx.scene.control.ListView
import javafx.scene.control.SelectionMode
import javafx.scene.input.MouseEvent
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.Parent
import javafx.util.Callback
import javafx.util.Duration
import javax.management.ObjectName

/**
 * The export, clone and edit callbacks are internal, so other code in the module can call them.
 * Rule filtering is left entirely to onRuleSearch, which gets the query, the target list and the
 * full rule source.
 */
class ActiveProfileView(
        val profile: SuperProfile,
        internal val onExport: () -> Unit,
        internal val onClone: () -> Unit,
        internal val onEdit: () -> Unit,
        private val onRuleSearch: (query: String?, lv: ListView<Rule>, dataSource: List<Rule>) -> Unit) : View("configurations/Active") {

    // Read-only variant: the options menu is removed.
    constructor(profile: SuperProfile) : this(profile,
            ActiveProfileViewClosure,
            ActiveProfileViewClosure2,
            ActiveProfileViewClosure3,
            ActiveProfileViewClosure4) {
        uiOptionsBar.children.remove(uiOptionsMenu)
    }

    private enum class Tab {
        RULES,
        MBEANS
    }

    override fun initialize() {
        // The search field is inserted into this bar further down, so without ManageProfiles
        // permission the search is hidden along with the options.
        uiOptionsBar.isVisible = Session.hasPermission(User.Permission.ManageProfiles)

        // The MBean list only displays entries, so it ignores the mouse and keyboard focus.
        listMBeans.isMouseTransparent = true
        listMBeans.isFocusTraversable = false
        listMBeans.placeholder = EmptyPane("NO MBEANS DEFINED").root

        // Clearing is deferred with runLater so the selection is not changed inside its own change
        // notification.
        listMBeans.selectionModel.selectedItemProperty().addListener { _, _, _ ->
            Platform.runLater { listMBeans.selectionModel.clearSelection() }
        }

        // These two labels are bound and track later changes, but the profile name is copied once.
        activator.textProperty().bind(profile.activator)
        activateDate.textProperty().bind(profile.activateDate)
        profileName.text = profile.label.get()
        // The property already holds RULES, so setting it would not fire the listener and the
        // first tab must be shown explicitly.
        selectedTab.addListener { _, _, selected -> switchTab(selected) }
        switchTab(Tab.RULES)

        val searchBar = SearchField { query ->
            search(query, selectedTab.get())
        }
        uiOptionsBar.children.add(0, searchBar.root)

        // When coming from another tab, search runs with the tab being left, because selectedTab
        // has not changed yet, so that tab is reset to its full contents. Clicking the current tab
        // sets the same value and does nothing.
        uiRulesLabel.onMouseClicked = EventHandler {
            if (selectedTab.get() != Tab.RULES) {
                searchBar.setEntry(null)
                search(null, selectedTab.get())
            }
            selectedTab.set(Tab.RULES)
        }

        uiJmxLabel.onMouseClicked = EventHandler {
            if (selectedTab.get() != Tab.MBEANS) {
                search(null, selectedTab.get())
                searchBar.setEntry(null)
            }
            selectedTab.set(Tab.MBEANS)
        }

        // selectedRule is updated on a later pulse, so a double click reads the rule chosen by the
        // earlier first click.
        listRules.selectionModel.selectionMode = SelectionMode.SINGLE
        listRules.selectionModel.selectedItemProperty().addListener { _, _, item ->
            Platform.runLater { selectedRule = item }
        }
        // Only a double click opens the formatter over rootStackPane, and only for a
        // FormattedRule; any other selection is cleared.
        listRules.onMouseClicked = EventHandler { evt ->
            if (2 != evt.clickCount)
                return@EventHandler

            if (selectedRule != null && selectedRule is FormattedRule) {
                val srule = selectedRule as FormattedRule
                UiFormatterView(rootStackPane, srule).show()
            } else {
                listRules.selectionModel.clearSelection()
            }
        }

        // A fixed 120 px row height lets the list skip measuring each cell.
        listRules.fixedCellSize = 120.0
        listRules.cellFactory = Callback {
            ActiveProfileViewInitializeClosure7x1(this)
        }

    }

    private fun search(text: String?, tab: Tab) {
        when (tab) {
            Tab.RULES -> {
                // Without an active configuration the rule search is skipped and the list is left
                // as it is.
                val rules = profile.active?.instrumentationRules ?: return
                onRuleSearch(text, listRules, rules)
            }
            Tab.MBEANS -> {
                // A null query becomes an empty string, which makes filterEntries show every
                // MBean. A null MBean source leaves the list empty.
                filterEntries(text ?: "", listMBeans, profile.active?.mBeans, ActiveProfileViewSearchClosure)
            }
        }
    }

    /**
     * All tabs are hidden and unstyled first, so exactly one ends up visible and marked. Each call
     * restarts a 600 ms fade from 0 to 1.
     */
    private fun switchTab(selectedTab: Tab) {
        for (node in uiTabs.children)
            node.isVisible = false
        for (node in uiTabLabels.children)
            node.styleClass.remove("link-tab-selected-css")

        val tab = when (selectedTab) {
            Tab.RULES -> Pair(uiRulesTab, uiRulesLabel)
            Tab.MBEANS -> Pair(uiMBeansTab, uiJmxLabel)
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

    private val selectedTab = SimpleObjectProperty(Tab.RULES)

    /**
     * Built on first use by showOptions and reused afterwards, with a width of 200.
     */
    private val optionsPopup: PopupMenu by lazy {
        PopupMenu(200.0).apply {
            addMenuItem("Edit", "streamline-icon-file-code-edit-1@32x32.png", action = ActiveProfileViewOptionsPopupClosure2x1x1(this@ActiveProfileView))
            addMenuItem("Clone...", "streamline-icon-common-file-double-3@32x32.png", action = ActiveProfileViewOptionsPopupClosure2x1x2(this@ActiveProfileView))
            addMenuItem("Export to File...", "streamline-icon-harddrive-download@32x32.png", action = ActiveProfileViewOptionsPopupClosure2x1x3(this@ActiveProfileView))
            addMenuItem("Generate Gradle Project...", "streamline-icon-file-java@32x32.png", action = ActiveProfileViewOptionsPopupClosure2x1x4(this@ActiveProfileView))
            addMenuItem("Generate Maven Project...", "streamline-icon-file-java@32x32.png", action = ActiveProfileViewOptionsPopupClosure2x1x5(this@ActiveProfileView))
        }
    }

    @FXML
    fun showOptions(ev: MouseEvent) {
        // The handler must be attached to a StackPane, or the cast fails. The popup opens on a
        // later pulse, aligned to the left.
        val source = ev.source as StackPane
        Platform.runLater { optionsPopup.show(source, PopupMenu.HPosition.LEFT) }
    }

    private var selectedRule: Rule? = null

    override val root: Parent by fxml<VBox>()

    @FXML internal lateinit var rootStackPane: StackPane
    @FXML private lateinit var uiOptionsBar: HBox
    @FXML private lateinit var uiOptionsMenu: StackPane
    @FXML internal lateinit var rulesPane: StackPane
    @FXML private lateinit var uiTabs: StackPane
    @FXML private lateinit var uiTabLabels: HBox
    @FXML private lateinit var uiRulesTab: VBox
    @FXML private lateinit var uiMBeansTab: VBox
    @FXML private lateinit var uiRulesLabel: Label
    @FXML private lateinit var uiJmxLabel: Label
    @FXML private lateinit var listMBeans: ListView<ObjectName>
    @FXML internal lateinit var listRules: ListView<Rule>
    @FXML private lateinit var mbeansCnt: Label
    @FXML private lateinit var methodsCnt: Label
    @FXML private lateinit var classesCnt: Label
    @FXML private lateinit var threshold: Label
    @FXML private lateinit var period: Label
    @FXML private lateinit var cpuLabel: Label
    @FXML private lateinit var netLabel: Label
    @FXML private lateinit var profileName: Label
    @FXML private lateinit var activator: Label
    @FXML private lateinit var activateDate: Label

    /**
     * Always clears selection and items first, so the list shows only the result of the latest
     * query.
     */
    private fun <T> filterEntries(value: String, lv: ListView<T>, source: Collection<T>?, filter: (T, String) -> Boolean) {
        lv.selectionModel.clearSelection()
        lv.items.clear()

        // Drops leading and trailing characters up to space and lowercases, so "  Heap " becomes
        // "heap". The filter gets this lowercased pattern and must compare accordingly.
        val searchPattern = value.trim { it <= ' ' }.lowercase(Locale.getDefault())
        if (searchPattern.isEmpty()) {
            source?.let { lv.items.addAll(it) }
            return
        }

        source?.filter { filter(it, searchPattern) }?.forEach { lv.items.add(it) }
    }

    /**
     * With no active configuration nothing is cleared or updated.
     */
    fun reload() {
        val c = profile.active ?: return

        listRules.items.clear()
        listMBeans.items.clear()

        var classes = 0
        var methods = 0

        // Rules are split by isClassLevel, so 3 class-level and 5 other rules show classes 3 and
        // methods 5.
        for (rule in c.instrumentationRules) {
            if (rule.isClassLevel) {
                classes++
            } else {
                methods++
            }
        }

        threshold.text = c.threshold.toString()
        // Converts milliseconds to seconds with truncation, so 1500 shows as 1.
        period.text = TimeUnit.SECONDS.convert(c.jmxPeriod, TimeUnit.MILLISECONDS).toString()
        classesCnt.text = classes.toString()
        methodsCnt.text = methods.toString()
        mbeansCnt.text = c.mBeans.size.toString()

        cpuLabel.setGraphic(if (c.isCPUEnabled) {
            makeIcon("/img/streamline-icon-check-circle-1@64x64.png", 32)
        } else {
            makeIcon("/img/streamline-icon-remove-circle@64x64.png", 32)
        })
        netLabel.setGraphic(if (c.isNetEnabled) {
            makeIcon("/img/streamline-icon-check-circle-1@64x64.png", 32)
        } else {
            makeIcon("/img/streamline-icon-remove-circle@64x64.png", 32)
        })

        // Sorts the configuration's own list in place before display, so the list shows it in
        // sorted order.
        c.instrumentationRules.sort()

        for (rule in c.instrumentationRules)
            // Each reload gives every rule a new RuleExtension, replacing any earlier userObject.
            rule.userObject = RuleExtension(rule)

        listRules.items.addAll(c.instrumentationRules)
        listMBeans.items.addAll(c.mBeans)
    }
}
