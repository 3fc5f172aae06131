/*
 * Drives the details view of one configuration, which has an active tab and a draft tab. showView
 * and reload each bring the configuration into memory first (download or loadConfiguration). They
 * then put either the active-configuration view or an empty placeholder into activeTabView,
 * refresh the views, select a tab and restyle the tab labels. The draft view is built lazily and
 * attaches itself to draftStackPane on first use, so it must not be touched before FXML injection.
 * Rule searches are debounced through a PauseTransition, and exports run on a daemon thread.
 */
package com.gardedor.ws.ui.configurations

import com.gardedor.api.fdbc.FDBCException
import com.gardedor.core.protocol.rules.Rule
import com.gardedor.ws.controllersRegistry
import com.gardedor.ws.fdbc.manager.Configuration
import com.gardedor.ws.misc.maxSize
import com.gardedor.ws.misc.saveFile
import com.gardedor.ws.service.severe
import com.gardedor.ws.model.SuperConfiguration
import com.gardedor.ws.primaryStage
import com.gardedor.ws.ui.UiMain
import com.gardedor.ws.ui.ViewController
import com.gardedor.ws.ui.common.EmptyPane
import com.gardedor.ws.ui.common.showError
import com.jfoenix.controls.JFXTabPane
import java.io.File
import javafx.animation.PauseTransition
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.control.ListView
import javafx.scene.control.Tab
import javafx.scene.control.TextField
import javafx.scene.layout.StackPane
import kotlin.concurrent.thread

const val ruleCellHeight = 120.0

class UIConfigurationDetails(val configuration: SuperConfiguration) : ViewController("configurations/ConfigurationDetails") {
    @FXML
    internal lateinit var activeTabView: StackPane
    @FXML
    internal lateinit var rootPane: StackPane
    @FXML
    internal lateinit var draftStackPane: StackPane

    @FXML
    internal lateinit var tabPane: JFXTabPane
    @FXML
    internal lateinit var activeTab: Tab
    @FXML
    internal lateinit var draftTab: Tab

    @FXML
    private lateinit var confLabel: TextField
    @FXML
    private lateinit var activeLabel: Label
    @FXML
    private lateinit var draftLabel: Label

    /**
     * Parent directory of the last chosen export file, passed back to saveFile on the next export;
     * null until a file has been chosen.
     */
    internal var lastConfigurationExportLocation: File? = null

    override val root: Parent by fxml()

    /**
     * Built on first access and shared by deploy, the show-view closure and the active branch of
     * reload.
     */
    internal val activeConfiguration by lazy { UIActiveConfiguration(configuration, this) }
    /**
     * The root is added to draftStackPane only when this lazy value is first created, so it is
     * added once; draftStackPane is lateinit, so first access must come after FXML injection.
     */
    internal val uiDraft by lazy {
        UIDraftConfiguration(configuration, draftStackPane, this).also {
            draftStackPane.children.add(it.root)
        }
    }
    /**
     * Shown in activeTabView whenever configuration.active is null.
     */
    internal val noActive = EmptyPane("NO ACTIVE PROFILE")

    override fun initialize() {
        setupConfigurationLabelEntry(confLabel)
    }

    private fun setupConfigurationLabelEntry(confLabel: TextField) {
        confLabel.maxSize(31)
        // The focus listener puts the stored label back when focus leaves and selects the text
        // when focus arrives; the action handler commits the text on Enter.
        confLabel.focusedProperty().addListener(UIConfigurationDetailsSetupConfigurationLabelEntryClosure(this, confLabel))
        confLabel.onAction = UIConfigurationDetailsSetupConfigurationLabelEntryClosure2(this, confLabel)
        confLabel.text = configuration.label.get()
    }

    @FXML
    fun viewActive() {
        showView(true)
    }

    @FXML
    fun viewDraft() {
        showView()
    }

    /**
     * On failure the error is shown and the tabs are left as they were. On success the active tab
     * content is swapped and the active view reloaded; the draft view is not reloaded here.
     */
    fun deploy() {
        configuration.activateConfiguration { ex ->
            if (ex != null) {
                showError(rootPane, "Deploy profile", "Unable to deploy profile: $ex")
                return@activateConfiguration
            }
            val r = if (configuration.active != null) activeConfiguration.root else noActive.root
            activeTabView.children.clear()
            activeTabView.children.add(r)
            activeConfiguration.reload()
        }
    }

    /**
     * Keeps tabInactiveCss on exactly the label of the unselected tab. The contains check stops
     * the class list from gaining a duplicate entry. For example, requestedActive true removes it
     * from activeLabel and adds it once to draftLabel.
     */
    internal fun changeStyle(requestedActive: Boolean) {
        if (requestedActive) {
            activeLabel.styleClass.remove("tabInactiveCss")
            if (!draftLabel.styleClass.contains("tabInactiveCss"))
                draftLabel.styleClass.add("tabInactiveCss")
        } else {
            draftLabel.styleClass.remove("tabInactiveCss")
            if (!activeLabel.styleClass.contains("tabInactiveCss"))
                activeLabel.styleClass.add("tabInactiveCss")
        }
    }

