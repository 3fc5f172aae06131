/*
 * Shows one recorded entry point of an application as a screen with three switchable views of its
 * calls: an execution tree, a spectrum view and a flame graph, plus a details panel for the
 * selected call. initialize wires the labels, the view-type menu, the search field and the tab
 * handlers, then blurs and disables the content under a busy overlay. loadData builds the tree,
 * either at once or after the service pulls the root call details, and displayTree removes the
 * overlay. The search, gap, expand and error-filter helpers all walk the tree from rootItem, so
 * they depend on displayTree having run. Menu items, the search field and the tree cells hand
 * control to closure classes that receive this view.
 */
package com.gardedor.ws.ui.calls.stage

import com.gardedor.ws.AppConfiguration
import com.gardedor.ws.Session
import com.gardedor.ws.extensions.dateTime
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.Call
import com.gardedor.ws.model.EntryPoint
import com.gardedor.ws.model.User
import com.gardedor.ws.service
import com.gardedor.ws.ui.Perspective
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.calls.UiInvocationDetails
import com.gardedor.ws.ui.calls.stage.flame.UiFlameGraph
import com.gardedor.ws.ui.calls.stage.spectrum.SpectrumView
import com.gardedor.ws.ui.calls.stage.treeitem.LazyTreeItem
import com.gardedor.ws.ui.common.BusyView
import com.gardedor.ws.ui.common.copyEvent
import com.gardedor.ws.ui.common.saveFile
import com.gardedor.ws.ui.components.PopupMenu
import com.gardedor.ws.ui.components.SearchField

import java.text.NumberFormat
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

import javafx.animation.FadeTransition
import javafx.application.Platform
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.control.SelectionMode
import javafx.scene.control.TextArea
import javafx.scene.control.TreeItem
import javafx.scene.control.TreeView
import javafx.scene.effect.GaussianBlur
import javafx.scene.input.MouseEvent
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.util.Duration

import kotlin.concurrent.thread

/**
 * rootView is only passed on to the invocation details panel; the entry point supplies the root
 * call and the counts shown in the header labels.
 */
