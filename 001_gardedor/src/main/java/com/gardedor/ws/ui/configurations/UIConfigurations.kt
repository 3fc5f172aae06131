/*
 * Runs the profiles screen: a searchable list of configurations on the left and a details pane
 * beside it. The configurations list feeds a FilteredList that the ListView displays, and each
 * search-box change swaps the filter predicate. Creating, importing or double-clicking a profile
 * puts a UIConfigurationDetails into the pane. Those detail controllers are cached per uuid in
 * controllers, and currentConfigurationView points at the one on screen. New and imported profiles
 * go into configurationsRegistry before they join the list, and onShown fills an empty list from
 * that registry.
 */
package com.gardedor.ws.ui.configurations

import com.gardedor.ws.configurationsRegistry
import com.gardedor.ws.i18Bundle
import com.gardedor.ws.managerService
import com.gardedor.ws.fdbc.manager.Configuration
import com.gardedor.ws.misc.attachedNumberInListView
import com.gardedor.ws.misc.pickupFile
import com.gardedor.ws.model.SuperConfiguration
import com.gardedor.ws.ui.ViewController
import com.gardedor.ws.ui.common.EmptyPane
import com.gardedor.ws.ui.common.UiAlert
import com.gardedor.ws.ui.common.showError

import java.util.LinkedHashMap
import java.util.UUID

import javafx.application.Platform
import javafx.beans.Observable
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.collections.transformation.FilteredList
import javafx.fxml.FXML
import javafx.geometry.Pos
import javafx.scene.Cursor
import javafx.scene.Parent
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.control.SelectionMode
import javafx.scene.control.TextField
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.stage.FileChooser
import javafx.util.Callback

class UIConfigurations : ViewController("configurations/Configurations") {
    /**
     * Placeholder that initialize puts in the details pane before anything is opened.
     */
    private val emptyView = EmptyPane("NO PROFILE SELECTED", "Double-click a configuration on the list to see its details.")
    /**
     * Null while the pane shows no details; hideConfigurationDetails compares it by identity.
     */
    internal var currentConfigurationView: UIConfigurationDetails? = null
    /**
     * Keeps one details controller per profile uuid, so reopening a profile reuses its view and
     * state instead of building a new one.
     */
    internal val controllers = LinkedHashMap<UUID, UIConfigurationDetails>()

    // Items report changes of their label and attached agents count to the list
    internal val configurations: ObservableList<SuperConfiguration> = FXCollections.observableArrayList(
            Callback<SuperConfiguration, Array<Observable>> { arrayOf(it.label, it.attachedAgentsSize) })

    override val root: Parent by fxml()

    @FXML
    internal lateinit var rootStackPane: StackPane

    @FXML
    internal lateinit var list: ListView<SuperConfiguration>

    @FXML
    internal lateinit var configurationView: VBox

    @FXML
    private lateinit var searchInput: TextField

    override fun initialize() {
        configurationView.children.add(emptyView.root)
        list.selectionModel.selectionMode = SelectionMode.SINGLE

        // Every update rebuilds the whole row graphic: the attached-number node, a label that
        // stretches, and a bin icon.
        list.cellFactory = Callback {
            object : ListCell<SuperConfiguration>() {
                override fun updateItem(item: SuperConfiguration?, empty: Boolean) {
                    super.updateItem(item, empty)
                    // Cells are reused, so graphic and text are reset before the null check;
                    // otherwise empty rows would keep an old profile's content.
                    graphic = null
                    text = null
                    contentDisplay = ContentDisplay.GRAPHIC_ONLY
                    if (item == null) return

                    val box = HBox()
                    box.spacing = 6.0
                    box.alignment = Pos.CENTER_LEFT

                    val label = Label(item.label.get()).apply {
                        maxWidth = Double.MAX_VALUE
                    }


                    val num = attachedNumberInListView(item.attachedAgentsSize.get())

                    val icon = ImageView(Image("/img/bin@32x2.png")).apply {
                        fitHeight = 24.0
                        fitWidth = 24.0
                        isPreserveRatio = true
                    }
                    val box1 = HBox().apply { alignment = Pos.CENTER }
                    box1.cursor = Cursor.HAND
                    // The bin only opens the confirmation dialog; nothing is removed here.
                    box1.setOnMouseClicked { removeAction(item) }
                    box1.children.add(icon)

                    // Letting the label grow pushes the bin to the right edge of the row.
                    HBox.setHgrow(label, Priority.ALWAYS)
                    box.children.addAll(num, label, box1)
                    graphic = box
                }

            }
        }


        list.setOnMouseClicked {
            // Single clicks only change the selection; the details open on a double-click.
            if (2 != it.clickCount) return@setOnMouseClicked

            val selectedItem = list.selectionModel.selectedItem
            if (selectedItem != null) showConfigurationDetails(selectedItem)
        }

        // Because the filtered list wraps configurations, adds and removes on configurations
        // appear in the view without resetting items. The starting predicate stays in place until
        // the search text first changes.
        val filteredList = FilteredList(configurations, UIConfigurationsInitializeFilteredListClosure)
        // A new predicate is installed on each change. Null or empty text matches everything;
        // otherwise the match is a case-insensitive substring, so "prod" matches "Production".
        searchInput.textProperty().addListener { _, _, newValue ->
            filteredList.setPredicate { profile ->
                if (newValue == null || newValue.isEmpty() || profile.label.get().contains(newValue, ignoreCase = true))
                    true
                else false
            }
        }
        list.items = filteredList
    }