    /**
     * Runs the closure at once if the configuration is already downloaded. Otherwise it runs the
     * closure only after a successful download, and on failure shows an error and closes these
     * details through the profiles controller. The default false selects the draft tab.
     */
    fun showView(requestedActive: Boolean = false) {
        val showit = UIConfigurationDetailsShowViewClosure(this, requestedActive)
        if (configuration.downloaded)
            showit()
        else {
            configuration.download(UIConfigurationDetailsShowViewClosure2(showit)) {
                showError(rootPane, "Load profile","Profile [${configuration.label.get()}] cannot be opened. It is either incompatible or corrupted.")
                val c = controllersRegistry[UiMain.VIEW.Profiles.baseName] as UIConfigurations
                c.hideConfigurationDetails(this)
            }
        }
    }

    /**
     * Selects the active tab only when an active configuration exists, otherwise the draft tab.
     * Unlike showView, it reloads only uiDraft, not activeConfiguration. afterLoadAction defaults
     * to a no-op and runs last, only on success.
     */
    fun reload(afterLoadAction: (UIConfigurationDetails) -> Unit = UIConfigurationDetailsReloadClosure) {
        configuration.loadConfiguration { ex ->
            if (ex == null) {
                val activeRequested = configuration.active != null
                val r = if (activeRequested) activeConfiguration.root else noActive.root
                activeTabView.children.clear()
                activeTabView.children.add(r)
                uiDraft.reload()
                tabPane.selectionModel.select(if (activeRequested) activeTab else draftTab)
                changeStyle(activeRequested)
                afterLoadAction.invoke(this)
            } else {
                showError(rootPane, "Load profile","Profile [${configuration.label.get()}] cannot be opened. It is either incompatible or corrupted.")
                val c = controllersRegistry[UiMain.VIEW.Profiles.baseName] as UIConfigurations
                c.hideConfigurationDetails(this)
            }
        }
    }

    /**
     * Copies the given configuration and hands the copy to the profiles list controller to be
     * added as a new configuration.
     */
    fun cloneConfiguration(c: Configuration) {
        val cloned = c.copy(false)
        val ui = controllersRegistry[UiMain.VIEW.Profiles.baseName] as UIConfigurations
        ui.addNewConfiguration(configuration = cloned)
    }

    /**
     * Each call replaces onFinished and restarts the pause, so during rapid typing only the last
     * entry is filtered, once the pause runs out.
     */
    fun onRuleSearch(pt: PauseTransition, entry: String?, listRules: ListView<Rule>, rules: List<Rule>) {
        pt.onFinished = UIConfigurationDetailsOnRuleSearchClosure(this, entry, listRules, rules)
        pt.playFromStart()
    }

    /**
     * Selection and items are cleared first, so a null source leaves the list empty. A pattern
     * that is blank after trimming shows the whole source; otherwise the filter gets the trimmed
     * lowercase text, e.g. "  Foo " becomes "foo".
     */
    internal fun <T> filterEntries(value: String, lv: ListView<T>, source: Collection<T>?, filter: (T, String) -> Boolean) {
        lv.selectionModel.clearSelection()
        lv.items.clear()
        val searchPattern = value.trim().toLowerCase()
        if (searchPattern.isEmpty()) {
            if (source == null)
                return
            lv.items.addAll(source)
            return
        }
        if (source == null)
            return
        for (element in source.filter { filter(it, searchPattern) }) {
            lv.items.add(element)
        }
    }

    /**
     * Delegates to the draft view, creating it if it does not exist yet.
     */
    fun excludeFromConfiguration(name: String, excludeMethod: Boolean) {
        uiDraft.excludeFromConfiguration(name, excludeMethod)
    }

    fun addFormatterRuleToConfiguration(className: String, methodName: String, methodSignature: String) {
        uiDraft.addToConfiguration(className, methodName, methodSignature)
    }

    /**
     * The parent directory is remembered before the extension check.
     */
    fun exportAction(c: Configuration) {
        saveFile(primaryStage, "Export Agent Profile File", lastConfigurationExportLocation) { file ->
            file.parent?.let {
                lastConfigurationExportLocation = File(it)
            }
            // Appends .xml unless the path already ends with it, e.g. "/tmp/p" becomes
            // "/tmp/p.xml"; the check is case-sensitive, so "a.XML" becomes "a.XML.xml".
            val fileName = if (file.absolutePath.endsWith(".xml")) file.absolutePath else file.absolutePath + ".xml"
            // Export runs off the UI thread; an FDBCException is only logged through severe, not
            // shown in the view.
            thread(start = true, isDaemon = true) {
                try {
                    c.export(File(fileName))
                } catch (ex: FDBCException) {
                    severe(ex = ex)
                }
            }
        }
    }
}
