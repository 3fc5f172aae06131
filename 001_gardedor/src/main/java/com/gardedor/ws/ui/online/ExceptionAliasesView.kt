/*
 * Runs a dialog that lists the session's exception aliases, filters and sorts them, and switches
 * one VBox between a list and an edit form. The edit and delete handlers on each row, and
 * addNewAlias, set currentException and enter edit mode. saveAlias validates the entries, saves
 * through the service, copies the change into the session and returns to the list. The isViewEdit
 * flag decides whether the close button cancels editing or closes the dialog.
 */
package com.gardedor.ws.ui.online

import com.gardedor.ws.Session
import com.gardedor.ws.model.User
import com.gardedor.ws.service
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.common.EmptyPane
import com.gardedor.ws.ui.common.UiSimpleListCell
import com.gardedor.ws.ui.components.SearchField
import com.gardedor.ws.ui.components.TextEntry
import com.jfoenix.controls.JFXDialog
import com.jfoenix.controls.JFXDialogLayout
import javafx.animation.PauseTransition
import javafx.application.Platform
import javafx.beans.property.SimpleBooleanProperty
import javafx.collections.transformation.FilteredList
import javafx.collections.transformation.SortedList
import javafx.event.EventHandler
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.util.Duration

class ExceptionAliasesView(private val rootStackPane: StackPane) : View("online/ExceptionAliases") {

    @FXML
    private lateinit var dialog: JFXDialog

    @FXML
    private lateinit var layout: JFXDialogLayout

    @FXML
    private lateinit var uiEditSection: VBox

    @FXML
    private lateinit var uiListBox: VBox

    @FXML
    private lateinit var uiAddAlias: VBox

    @FXML
    private lateinit var rootVBoxPane: VBox

    @FXML
    private lateinit var closeButton: Button

    @FXML
    private lateinit var acceptButton: Button

    @FXML
    private lateinit var uiSearchBox: HBox

    @FXML
    private lateinit var uiExceptions: ListView<Pair<String, String>>

    internal val uiClass = TextEntry("EXCEPTION CLASS", info = "Fully qualified exception class name.")
    internal val uiAlias = TextEntry("ALIAS", info = "Description that will replace the specified exception.")

    /**
     * The pair being edited, or null when adding. saveAlias skips it by identity in the duplicate
     * check and uses its class as the key for the update.
     */
    internal var currentException: Pair<String, String>? = null

    /**
     * True while the edit form is shown. convertViewToList does not clear it, so each caller
     * resets it itself.
     */
    private val isViewEdit = SimpleBooleanProperty(false)

    override val root by fxml<Parent>()

