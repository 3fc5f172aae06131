/*
 * Builds a right-click menu for a selected call record. It can download the recorded class's bytes
 * from the agent through the manager, or open the agent's profile in the configurations view to
 * add a formatter rule or to exclude the class or method. Each action calls the selectedItem
 * supplier when clicked, so it acts on the record selected at that moment. Profile actions go
 * through getSuperConfiguration, which shows an alert and gives null when the agent or its profile
 * is missing. UI work is posted to the JavaFX thread with Platform.runLater.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.controllersRegistry
import com.gardedor.ws.managerService
import com.gardedor.ws.misc.saveFile
import com.gardedor.ws.model.SuperConfiguration
import com.gardedor.ws.model.findAgent
import com.gardedor.ws.service.isLocalDatabaseAccessed
import com.gardedor.ws.ui.MAIN_CONTROLLER
import com.gardedor.ws.ui.UiMain
import com.gardedor.ws.ui.common.showError
import com.gardedor.ws.ui.common.showInfo
import java.io.FileOutputStream
import javafx.application.Platform
import javafx.scene.control.ContextMenu
import javafx.scene.control.Menu
import javafx.scene.control.MenuItem
import javafx.scene.layout.StackPane

class RecordsCtxMenu(private val rootPane: StackPane,
                     private val selectedItem: () -> SelectedRecord): ContextMenu() {

    val confMenu = Menu("Profile")
    val getClassBytesItem = MenuItem("Get Class Bytes...")

    init {
        doLayout()
    }

    private fun doLayout() {
        val addWithFormatterItem = MenuItem("Add with Formatter...")
        val excludeMethodItem = MenuItem("Exclude Method")
        val excludeClassItem = MenuItem("Exclude Class")
        confMenu.items.addAll(addWithFormatterItem, excludeClassItem, excludeMethodItem)
        // The class-bytes item and the Profile submenu are added only when isLocalDatabaseAccessed
        // reports false. Otherwise the menu has no items. The check runs once, at construction, so
        // later changes in that flag do not alter the menu.
        if (!isLocalDatabaseAccessed().get()) {
            items.add(getClassBytesItem)
            items.add(confMenu)
        }

        getClassBytesItem.setOnAction {
            val r = selectedItem()
            val a = findAgent(r.agentId.id)
            // Bytes are requested only from an agent that is found and reports a live manager
            // connection; in every other case the not-connected error below is shown instead.
            if (a != null && a.isConnectedToManager.get()) {
                val name = r.className
                managerService.pullClassBytes(r.agentId.id, name) { ba ->
                    Platform.runLater {
                        // An empty byte array from the manager is treated as a failed retrieval
                        // rather than saved as an empty file.
                        if (ba.isEmpty()) {
                            showError(rootPane,
                                    "Class bytes",
                                    "Unable to retrieve class bytes. Some error occurred. " +
                                            "See the agent logs for details.")
                        } else {
                            val scene = rootPane.scene
                            // The suggested file name is the record's class name plus .class; for
                            // example, com.a.B becomes com.a.B.class.
                            saveFile(scene.window, "Save class bytes", null, "$name.class") {
                                val stream = FileOutputStream(it)
                                stream.write(ba)
                                stream.close()
                            }
                        }
                    }
                }
            } else {
                showError(rootPane,
                        "Class bytes",
                        "Unable to retrieve class bytes. Agent is not connected to the Manager.")
            }
        }

        addWithFormatterItem.setOnAction {
            val r = selectedItem()
            getSuperConfiguration(r, "Add with formatter")?.let { c ->
                Platform.runLater {
                    val mwc = controllersRegistry[MAIN_CONTROLLER] as UiMain
                    mwc.showConfigurationsViewRemote(c) {
                        Platform.runLater {
                            // The formatter rule is built from the class, method name and
                            // signature of the record captured when the item was clicked.
                            it.addFormatterRuleToConfiguration(r.className, r.methodName, r.methodSignature)
                        }
                    }
                }
            }
        }

        excludeClassItem.setOnAction {
            excludeFromConfiguration()
        }

        excludeMethodItem.setOnAction {
            excludeFromConfiguration(true)
        }
    }

    // Returns the profile of the record's agent, or shows an alert and returns null.
    private fun getSuperConfiguration(r: SelectedRecord, t: String): SuperConfiguration? {
        // The inner return leaves the function with the profile. If the agent has no
        // configuration, showInfo runs and control falls through to return null. If findAgent
        // returns null, the outer elvis runs showError instead.
        findAgent(r.agentId.id)?.apply {
            configuration?.apply {
                return this
            } ?: showInfo(rootPane,
                    t,
                    "Agent ${r.agentId.id} is not currently attached to any profile.")
        } ?: showError(rootPane, t, "No such agent found: ${r.agentId.id}")
        return null
    }

    private fun excludeFromConfiguration(excludeMethod: Boolean = false) {
        val r = selectedItem()
        getSuperConfiguration(r, "Exclude from profile")?.let { c ->
            val name = if (excludeMethod) r.methodName else r.className
            Platform.runLater {
                val mwc = controllersRegistry[MAIN_CONTROLLER] as UiMain
                mwc.showConfigurationsViewRemote(c) {
                    it.excludeFromConfiguration(name, excludeMethod)
                }
            }
        }
    }

}
