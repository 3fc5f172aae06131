package com.gardedor.ws.ui.profiles

import com.gardedor.common.rules.FormattedRule
import com.gardedor.common.rules.Rule
import com.gardedor.ws.Session
import com.gardedor.ws.export.ExportProjectType
import com.gardedor.ws.export.Exporter
import com.gardedor.ws.i18Bundle
import com.gardedor.ws.model.APPLICATIONS
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.Profile
import com.gardedor.ws.model.SuperProfile
import com.gardedor.ws.model.User
import com.gardedor.ws.profilesRegistry
import com.gardedor.ws.service
import com.gardedor.ws.ui.Perspective
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.common.EmptyPane
import com.gardedor.ws.ui.common.UiAlert
import com.gardedor.ws.ui.common.makeGenericTableCell
import com.gardedor.ws.ui.common.pickupDirectory
import com.gardedor.ws.ui.common.saveFile
import com.gardedor.ws.ui.common.showError
import com.gardedor.ws.ui.common.showInfo
import com.gardedor.ws.ui.components.FeedbackButton
import com.gardedor.ws.ui.components.PopupMenu
import com.gardedor.ws.ui.components.SearchField
import java.io.File
import java.nio.file.Files
import java.util.Locale
import javafx.application.Platform
import javafx.beans.Observable
import javafx.collections.FXCollections
import javafx.collections.transformation.FilteredList
import javafx.collections.transformation.SortedList
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.ListView
import javafx.scene.control.TableColumn
import javafx.scene.control.TableView
import javafx.scene.control.cell.PropertyValueFactory
import javafx.scene.input.MouseEvent
import javafx.scene.input.TransferMode
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import kotlin.concurrent.thread

const val ruleCellHeight = 120.0

fun generateFormatters(parentStackPane: StackPane, profileLabel: String, rules: List<Rule>, project: ExportProjectType) {
    // An empty rule list and a list with no custom formatters get separate messages.
    if (rules.isEmpty()) {
        showError(parentStackPane, "Generate Project", "No rules defined.")
        return
    }
    // Only formatted rules whose formatter is not "standard" are exported; the cast cannot fail
    // because the filter already checked the type.
    val targetRules = rules.filter { it is FormattedRule && it.formatter != "standard" }.map { it as FormattedRule }
    if (targetRules.isEmpty()) {
        showError(parentStackPane, "Generate Formatters", "No rules with custom formatters defined.")
        return
    }
    // The pane must already be in a scene, because its window owns the directory dialog.
    val window = parentStackPane.scene.window
    pickupDirectory(window, "Export Formatters") { file ->
        Platform.runLater {
            // Creates a fresh subdirectory named by the profile label plus a random suffix inside
            // the chosen folder, so repeated exports never overwrite an earlier project.
            val newDir = Files.createTempDirectory(file.toPath(), profileLabel).toFile()
            val ret = when (project) {
                ExportProjectType.GRADLE -> Exporter.exportToGradle(newDir, targetRules)
                ExportProjectType.MAVEN -> Exporter.exportToMaven(newDir, targetRules)
            }
            if (ret) showInfo(parentStackPane, "Export Formatters", "Project created successfully in ${newDir.absolutePath}")
            else showError(parentStackPane, "Export Formatters", i18Bundle.getString("alert.header.conf.gen.formatters.failure"))
        }
    }
}

class ProfilesView : Perspective("Profile List", "configurations/Profiles") {

    @FXML
    internal lateinit var rootStackPane: StackPane

    @FXML
    private lateinit var uiOptionsBox: HBox
    @FXML
    internal lateinit var uiProfiles: TableView<SuperProfile>
    @FXML
    private lateinit var labelCol: TableColumn<SuperProfile, String>
    @FXML
    private lateinit var editorCol: TableColumn<SuperProfile, String>
    @FXML
    private lateinit var editDateCol: TableColumn<SuperProfile, String>
    @FXML
    private lateinit var creatorCol: TableColumn<SuperProfile, String>
    @FXML
    private lateinit var appCol: TableColumn<SuperProfile, Application>
    @FXML
    private lateinit var actionsCol: TableColumn<SuperProfile, String>
    @FXML
    private lateinit var uiBarBox: HBox
    @FXML
    private lateinit var uiMainBox: VBox
    @FXML
    override lateinit var uiBreadcrumbs: HBox
    @FXML
    private lateinit var uiViewBox: VBox

