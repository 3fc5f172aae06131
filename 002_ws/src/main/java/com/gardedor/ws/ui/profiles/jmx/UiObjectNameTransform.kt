/*
 * Shows a dialog for editing a JMX ObjectName and reports the rebuilt name to the onSave callback.
 * show copies the name's domain into a text field and each key/value pair into a table row; only
 * the value column is made editable here. On accept, the handler rebuilds an ObjectName from the
 * domain text and the current rows. It then passes that name and the checkbox state to onSave, and
 * closes the dialog. initialize wires the columns and the accept handler, so it has to run before
 * show is used.
 */
package com.gardedor.ws.ui.profiles.jmx

import com.gardedor.ws.service.severe
import com.gardedor.ws.ui.View
import com.jfoenix.controls.JFXButton
import com.jfoenix.controls.JFXDialog
import javafx.application.Platform
import javafx.beans.property.SimpleStringProperty
import javafx.beans.property.StringProperty
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.CheckBox
import javafx.scene.control.TableColumn
import javafx.scene.control.TableView
import javafx.scene.control.TextField
import javafx.scene.control.cell.PropertyValueFactory
import javafx.scene.control.cell.TextFieldTableCell
import javafx.scene.layout.StackPane
import javafx.util.StringConverter
import java.util.Hashtable
import javax.management.MalformedObjectNameException
import javax.management.ObjectName

/**
 * The `UiObjectNameTransform` provides view that allows to edit
 * [ObjectName].
 */
@Suppress("JoinDeclarationAndAssignment")
class UiObjectNameTransform(
    private val rootStackPane: StackPane,
    val onSave: (source: UiObjectNameTransform, removeSimilar: Boolean, newObjectName: ObjectName) -> Unit
) : View("partial/ObjectNameTransform") {

    override val root by fxml<Parent>()

    /**
     * Set by show to the name being edited, after the table is filled; null until the first show.
     */
    var currentObjectName: ObjectName? = null

    @FXML private lateinit var table: TableView<ObjectNameTransformTableRecord>
    @FXML private lateinit var domainInput: TextField
    @FXML private lateinit var keyColumn: TableColumn<ObjectNameTransformTableRecord, String>
    @FXML private lateinit var valueColumn: TableColumn<ObjectNameTransformTableRecord, String>
    @FXML private lateinit var removeSimilar: CheckBox
    @FXML private lateinit var dialog: JFXDialog
    @FXML private lateinit var acceptButton: JFXButton

    @Suppress("DuplicatedCode")
    override fun initialize() {
        dialog.transitionType = JFXDialog.DialogTransition.CENTER
        keyColumn.cellValueFactory = PropertyValueFactory("key")
        // Binds cells to the record's StringProperty, so committed edits are written into the
        // record that the accept handler reads back.
        valueColumn.setCellValueFactory { it.value.value }
        valueColumn.isEditable = true

        // An identity converter is enough because the column's values are already Strings;
        // TextFieldTableCell still needs one.
        valueColumn.cellFactory = TextFieldTableCell.forTableColumn(object : StringConverter<String>() {
            override fun fromString(string: String): String {
                return string
            }

            override fun toString(string: String): String {
                return string
            }
        })

        acceptButton.setOnAction {
            // Hashtable matches the ObjectName(String, Hashtable) constructor. Row keys come from
            // one keyPropertyList, so none repeat.
            val props = Hashtable<String, String>()
            table.items.forEach {
                props[it.key] = it.value.value
            }
            try {
                val on = ObjectName(domainInput.text, props)
                onSave(this, removeSimilar.isSelected, on)
            } catch (ex: MalformedObjectNameException) {
                // A bad domain or value, such as an empty value, only gets logged, and onSave is
                // not called.
                severe(ex = ex)
            }
            // Runs on success and on failure alike, so the dialog always closes.
            dialog.close()
        }
    }

    /**
     * Display new editor dialog.
     *
     * @param oname object name you want to transform
     *
     */
    fun show(oname: ObjectName) {
        // Runs on the FX thread, so callers on other threads are safe, but fields change only
        // after show returns.
        Platform.runLater {
            domainInput.text = oname.domain
            table.items.clear()
            // keyPropertyList is a Hashtable, so the row order need not match the order of the
            // keys in the name's text.
            oname.keyPropertyList?.forEach { (key, value) ->
                table.items.add(ObjectNameTransformTableRecord(key, value))
            }
            currentObjectName = oname
            dialog.show(rootStackPane)
        }
    }

    /**
     * Single record in object name transformation table [table]
     *
     * @param key Key of object name part
     * @param v Value of object name part
     */
    class ObjectNameTransformTableRecord(
        val key: String,
        v: String
    ) {
        /**
         * Wrapped in a property so table edits change it in place, while key stays fixed.
         */
        val value: StringProperty = SimpleStringProperty(v)
    }
}
