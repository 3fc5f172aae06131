/*
 * Shows a clickable menu icon for one recorded invocation and acts on the class and method names
 * held in its view model. A click opens a popup whose first item pulls the class bytes from the
 * connected agent and saves them to a chosen file. Users allowed to manage profiles also get items
 * that open the application's single profile in its details view and add a formatter rule or an
 * exclusion there. Errors are shown over the parent stack pane.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.Session
import com.gardedor.ws.controllersRegistry
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.ApplicationInstance
import com.gardedor.ws.model.SuperProfile
import com.gardedor.ws.model.User
import com.gardedor.ws.model.findAgentConnectionId
import com.gardedor.ws.profilesRegistry
import com.gardedor.ws.service
import com.gardedor.ws.ui.UiMain
import com.gardedor.ws.ui.common.makeIcon
import com.gardedor.ws.ui.common.saveFile
import com.gardedor.ws.ui.common.showError
import com.gardedor.ws.ui.components.PopupMenu
import com.gardedor.ws.ui.profiles.DraftProfileView
import java.io.FileOutputStream
import javafx.application.Platform
import javafx.event.EventHandler
import javafx.scene.Cursor
import javafx.scene.layout.StackPane

/**
 * The application and agentId parameters are not stored as fields; they are captured by the lazy
 * popup builder and used when a menu item is picked.
 */
class InvocationActionMenuView(private val parentStackPane: StackPane, application: Application, agentId: ApplicationInstance.Id, private val viewModel: InvocationActionMenuViewModel) : StackPane() {

    init {
        cursor = Cursor.HAND
        children.add(makeIcon("/img/navigation-menu-vertical@32x2.png", 24))

        onMouseClicked = EventHandler {
            // Hides any open popup first, then shows it anchored to the left of this icon.
            popup.hide()
            popup.show(this, PopupMenu.HPosition.LEFT)
        }
    }

    internal fun getClassBytes(agentId: ApplicationInstance.Id, className: String) {
        val connectionId = agentId.findAgentConnectionId()
        // With no agent connection there is nothing to ask, so an error is shown and no request is
        // sent.
        if (connectionId == null) {
            parentStackPane.showError("Class bytes", "Unable to retrieve class bytes. Agent is not connected to the Manager.")
        } else {
            service.pullClassBytes(connectionId, className) {ba ->
                Platform.runLater {
                    // An empty byte array is taken as failure on the agent side.
                    if (ba.isEmpty()) {
                        parentStackPane.showError("Class Bytes", "Unable to retrieve class bytes. Some error occurred. See the agent logs for details.")
                        return@runLater
                    }

                    val window = parentStackPane.scene.window
                    // The suggested name is the class name plus ".class", so "com.x.Foo" becomes
                    // "com.x.Foo.class"; the bytes are written in one call and the stream is then
                    // closed.
                    window.saveFile("Save class bytes", null, "$className.class") {file ->
                        val stream = FileOutputStream(file)
                        stream.write(ba)
                        stream.close()
                    }
                }
            }
        }
    }

    /**
     * Built on first click, so the permission check below runs once and the item set stays fixed
     * afterwards.
     */
    private val popup: PopupMenu by lazy {
        val popup = PopupMenu(230.0)

        popup.addMenuItem("Get Class Bytes...", "streamline-icon-file-code-download@32x32.png") {
            getClassBytes(agentId, viewModel.className)
        }

        if (Session.hasPermission(User.Permission.ManageProfiles)) {
            popup.addMenuItem("Add Rule with Formatter to Profile...", "streamline-icon-file-code-add-1@32x32.png") {
                addWithFormatter(application)
            }

            popup.addMenuItem("Exclude Method from Profile...", "streamline-icon-file-code-add-1@32x32.png") {
                excludeMethodFromProfile(application, viewModel.methodName)
            }

            popup.addMenuItem("Exclude Class from Profile...", "streamline-icon-file-code-add-1@32x32.png") {
                excludeClassFromProfile(application, viewModel.className)
            }
        }
        popup
    }

    // Exactly one profile must be assigned to the application.
    private fun findSuperProfile(application: Application): SuperProfile? {
        // Duplicates are checked before the lookup, so with two matching profiles the count is 2
        // and null is returned with a "No Unique Profile" error.
        val profilesCount = profilesRegistry.values.count {it.application.get() == application}
        if (profilesCount > 1) {
            parentStackPane.showError("No Unique Profile", "There are multiple profiles assigned to the same application.")
            return null
        }
        val profile = profilesRegistry.values.firstOrNull {it.application.get() == application}
        if (profile == null) {
            parentStackPane.showError("No Profile", "Unable to find the corresponding profile.")
            return null
        }
        return profile
    }

    internal fun excludeClassFromProfile(application: Application, className: String) {
        val profile = findSuperProfile(application) ?: return
        Platform.runLater {
            // The cast throws if the registry entry is missing or is not a UiMain.
            val mwc = controllersRegistry["MAIN_CONTROLLER"] as UiMain
            mwc.showProfilesViewWithDetails(profile, false) {
                (it as DraftProfileView).excludeFromProfile(className, false)
            }
        }
    }

    internal fun excludeMethodFromProfile(application: Application, methodName: String) {
        val profile = findSuperProfile(application) ?: return
        Platform.runLater {
            val mwc = controllersRegistry["MAIN_CONTROLLER"] as UiMain
            // The flag passed to excludeFromProfile is true here and false in
            // excludeClassFromProfile; nothing else differs between the two methods.
            mwc.showProfilesViewWithDetails(profile, false) {
                (it as DraftProfileView).excludeFromProfile(methodName, true)
            }
        }
    }

    internal fun addWithFormatter(application: Application) {
        val profile = findSuperProfile(application) ?: return
        Platform.runLater {
            val mwc = controllersRegistry["MAIN_CONTROLLER"] as UiMain
            mwc.showProfilesViewWithDetails(profile, false) {
                (it as DraftProfileView).addToProfile(viewModel.className, viewModel.methodName, viewModel.methodSignature)
            }
        }
    }
}