    private var lastConfigurationExportLocation: File? = null

    /**
     * The extractor makes the list report an update whenever one of these properties changes, so
     * the filtered and sorted views above it re-filter and re-sort on edits as well as on adds and
     * removes.
     */
    internal val profiles = FXCollections.observableArrayList<SuperProfile> { sp ->
        arrayOf<Observable>(
            sp.labelProperty(),
            sp.hasActiveProfile,
            sp.editorProperty(),
            sp.applicationProperty(),
            sp.attachedAgentsSize,
            sp.editDateProperty()
        )
    }

    private val settingsPopup: PopupMenu by lazy {
        val menu = PopupMenu(180.0)
        menu.addMenuItem("New Profile...", "streamline-icon-file-code-add-1@32x32.png", action = ProfilesViewSettingsPopupClosure2x1x1(this))
        menu.addMenuItem("Import Profile from File...", "streamline-icon-harddrive-upload@32x32.png", action = ProfilesViewSettingsPopupClosure2x1x2(this))
        menu
    }

    override val root: Parent by fxml()

    /**
     * Initializes the ProfilesView.
     *
     * Performs the following actions:
     * - Adjusts visibility of UI elements based on user permissions.
     * - Configures the profile table columns to display relevant information.
     * - Sets up drag-and-drop functionality to allow profile import from XML files.
     * - Implements sorting and filtering capabilities for the profile list using a search field.
     */
    override fun initialize() {
        // Without the ManageProfiles permission, both the options box and the per-row actions
        // column stay hidden.
        uiOptionsBox.isVisible = Session.hasPermission(User.Permission.ManageProfiles)
        actionsCol.isVisible = Session.hasPermission(User.Permission.ManageProfiles)
        uiProfiles.placeholder = EmptyPane("NO PROFILES DEFINED").root

        creatorCol.cellValueFactory = PropertyValueFactory("creator")
        editorCol.cellValueFactory = PropertyValueFactory("editor")
        editDateCol.cellValueFactory = PropertyValueFactory("editDate")

        appCol.cellValueFactory = PropertyValueFactory("application")

        labelCol.cellValueFactory = PropertyValueFactory("label")
        labelCol.setCellFactory { makeGenericTableCell(ProfilesViewInitializeClosure1x1(this)) }

        appCol.setCellFactory { makeGenericTableCell(ProfilesViewInitializeClosure2x1) }

        actionsCol.cellValueFactory = PropertyValueFactory("creator")
        actionsCol.setCellFactory { makeGenericTableCell(ProfilesViewInitializeClosure3x1(this)) }

        uiProfiles.setOnDragOver { event ->
            if (event.dragboard.hasFiles())
                event.acceptTransferModes(TransferMode.COPY, TransferMode.MOVE)
            event.consume()
        }
        uiProfiles.setOnDragDropped { event ->
            val files = event.dragboard.files
            // Only the first file whose extension is exactly "xml" is imported; other dropped
            // files are ignored, and "PROFILE.XML" does not match.
            files.firstOrNull { it.extension == "xml" }?.let {
                importProfileFromFile(it)
            }
            event.consume()
        }

        // apply filter & apply sorting to list
        val filtered: FilteredList<SuperProfile> = FilteredList(profiles) { true }
        // Starts with a predicate that accepts every row; the search field's closure swaps in the
        // predicate as the user types.
        val sorted: SortedList<SuperProfile> = SortedList(filtered)
        // Binding to the table's comparator lets clicks on column headers reorder the SortedList;
        // the table sorts through this binding because its items are the sorted view, not
        // profiles.
        sorted.comparatorProperty().bind(uiProfiles.comparatorProperty())
        uiBarBox.children.add(0, SearchField(onText = ProfilesViewInitializeSearchBarClosure(filtered)).root)

        // set column sorting
        uiProfiles.sortOrder.add(labelCol)
        labelCol.sortType = TableColumn.SortType.ASCENDING
        uiProfiles.items = sorted

        showMainView()
    }

    /**
     * Sets the provided view as the content of the UI's view container and hides UI options.
     * This function clears any existing content in `uiViewBox`, adds the new view, and hides `uiOptionsBox`.
     */
    protected override fun setView(view: Parent) {
        uiViewBox.children.clear()
        VBox.setVgrow(view, Priority.ALWAYS)
        uiViewBox.children.add(view)
        // Options are hidden while a detail view is shown; showMainView restores them according to
        // the permission.
        uiOptionsBox.isVisible = false
    }