    override fun initialize() {
        // Only users with ManageExceptionsMapping see the add section. Hiding it this way still
        // leaves its space in the layout.
        uiAddAlias.isVisible = Session.hasPermission(User.Permission.ManageExceptionsMapping)

        dialog.transitionType = JFXDialog.DialogTransition.CENTER

        // Starts in list mode by detaching the edit section. Both entries are inserted at index 0,
        // so the class entry, added last, sits above the alias.
        rootVBoxPane.children.remove(uiEditSection)
        uiEditSection.children.add(0, uiAlias.ui)
        uiEditSection.children.add(0, uiClass.ui)

        uiExceptions.placeholder = EmptyPane(
            title = "NO DATA FOUND"
        ).root

        uiClass.addEntryStyle("-fx-font-family: 'Roboto Mono';")

        // Accept button is only shown in edit mode
        layout.actions.remove(acceptButton)

        val pause = PauseTransition(Duration.millis(300.0))

        val filteredList = FilteredList(Session.exceptionsNotes) { true }

        val sortedList = SortedList(filteredList)

        // Sorts by class name with case-sensitive String comparison, so "Zeta" comes before
        // "alpha".
        sortedList.comparator = Comparator { a, b -> a.first.compareTo(b.first) }

        // Debounces typing: each change replaces onFinished and restarts the 300 ms pause. Only
        // the text present after 300 ms without input is applied.
        val searchEntry = SearchField("Type to Filter") { newValue ->
            pause.onFinished = EventHandler {
                // Null or empty text shows every row. Otherwise a row stays if its class name
                // contains the text, ignoring case; for example, "io" matches
                // "java.io.IOException".
                filteredList.setPredicate { c -> newValue.isNullOrEmpty() || c.first.contains(newValue, true) }
            }
            pause.playFromStart()
        }.also {
            HBox.setHgrow(it.root, Priority.ALWAYS)
        }

        uiSearchBox.children.add(searchEntry.root)

        uiExceptions.items = sortedList

        uiExceptions.isFocusTraversable = true

        uiExceptions.setCellFactory {
            object : ListCell<Pair<String, String>>() {
                override fun updateItem(item: Pair<String, String>?, empty: Boolean) {
                    super.updateItem(item, empty)

                    // Cleared first because cells are reused, so an empty cell must not keep an
                    // earlier row's graphic.
                    graphic = null

                    if (item != null) {
                        graphic = UiSimpleListCell(item.first, item.second, {
                            service.deleteExceptionAlias(item.first)
                            // The filtered list observes this session list, so the deleted row
                            // disappears from the view.
                            Session.removeExceptionNote(item.first)
                        }) {
                            // On Edit
                            currentException = item
                            convertViewToEdit()

                            // Prefills the form. currentException keeps this exact pair object for
                            // the identity check in saveAlias.
                            uiClass.entry = item.first
                            uiAlias.entry = item.second
                        }.root
                    }
                }
            }
        }

        closeButton.setOnAction {
            // In edit mode the button acts as Cancel and returns to the list without saving.
            // Otherwise it closes the dialog.
            if (isViewEdit.get()) {
                convertViewToList()
                isViewEdit.set(false)
            } else {
                dialog.close()
            }
        }
    }

    /**
     * Restores list mode: it hides Accept, forgets the edited pair and clears both entries, so the
     * next add starts empty.
     */
    private fun convertViewToList() {
        closeButton.text = "Close"
        layout.actions.remove(acceptButton)

        currentException = null


        uiClass.clear()
        uiAlias.clear()

        rootVBoxPane.children.remove(uiEditSection)
        rootVBoxPane.children.add(uiListBox)
    }

    internal fun convertViewToEdit() {
        isViewEdit.set(true)
        layout.actions.add(acceptButton)
        closeButton.text = "Cancel"
        rootVBoxPane.children.remove(uiListBox)
        rootVBoxPane.children.add(uiEditSection)
    }

    fun show() {
        // Queues the show on the JavaFX application thread.
        Platform.runLater {
            dialog.show(rootStackPane)
        }
    }

    @FXML
    fun addNewAlias() {
        // A null value marks an add, so saveAlias calls saveExceptionAlias instead of the update.
        currentException = null
        convertViewToEdit()
    }

    @FXML
    fun saveAlias() {
        uiClass.clearError()
        uiAlias.clearError()

        // Checks stop at the first failure, so at most one error is shown per save.
        when {
            uiClass.entry.isBlank() -> uiClass.displayError("Value is required.")
            uiAlias.entry.isBlank() -> uiAlias.displayError("Value is required.")
            // Rejects a class already in the session unless it is the very pair being edited.
            // Editing ("a.B","x") and keeping "a.B" passes, but adding "a.B" again fails.
            Session.exceptionsNotes.any { it.first == uiClass.entry && it !== currentException } -> {
                uiClass.displayError("Specified exception already exists.")
            }
            else -> {
                val current = currentException

                if (current == null) {
                    service.saveExceptionAlias(uiClass.entry, uiAlias.entry)
                } else {
                    // Updates by the old class name so a renamed class replaces its entry. The old
                    // note is removed before the new pair is stored below.
                    service.updateExceptionAlias(current.first, uiClass.entry, uiAlias.entry)
                    Session.removeExceptionNote(current.first)
                }

                val newEntry = uiClass.entry to uiAlias.entry
                Session.updateExceptionNote(newEntry.first, newEntry.second)

                // Selects the row equal to the saved pair, since Pair compares by value.
                uiExceptions.selectionModel.select(newEntry)

                // Cleared here because convertViewToList leaves the flag unchanged.
                isViewEdit.set(false)
                convertViewToList()
            }
        }
    }
}
