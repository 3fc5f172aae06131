package com.gardedor.ws.ui.configurations.jmx

import com.gardedor.ws.model.SuperConfiguration
import com.gardedor.ws.ui.ViewController
import com.gardedor.ws.ui.common.EmptyPane
import com.gardedor.ws.ui.common.UiAlert
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.ListView
import javafx.scene.control.SelectionMode
import javafx.scene.layout.StackPane
import javax.management.ObjectName

/**
 * MBeans of the draft configuration: the object names its agents report, removed or transformed here.
 */
class UIJMX(val configuration: SuperConfiguration, private val parentStackPane: StackPane) : ViewController("configurations/JMX") {

    @FXML
    lateinit var uiMBeans: ListView<ObjectName>

    @FXML
    lateinit var mbeansStackPane: StackPane

    override val root: Parent by fxml()

    private val objectNameTransformController by lazy {
        UIObjectNameTransform({ transform, removeSimilar, objectName ->
            if (objectName != null) {
                val currentObjectName = transform.currentObjectName
                val draft = configuration.draft
                if (removeSimilar) {
                    val similar = findSimilar(objectName, draft.mBeans)
                    draft.mBeans.removeAll(similar)
                    uiMBeans.items.removeAll(similar)
                    draft.mBeans.add(objectName)
                    uiMBeans.items.add(objectName)
                    uiMBeans.items.sort()
                } else if (objectName.canonicalName != currentObjectName?.canonicalName) {
                    val index = uiMBeans.items.indexOf(currentObjectName)
                    draft.mBeans.remove(currentObjectName)
                    uiMBeans.items.remove(currentObjectName)
                    draft.mBeans.add(objectName)
                    uiMBeans.items.add(index, objectName)
                }
                uiMBeans.selectionModel.clearSelection()
                uiMBeans.selectionModel.select(objectName)
            }
        }, mbeansStackPane)
    }

    override fun initialize() {
        uiMBeans.placeholder = EmptyPane("NO MBEANS").root
        uiMBeans.selectionModel.selectionMode = SelectionMode.MULTIPLE
    }

    // Names of the list equal to the given name or matched by it when it is a pattern
    fun findSimilar(pattern: ObjectName, objectNames: List<ObjectName>): MutableList<ObjectName> {
        return objectNames.filter { it.canonicalName == pattern.canonicalName || pattern.apply(it) }.toMutableList()
    }

    @FXML
    fun removeSimilarAction() {
        val selected = uiMBeans.selectionModel.selectedItem ?: return
        val draft = configuration.draft
        val similar = findSimilar(selected, draft.mBeans)
        similar.remove(selected)
        if (similar.isNotEmpty()) {
            draft.mBeans.removeAll(similar)
            uiMBeans.items.removeAll(similar)
        }
    }

    @FXML
    fun jmxTransformMenuAction() {
        val on = uiMBeans.selectionModel.selectedItem ?: return
        objectNameTransformController.show(on)
    }

    @FXML
    fun removeMbeansAction() {
        val mbeans = uiMBeans.selectionModel.selectedItems ?: return
        if (mbeans.isEmpty()) return
        val alert = UiAlert(parentStackPane, "Remove MBeans", "Are you sure you want to remove the selected MBeans?", UiAlert.Type.Confirmation, "No")
        alert.addAction("Yes") {
            val removed = mbeans.toList()
            configuration.draft.mBeans.removeAll(removed)
            uiMBeans.items.removeAll(removed)
        }
        alert.show()
    }

    fun listView(): ListView<ObjectName> = uiMBeans

    fun reload() {
        uiMBeans.items.clear()
        uiMBeans.items.addAll(configuration.draft.mBeans)
    }
}