class EntryPointView(private val rootView: Perspective,
                     internal val entryPoint: EntryPoint,
                     internal val application: Application) : View("calls/EntryPoint") {

    @FXML
    internal lateinit var rootPane: StackPane

    @FXML
    private lateinit var rootVBoxPane: VBox

    @FXML
    private lateinit var paramsValue: VBox

    @FXML
    internal lateinit var uiExecutionTree: TreeView<Call>

    @FXML
    private lateinit var rcTime: Label

    @FXML
    private lateinit var agentName: Label

    @FXML
    private lateinit var regCalls: Label

    @FXML
    private lateinit var totCalls: Label

    @FXML
    private lateinit var maxDepth: Label

    @FXML
    private lateinit var spectrumTab: VBox

    @FXML
    private lateinit var fgTab: VBox

    @FXML
    private lateinit var treeTab: VBox

    @FXML
    private lateinit var uiSearchBox: HBox

    @FXML
    internal lateinit var uiView: Label

    @FXML
    private lateinit var uiTabLabels: HBox

    @FXML
    private lateinit var uiTabs: StackPane

    @FXML
    private lateinit var uiTreeLabel: Label

    @FXML
    private lateinit var uiSpectrumLabel: Label

    @FXML
    private lateinit var uiFlameLabel: Label

    @FXML
    private lateinit var uiParameterValue: TextArea

    @FXML
    private lateinit var uiParameterBox: VBox

    /**
     * Chooses which of the stacked panes in uiTabs is visible and which tab label is styled as
     * selected.
     */
    private enum class SubView {
        TREE,
        SPECTRUM,
        FLAME
    }

    /**
     * toString returns display, so a constant prints as the same text shown on uiView and in the
     * view menu.
     */
    internal enum class ViewType(val display: String) {
        COMPLETE("complete"),
        CRITICAL("critical"),
        EXCEPTIONS("exceptions");

        override fun toString(): String {
            return display
        }
    }

    /**
     * Starts at TREE; the listener added in initialize calls switchTab on every change.
     */
    private val selectedTab = SimpleObjectProperty(SubView.TREE)

    private val formatter = DateTimeFormatter.ofPattern("E dd MMM yyyy", Locale.getDefault())

    /**
     * Created on first use in setupSpectrum, which only runs after the root call details have been
     * pulled.
     */
    private val spectrumView: SpectrumView by lazy(EntryPointViewSpectrumViewClosure2(this))

    /**
     * Built and loaded on the first switch to the FLAME tab.
     */
    private val flameGraphUI by lazy { UiFlameGraph(entryPoint) }

    /**
     * Built on the first showSettings; each item runs a closure given this view.
     */
    private val optionsPopup by lazy {
        PopupMenu(200.0).also { popup ->
            popup.addMenuItem("Find Duration Gap", "streamline-icon-time-clock-fire@32x32.png") {
                EntryPointViewOptionsPopupClosure2x1x1(this).invoke()
            }
            popup.addMenuItem("Expand All", "streamline-icon-expand-3@32x32.png") {
                EntryPointViewOptionsPopupClosure2x1x2(this).invoke()
            }
            popup.addMenuItem("Switch Positions Visibility", "streamline-icon-list-numbers@32x32.png") {
                EntryPointViewOptionsPopupClosure2x1x3(this).invoke()
            }
            popup.addMenuItem("Export to File", "streamline-icon-harddrive-download@32x32.png") {
                EntryPointViewOptionsPopupClosure2x1x4(this).invoke()
            }
        }
    }

    /**
     * One item per ViewType, in declaration order; each item's closure receives this view and the
     * chosen type.
     */
    private val viewCombo by lazy {
        PopupMenu(120.0).also { menu ->
            for (viewType in ViewType.values()) {
                menu.addMenuItem(viewType.display) {
                    EntryPointViewViewComboClosure2x1x1x1(this, viewType).invoke()
                }
            }
        }
    }

    private val busy = BusyView()

    /**
     * Null until displayTree runs, so setupTree in initialize gives the tree no root.
     */
    internal var rootItem: TreeItem<Call>? = null
    internal var rootValue: Call? = null

    internal val epositionProperty = SimpleBooleanProperty(false)

    override val root: Parent by fxml()

    override fun initialize() {
        rcTime.text = formatter.format(entryPoint.root.timestamp.dateTime())
        uiView.text = ViewType.COMPLETE.display
        // The popup is hidden before it is shown again, so a repeated click re-anchors it at the
        // label.
        uiView.setOnMouseClicked { ev ->
            val label = ev.source as Label
            Platform.runLater {
                viewCombo.hide()
                viewCombo.show(label, PopupMenu.HPosition.RIGHT)
            }
        }
        setupTree()

        val searchBar = SearchField("Type to Search Invocations", EntryPointViewInitializeSearchBarClosure(this))
        // Index 1 places the search field after the first child of uiSearchBox, which must already
        // hold at least one child.
        uiSearchBox.children.add(1, searchBar.root)

        selectedTab.addListener { _, _, newValue -> switchTab(newValue) }
        // The property already holds TREE, so the listener would not fire for it; this call shows
        // the first tab explicitly.
        switchTab(SubView.TREE)
        uiTreeLabel.setOnMouseClicked {
            selectedTab.set(SubView.TREE)
        }
        uiSpectrumLabel.setOnMouseClicked {
            selectedTab.set(SubView.SPECTRUM)
        }
        uiFlameLabel.setOnMouseClicked {
            selectedTab.set(SubView.FLAME)
        }
        // Copies the selected call's class name and readable method on two lines; nothing happens
        // with no selection.
        uiExecutionTree.setOnKeyReleased { ev ->
            val rc = uiExecutionTree.selectionModel.selectedItem ?: return@setOnKeyReleased
            copyEvent(ev) { rc.value.className + "\n" + rc.value.methodHumanReadable }
        }

        agentName.text = application.name
        regCalls.text = NumberFormat.getIntegerInstance().format(entryPoint.registeredCalls)
        totCalls.text = NumberFormat.getIntegerInstance().format(entryPoint.totalCallsCount)
        val uiCallDetails = UiInvocationDetails(rootView, rootPane, application, EntryPointViewInitializeUiCallDetailsClosure(this))
        paramsValue.children.add(uiCallDetails.root)
        VBox.setVgrow(uiCallDetails.root, Priority.ALWAYS)
        // The content stays blurred and disabled until displayTree removes the busy overlay.
        rootVBoxPane.effect = GaussianBlur()
        rootVBoxPane.isDisable = true
        rootPane.children.add(busy.root)

        // On each selection change the parameter box is sent back and the details are cleared;
        // they are filled again only with the ViewParameters permission, so without it the panel
        // stays empty.
        uiExecutionTree.selectionModel.selectedItemProperty().addListener { _, _, newValue ->
            Platform.runLater {
                uiParameterBox.toBack()
                uiCallDetails.clearData()
                if (null != newValue) {
                    val value = newValue.value
                    if (Session.hasPermission(User.Permission.ViewParameters)) uiCallDetails.setData(value)
                }
            }
        }
        uiCallDetails.clearData()
    }

    /**
     * Puts the raw parameter text in front of its siblings; the next tree selection sends it back.
     */
    internal fun showParameterValue(value: String) {
        uiParameterBox.toFront()
        uiParameterValue.text = value
    }

    private fun setupSpectrum() {
        spectrumTab.children.add(spectrumView.root)
        VBox.setVgrow(spectrumView.root, Priority.ALWAYS)
    }

    private fun setupFlameGraph() {
        fgTab.children.add(flameGraphUI.root)
        VBox.setVgrow(flameGraphUI.root, Priority.ALWAYS)
        // Called once, because switchTab only calls setupFlameGraph while fgTab does not yet hold
        // the graph.
        flameGraphUI.loadData()
    }

    private fun switchTab(selectedTab: SubView) {
        // Every tab is hidden and every label loses the selected style before the chosen one is
        // shown.
        uiTabs.children.forEach { it.isVisible = false }
        uiTabLabels.children.forEach { it.styleClass.remove("link-tab-selected-css") }

        val tab = when (selectedTab) {
            SubView.FLAME -> {
                if (!fgTab.children.contains(flameGraphUI.root)) setupFlameGraph()
                Pair(fgTab, uiFlameLabel)
            }

            SubView.TREE -> {
                Pair(treeTab, uiTreeLabel)
            }

            // No setup happens here; when registeredCalls is 1, loadData never calls
            // setupSpectrum, so this tab holds no spectrum.
            SubView.SPECTRUM -> Pair(spectrumTab, uiSpectrumLabel)
        }

        with(tab.first) {
            toFront()
            isVisible = true
        }
        tab.second.styleClass.add("link-tab-selected-css")
        // Each switch fades the chosen tab in once, from transparent to opaque over 600 ms.
        val transition = FadeTransition(Duration.millis(600.0), tab.first)
        with(transition) {
            cycleCount = 1
            fromValue = 0.0
            toValue = 1.0
        }
        transition.playFromStart()
    }

    private fun setupTree() {
        uiExecutionTree.root = rootItem
        uiExecutionTree.selectionModel.selectionMode = SelectionMode.SINGLE
        // Each cell is created by a closure that receives this view.
        uiExecutionTree.setCellFactory { EntryPointViewSetupTreeClosure1x1(this) }
    }

    @FXML
    fun showSettings(ev: MouseEvent) {
        // The handler casts its source, so in the FXML it must be attached to a StackPane.
        val source = ev.source as StackPane
        Platform.runLater {
            optionsPopup.hide()
            optionsPopup.show(source, PopupMenu.HPosition.LEFT)
        }
    }

    fun loadData() {
        // With exactly one registered call the root is shown without a fetch, and the spectrum is
        // not set up.
        if (1 == entryPoint.registeredCalls) return displayTree()
        service.pullRootCallDetails(entryPoint) {
            Platform.runLater {
                displayTree()
                setupSpectrum()
            }
        }
    }

    private fun displayTree() {
        // A new LazyTreeItem replaces rootItem on each call, so earlier expansion and selection
        // are dropped.
        maxDepth.text = entryPoint.maxDepth.toString()
        rootValue = entryPoint.root
        rootItem = LazyTreeItem(rootValue)
        uiExecutionTree.root = rootItem
        uiExecutionTree.selectionModel.selectFirst()
        // The contains check makes the overlay removal happen once even if displayTree runs again.
        Platform.runLater {
            rootItem?.isExpanded = true
            if (rootPane.children.contains(busy.root)) {
                rootPane.children.remove(busy.root)
                rootVBoxPane.effect = null
                rootVBoxPane.isDisable = false
            }
        }
    }

    /**
     * Expands the item and every ancestor so its row exists in the tree, then selects it; a null
     * item only leads to select(null).
     */
    internal fun selectElement(ti: TreeItem<Call>?) {
        var e = ti
        while (null != e) {
            e.isExpanded = true
            e = e.parent
        }
        uiExecutionTree.selectionModel.select(ti)
    }

    /**
     * Depth-first, parent before children, and returns the first match; class name, method name
     * and each parameter key and value are compared case-insensitively.
     */
    internal fun searchTree(text: String, ti: TreeItem<Call>?): TreeItem<Call>? {
        val el = ti ?: return null
        val cw = el.value
        if (cw.className.contains(text, true) ||
                cw.methodName.contains(text, true) ||
                cw.parametersMap.any { it.key.contains(text, true) || it.value.contains(text, true) }) return el
        el.children.forEach {
            val e = searchTree(text, it)
            if (null != e) return e
        }
        return null
    }

    // Stores in b the item whose own time (its duration minus its children's durations) is the largest
    private fun findHole(c: TreeItem<Call>, hole: Long, b: AtomicReference<TreeItem<Call>?>) {
        val invokees = c.children
        var h = hole
        // h is raised to the current best item's own time, so a later item replaces it only when
        // strictly larger.
        b.get()?.let { best -> h = maxOf(h, (best.value.duration - best.children.map { it.value.duration.toInt() }.sum()).coerceAtLeast(0)) }
        // Own time, clamped at 0: a duration of 100 with children of 30 and 50 gives 20, and
        // children summing above the duration give 0.
        val d = (c.value.duration - invokees.map { it.value.duration.toInt() }.sum()).coerceAtLeast(0)
        if (d > h) {
            h = d
            b.set(c)
        }
        invokees.forEach { findHole(it, h, b) }
    }

    /**
     * rootItem must be set, or the !! throws; when every own time is 0 nothing is stored and
     * nothing is selected.
     */
    internal fun findTimeGap() {
        val ar = AtomicReference<TreeItem<Call>?>()
        findHole(rootItem!!, 0, ar)
        val i = ar.get() ?: return
        selectElement(i)
    }

    internal fun expandAll(item: TreeItem<Call>?) {
        item?.isExpanded = true
        item?.children?.forEach { expandAll(it) }
    }

    /**
     * Keeps only children with internal errors or a thrown exception, then recurses into those
     * that remain.
     */
    internal fun extractErrors(item: TreeItem<Call>) {
        item.isExpanded = true
        // The children are copied first so removals do not change item.children while it is being
        // iterated.
        val children = mutableListOf<TreeItem<Call>>()
        item.children.forEach {
            children.add(it)
        }
        // A removed child takes its whole subtree with it, even when a deeper call has errors.
        children.filter { n -> (0 == n.value.internalErrorsCount) && (!n.value.isExceptionThrown) }
                .forEach { k -> k.parent.children.remove(k) }
        item.children.forEach(this::extractErrors)
    }

    /**
     * The chosen file is written on a daemon thread by a closure, so the FX thread is not blocked
     * and the thread does not keep the JVM running.
     */
    internal fun exportStack() {
        saveFile(rootPane.scene.window, "Export Execution Stack to File",
                AppConfiguration.lastConfigurationExportLocation) { file ->
            thread(isDaemon = true, block = EntryPointViewExportStackClosure1x1(file, this))
        }
    }
}