    @FXML
    fun importAction() {
        // The chosen file's base name becomes the label of the imported profile. The callback
        // receives null when the import fails, which shows an error instead.
        pickupFile(rootStackPane.scene.window, "Open Agent Profile File", filter = FileChooser.ExtensionFilter("Agent Profile File", "*.xml")) { file ->
            managerService.importConfiguration(file, file.nameWithoutExtension) { conf ->
                when {
                    conf != null -> {
                        configurationsRegistry.put(conf.uuid, conf)
                        configurations.add(conf)
                        // Selection and pane changes run on the JavaFX thread. A fresh controller
                        // is built and reloaded, and it replaces any cached one for that uuid.
                        Platform.runLater {
                            list.selectionModel.clearAndSelect(configurations.indexOf(conf))

                            val uicd = UIConfigurationDetails(conf).apply { reload() }
                            configurationView.children.clear()
                            configurationView.children.add(uicd.root)
                            controllers[conf.uuid] = uicd
                            currentConfigurationView = uicd

                        }
                    }
                    else -> showError(rootStackPane, "Import profile", "Some error occurred during import operation. See logs for details.")
                }
            }

        }
    }

    @FXML
    fun newAction() {
        addNewConfiguration()
    }

    private val DEFAULT_NEW_CONFIGURATION_LABEL = "new profile"

    /**
     * Wraps the given Configuration, or null, in a new profile. It registers the profile before
     * appending it, so registry and list agree.
     */
    fun addNewConfiguration(label: String = DEFAULT_NEW_CONFIGURATION_LABEL, configuration: Configuration? = null) {
        val newConfiguration = SuperConfiguration(configuration, label)
        configurationsRegistry.put(newConfiguration.uuid, newConfiguration)
        configurations.add(newConfiguration)

        Platform.runLater {
            // Deferred so the list has taken the new item before it is selected. hasActive()
            // decides the active flag passed to the details view.
            list.selectionModel.clearAndSelect(configurations.indexOf(newConfiguration))

            showConfigurationDetails(newConfiguration, newConfiguration.hasActive())
        }
    }

    /**
     * Only asks for confirmation; the Delete action gets this controller and the profile, and
     * Cancel leaves everything unchanged.
     */
    internal fun removeAction(selectedConfiguration: SuperConfiguration) {
        val string = i18Bundle.getString("alert.remove.conf")
        val alert = UiAlert(rootStackPane, "Delete Profile", string, UiAlert.Type.Confirmation, "Cancel")
        alert.addAction("Delete", action = UIConfigurationsRemoveActionInlinedApplyLambda1(this, selectedConfiguration))
        alert.show()
    }

    fun showConfigurationDetails(sc: SuperConfiguration, active: Boolean = true, onShown: (UIConfigurationDetails) -> Unit = UIConfigurationsShowConfigurationDetailsClosure) {
        // Reuses the cached controller when there is one. putIfAbsent keeps that first instance,
        // so later calls show the same object.
        val uicd = controllers[sc.uuid] ?: UIConfigurationDetails(sc)
        configurationView.children.clear()
        configurationView.children.add(uicd.root)
        currentConfigurationView = uicd
        controllers.putIfAbsent(sc.uuid, uicd)
        uicd.showView(active)
        onShown(uicd)
    }

    fun hideConfigurationDetails(uicd: UIConfigurationDetails) {
        // Only clears the pane if the given controller is the one on screen. Hiding a cached,
        // non-visible controller leaves the pane alone.
        if (currentConfigurationView === uicd) {
            configurationView.children.clear()
            currentConfigurationView = null
        }
    }

    override fun onShown() {
        // Loads only once: if the list already has items, nothing is added again.
        if (list.items.isNotEmpty()) return
        Platform.runLater {
            configurations.addAll(configurationsRegistry.values)
        }
    }

    fun removeConfiguration(c: SuperConfiguration) {
        configurations.remove(c)
        // The pane is cleared whenever a cached controller existed for this uuid.
        controllers.remove(c.uuid)?.let {
            currentConfigurationView = null
            configurationView.children.clear()
        }
    }
}
