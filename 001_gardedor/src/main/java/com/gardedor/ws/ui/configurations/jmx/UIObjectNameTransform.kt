/*
 * Shows a JMX ObjectName's domain and key properties in an editable dialog, then builds a new
 * ObjectName from the edited values when the user accepts. show fills the domain field and one
 * table row per key property on the FX thread, then opens the dialog over rootStackPane. The
 * accept handler reads the domain field and every row back, builds a new ObjectName and passes it
 * to onSave with the state of the removeSimilar checkbox. initialize must run before show, because
 * it wires the columns and the accept handler onto the injected controls.
 */
package com.gardedor.ws.ui.configurations.jmx

import com.gardedor.ws.service.severe
import com.gardedor.ws.ui.ViewController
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
import javafx.util.StringConverter
import javax.management.MalformedObjectNameException
import javax.management.ObjectName

class UIObjectNameTransform(val onSave: (UIObjectNameTransform, Boolean, ObjectName?) -> Unit, private val rootStackPane: StackPane) : ViewController("partial/ObjectNameTransform") {
    /**
     * Table row: the key is fixed text, while the value is an observable property, so edits in the
     * value cell are written back into the row.
     */
    class ObjectNameTransformTableRecord(val key: String, v: String) {
        val value: StringProperty = SimpleStringProperty(v)
    }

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

    override val root: Parent by fxml()

    var currentObjectName: ObjectName? = null

    override fun initialize() {
        dialog.setTransitionType(JFXDialog.DialogTransition.CENTER)
        keyColumn.setCellValueFactory(PropertyValueFactory<ObjectNameTransformTableRecord, String>("key"))
        // Binds the column to the row's own property rather than a copy, which lets the accept
        // handler read the edited text from the row.
        valueColumn.setCellValueFactory { param -> param.value.value }
        valueColumn.setEditable(true)
        // Identity converter: the edit cell reads and writes plain strings.
        valueColumn.setCellFactory(TextFieldTableCell.forTableColumn(object : StringConverter<String>() {
            override fun toString(`val`: String): String {
                return `val`
            }

            override fun fromString(string: String): String {
                return string
            }
        }));
        acceptButton.setOnAction {
            // The ObjectName constructor takes a Hashtable; the keys come from one key property
            // list, so they are distinct.
            val props = Hashtable<String, String>()
            table.items.forEach { props.put(it.key, it.value.value) }
            try {
                // If the domain or a value is malformed, the error is logged, onSave is not
                // called, and the dialog still closes.
                onSave(this, removeSimilar.isSelected, ObjectName(domainInput.text, props))
            } catch (ex: MalformedObjectNameException) {
                severe(ex = ex)
            }
            dialog.close()
        }
    }

    fun show(oname: ObjectName) {
        Platform.runLater {
            domainInput.text = oname.getDomain()
            // Clears the rows from any earlier name before repopulating.
            table.items.clear()
            val keyPropertyList = oname.getKeyPropertyList()
            if (keyPropertyList != null) {
                keyPropertyList.entries.forEach { table.items.add(ObjectNameTransformTableRecord(it.key, it.value)) }
            }
            // Keeps the name last shown, so it can be read from the controller that is passed to
            // onSave.
            currentObjectName = oname
            dialog.show(rootStackPane)
        }
    }
}