    /**
     * Displays the main view of the ProfilesView.
     *
     * It performs the following actions:
     * - If no profiles are currently loaded, it populates the `profiles` list with all profiles from the `profilesRegistry`.
     * - Clears the current selection in the profile table (`uiProfiles`).
     * - Clears any existing child views in `uiViewBox`.
     * - Adds the main UI content box (`uiMainBox`) to `uiViewBox`, making it visible.
     * - Makes the UI options (`uiOptionsBox`) visible if the user may manage profiles.
     */
    protected override fun showMainView() {
        // The registry is copied in only while the table shows no rows, so returning to the main
        // view does not append the same profiles a second time.
        if (uiProfiles.items.isEmpty()) profiles.addAll(profilesRegistry.values)
        uiProfiles.selectionModel.clearSelection()
        uiViewBox.children.clear()
        uiViewBox.children.add(uiMainBox)
        // The permission is checked again on every return to the main view.
        uiOptionsBox.isVisible = Session.hasPermission(User.Permission.ManageProfiles)
    }

    /**
     * Displays a popup menu with options.
     *
     * @param ev The [MouseEvent] that triggered the popup menu.
     *
     * [settingsPopup] is shown on the application thread as anchored to [ev] source, at the left position.
     */
    @FXML
    fun showOptions(ev: MouseEvent) {
        // The handler must be attached to a StackPane; any other source throws a
        // ClassCastException here.
        val source = (ev.source as StackPane)
        Platform.runLater {
            settingsPopup.show(source, PopupMenu.HPosition.LEFT)
        }
    }

    /**
     * Creates a popup menu containing actions available for a single profile.
     *
     * This menu provides options such as changing the profile name, assigning an application,
     * editing the profile, deactivating it, and deleting it.
     *
     * @param sp The [SuperProfile] for which to create the actions menu.
     * @return The created [PopupMenu] for the given profile.
     */
    internal fun createActionsMenu(sp: SuperProfile): PopupMenu {
        val menu = PopupMenu()
        menu.addMenuItem("Change Name...", "streamline-icon-pen-write-1@32x32.png", action = ProfilesViewCreateActionsMenuClosure1x1(this, sp))
        // Assigning an application is offered only when applications exist, and stays disabled
        // until the profile is persisted.
        if (APPLICATIONS.isNotEmpty()) {
            menu.addMenuItem(
                "Assign Application...",
                "streamline-icon-tags-check@32x32.png",
                action = ProfilesViewCreateActionsMenuClosure1x2(this, sp)
            ).disableProperty()
                .bind(sp.isPersisted.not())
        }
        menu.addMenuItem("Edit", "streamline-icon-file-code-edit-1@32x32.png") {
            showProfileDetails(sp, false)
        }
        // Deactivate is enabled only while the profile has an active profile.
        menu.addMenuItem("Deactivate", "streamline-icon-remove-badge@32x32.png") { deactivateProfile(sp) }
            .disableProperty().bind(sp.hasActiveProfile.not())
        menu.addMenuItem("Delete", "streamline-icon-bin@32x32.png") { deleteProfile(sp) }
        return menu
    }

    private fun deleteProfile(sp: SuperProfile) {
        val confirm = UiAlert(
            rootStackPane,
            "Delete Profile",
            "This operation will delete the profile.",
            UiAlert.Type.Confirmation,
            "Cancel"
        )
        val confirmButton = FeedbackButton("Delete", action = ProfilesViewDeleteProfileConfirmButtonClosure(confirm))
        confirm.addActionWithFeedback(confirmButton)
        confirmButton.setOnPressed(ProfilesViewDeleteProfileClosure(sp, confirmButton, this))
        confirm.show()
    }

    private fun deactivateProfile(sp: SuperProfile) {
        val confirm = UiAlert(
            rootStackPane,
            "Deactivate Profile",
            "This operation will deactivate the profile. When the operation completes it will delete the active profile data.",
            UiAlert.Type.Confirmation,
            "Cancel",
        )
        val confirmButton = FeedbackButton("Deactivate", action = ProfilesViewDeactivateProfileConfirmButtonClosure(confirm))
        confirmButton.setOnPressed(ProfilesViewDeactivateProfileClosure(sp, confirmButton))
        confirm.addActionWithFeedback(confirmButton)
        confirm.show()
    }


