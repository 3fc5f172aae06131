/*
 * A dialog for editing a JMX ObjectName. show() loads the domain and key properties of an existing
 * name into a text field and a key/value table, then opens the dialog on rootStackPane. The accept
 * button builds a new ObjectName from the edited domain and rows and passes it, with the checkbox
 * state, to onSave. initialize() must wire the columns and button before show() is used.
 */
package com.gardedor.ws.ui.profiles.jmx

import com.gardedor.ws.service.severe
import com.gardedor.ws.ui.View
import com.jfoenix.controls.JFXButton
import com.jfoenix.controls.JFXDialog
import java.util.Hashtable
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
import javafx.util.Callback
import javafx.util.StringConverter
import javax.management.MalformedObjectNameException
import javax.management.ObjectName

class UiObjectNameTransform(val rootStackPane: StackPane, val onSave: UiObjectNameTransform.(Boolean, ObjectName) -> Unit) : View("partial/ObjectNameTransform") {

    override val root: Parent by fxml()

    /**
     * Each row keeps a fixed key and an observable value, so a cell edit writes straight back into
     * the record.
     */
    class ObjectNameTransformTableRecord(val key: String, v: String) {
        val value: StringProperty = SimpleStringProperty(v)
    }

    var currentObjectName: ObjectName? = null
    @FXML
    private lateinit var table: TableView<ObjectNameTransformTableRecord>
    @FXML
    private lateinit var domainInput: TextField
    @FXML
    private lateinit var keyColumn: TableColumn<ObjectNameTransformTableRecord, String>
    @FXML
    private lateinit var valueColumn: TableColumn<ObjectNameTransformTableRecord, String>
    @FXML
    private lateinit var removeSimilar: CheckBox
    @FXML
    private lateinit var dialog: JFXDialog
    @FXML
    private lateinit var acceptButton: JFXButton

    override fun initialize() {
        dialog.transitionType = JFXDialog.DialogTransition.CENTER
        keyColumn.setCellValueFactory(PropertyValueFactory("key"))
        // The value column binds to the record's own property, so a committed edit updates it
        // without a separate commit handler.
        valueColumn.setCellValueFactory(Callback { it.value.value })
        valueColumn.isEditable = true

        valueColumn.cellFactory = TextFieldTableCell.forTableColumn(object : StringConverter<String>() {
            override fun toString(`object`: String): String {
                return `object`
            }

            override fun fromString(string: String): String {
                return string
            }
        })

        acceptButton.setOnAction { ev ->
            val props = Hashtable<String, String>()
            for (e in table.items) {
                props[e.key] = e.value.get()
            }

            // If the table is empty or a value is illegal, such as one holding an unquoted comma,
            // the constructor throws. onSave is then skipped, but the dialog still closes.
            try {
                val on = ObjectName(domainInput.text, props)
                onSave(this, removeSimilar.isSelected, on)
            } catch (ex: MalformedObjectNameException) {
                severe(ex = ex)
            }
            dialog.close()
        }
    }

    fun show(oname: ObjectName) {
        // The controls are only touched on the JavaFX thread, so callers may invoke this from any
        // thread.
        Platform.runLater {
            domainInput.text = oname.domain
            table.items.clear()
            oname.keyPropertyList?.forEach {
                table.items.add(ObjectNameTransformTableRecord(it.key, it.value))
            }

            // onSave runs with this view as its receiver, so it can read this original name next
            // to the edited one.
            currentObjectName = oname
            dialog.show(rootStackPane)
        }
    }
}