    /**
     * Imports a profile from the specified XML file.
     *
     * The file name without its extension is used as the profile label.
     *
     * @param f The XML file to import the profile from.
     */
    internal fun importProfileFromFile(f: File) {
        service.importProfile(
            input = f,
            label = f.nameWithoutExtension,
            onComplete = ProfilesViewImportProfileFromFileClosure(this)
        )
    }

    /**
     * Registers the provided [SuperProfile], adds it to the view and selects it in the profile table.
     *
     * @param profile The [SuperProfile] to add to the view.
     */
    internal fun addProfileToView(profile: SuperProfile) {
        val id = profile.profileInfo.id
        // The registry keeps one entry per id, while the list gets the profile appended every
        // time.
        profilesRegistry[id] = profile
        profiles.add(profile)
        // Clearing first makes the new profile the only selected row.
        uiProfiles.selectionModel.clearSelection()
        uiProfiles.selectionModel.select(profile)
    }

    /**
     * Filters the entries in the given [ListView] based on the provided search string.
     *
     * @param T The type of the items in the list.
     * @param value The search string. It is trimmed and lower-cased before being passed to [filter].
     * @param lv The [ListView] to filter.
     * @param source The source collection of items to filter. If null, the [ListView] will be emptied.
     * @param filter The filter function used to determine whether a specific item matches the search string.
     */
    private fun <T> filterEntries(value: String, lv: ListView<T>, source: Collection<T>?, filter: (T, String) -> Boolean) {
        // Selection is cleared before the items so it never points at removed entries.
        lv.selectionModel.clearSelection()
        lv.items.clear()

        // strips spaces and control characters from both ends
        val searchPattern = value.trim { it <= ' ' }.lowercase(Locale.getDefault())
        // A blank or whitespace-only search shows every source item; a null source leaves the list
        // empty either way.
        if (searchPattern.isEmpty()) {
            source?.let { lv.items.addAll(it) }
        } else {
            source?.filter { r -> filter(r, searchPattern) }?.forEach { lv.items.add(it) }
        }
    }

    /**
     * Filters a list of rules that displayed in [listRules] [ListView] using pattern bound to [entry]
     * [rules] holds the original set of elements before applying filter.
     * @param entry The filter pattern.
     * @param listRules the [ListView] to be filtered.
     * @param rules the source of the items to be filtered.
     */
    internal fun onRuleSearch(entry: String?, listRules: ListView<Rule>, rules: List<Rule>?) {
        // A null entry counts as a blank search and shows all rules. Matching ignores case, so
        // "date" matches the pattern "java.util.Date" or a formatter named "DateFormatter".
        filterEntries(entry ?: "", listRules, rules) { r, p ->
            val out = r.pattern.contains(p, true) || r.userObject.toString().contains(p, true)
            val formatter = (r as? FormattedRule)?.formatter
            out || (formatter?.lowercase(Locale.getDefault())?.contains(p) == true)
        }
    }

    /**
     * Loads the active profile of the given [SuperProfile].
     *
     * If the profile data is not downloaded yet, it is downloaded first; an error is shown when that fails.
     *
     * @param profile The [SuperProfile] to load the active profile for.
     * @param onProfileShown A callback function that will be called with the [View] of the active profile once it's loaded.
     */
    fun getActiveProfile(profile: SuperProfile, onProfileShown: (View) -> Unit) {
        // Downloaded data is shown directly; otherwise the download runs first and the view opens
        // only on success.
        if (profile.downloaded)
            showActiveProfile(profile, onProfileShown)
        else profile.download(
            onSuccess = ProfilesViewGetActiveProfileClosure(profile, onProfileShown),
            onError = {
                showError(
                    rootStackPane,
                    "Load Profile",
                    "Profile [${profile.label.get()}] cannot be opened. It is either incompatible or corrupted."
                )
            }
        )
    }

    /**
     * Displays the details of a profile.
     *
     * It checks if the profile data has been downloaded. If so, it shows the profile details view.
     * Otherwise, it initiates a download of the profile data.
     * If the download fails, it displays an error message.
     *
     * @param profile The [SuperProfile] whose details are to be displayed.
     * @param active Boolean indicating whether the profile is the active one or a draft. Defaults to `true`.
     * @param onProfileShown A function called with the created [View] when the profile details are successfully displayed.
     */
    fun showProfileDetails(profile: SuperProfile, active: Boolean = true, onProfileShown: (View) -> Unit = ProfilesViewShowProfileDetailsClosure) {
        // Without an active flag the details open as the active profile.
        if (profile.downloaded) showProfileDetailsView(active, profile, onProfileShown)
        else profile.download(
            onSuccess = ProfilesViewShowProfileDetailsClosure2(active, profile, this, onProfileShown),
            onError = {
                showError(
                    rootStackPane,
                    "Load Profile",
                    "Profile [${profile.label.get()}] cannot be opened. It is either incompatible or corrupted."
                )
            }
        )
    }

    /** Exports the given [Profile] to an XML file.
     *
     * This function opens a file selection dialog, allowing the user to choose a location to save the profile.
     * It then creates a new thread to export the profile data to the chosen file location.
     *
     * @param c The [Profile] to export.
     */
    internal fun exportAction(c: Profile) {
        saveFile(
            null,
            "Export Agent Profile File",
            lastConfigurationExportLocation,
            null
        ) { file ->
            file.parent?.let {
                // Remembers the folder so the next save dialog opens where the last export went.
                lastConfigurationExportLocation = File(it)
            }
            // The check is case-sensitive: "out.xml" is kept, while "out" and "out.XML" become
            // "out.xml" and "out.XML.xml".
            val filePath = if (file.absolutePath.endsWith(".xml")) file.absolutePath else "${file.absolutePath}.xml"
            // A daemon thread keeps the export off the JavaFX thread and does not keep the JVM
            // alive if the application exits mid-export.
            thread(name = null, isDaemon = true, block = ProfilesViewExportActionClosure1x1(c, filePath))
        }
    }

    /**
     * Creates a clone of the given [Profile] and opens a new profile creation dialog.
     *
     * It creates a copy of the provided [Profile] and uses it to initialize a new [SuperProfile].
     * Then, it displays a [UiNewProfileForm] to allow the user to name the cloned profile.
     *
     * @param c The [Profile] to be cloned.
     * @param cName The name of the profile being cloned, used to label the copy.
     */
    internal fun cloneAction(c: Profile, cName: String) {
        val cloned = c.makeCopy()
        // A profile named "Orders" yields a copy labelled "Orders (cloned)", which the form shows
        // as the default name.
        val sc = SuperProfile(cloned, "$cName (cloned)")
        UiNewProfileForm(
            rootStackPane,
            sc.label.get(),
            ProfilesViewCloneActionClosure(sc, this)
        ).show()
    }

    internal fun showProfileDetailsView(
        active: Boolean,
        profile: SuperProfile,
        onProfileShown: (View) -> Unit
    ) {
        val view: View = if (active) {
            val uiActive = ActiveProfileView(
                profile, onExport = ProfilesViewShowProfileDetailsShowViewUiActiveClosure(this, profile),
                onClone = ProfilesViewShowProfileDetailsShowViewUiActiveClosure2(this, profile),
                onEdit = ProfilesViewShowProfileDetailsShowViewUiActiveClosure3(this, profile),
                onRuleSearch = ProfilesViewShowProfileDetailsShowViewUiActiveClosure4(this)
            )
            // Each view is reloaded before being pushed so it opens with the profile's current
            // data.
            uiActive.reload()
            uiActive
        } else {
            val uiDraft = DraftProfileView(
                profile = profile,
                parentStackPane = rootStackPane,
                onExport = ProfilesViewShowProfileDetailsShowViewUiDraftClosure(this, profile),
                onClone = ProfilesViewShowProfileDetailsShowViewUiDraftClosure2(this, profile),
                onRuleSearch = ProfilesViewShowProfileDetailsShowViewUiDraftClosure3(this)
            )
            uiDraft.reload()
            uiDraft
        }
        // The view is pushed before the callback runs, so the callback sees it as the current
        // view.
        pushView(view, "Profile")
        onProfileShown(view)
    }

    companion object {
        /**
         * Builds an active view without export, clone, edit or search handlers and without pushing
         * it; the caller decides where it is shown.
         */
        internal fun showActiveProfile(profile: SuperProfile, onProfileShown: (View) -> Unit) {
            val uiActive = ActiveProfileView(profile)
            uiActive.reload()
            onProfileShown(uiActive)
        }
    }
}
