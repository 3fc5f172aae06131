/*
 * Shows a vertical-dots icon that opens a popup of actions for one recorded invocation. One action
 * fetches the bytes of its class from the connected agent and saves them to a file. The others
 * open the application's profile in the profiles view to add a formatter rule or to exclude the
 * method or class. Every profile action first goes through findSuperProfile, which requires
 * exactly one profile for the application. It then switches to the main controller's profiles view
 * inside Platform.runLater.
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
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.common.makeIcon
import com.gardedor.ws.ui.common.saveFile
import com.gardedor.ws.ui.common.showError
import com.gardedor.ws.ui.components.PopupMenu
import com.gardedor.ws.ui.profiles.DraftProfileView

import javafx.application.Platform
import javafx.scene.Cursor
import javafx.scene.layout.StackPane

class InvocationActionMenuView(private val parentStackPane: StackPane,
                                application: Application,
                                agentId: ApplicationInstance.Id,
                                internal val viewModel: InvocationActionMenuViewModel) : StackPane() {

    /**
     * Lazy, so the ManageProfiles permission is checked only when the popup is first built on the
     * first click. A later change of permission does not add or remove the three profile items.
     */
    private val popup by lazy {
        val p = PopupMenu(230.0)
        p.addMenuItem("Get Class Bytes...", "streamline-icon-file-code-download@32x32.png", action = InvocationActionMenuViewPopupClosure2x1x1(this, agentId))
        if (Session.hasPermission(User.Permission.ManageProfiles)) {
            p.addMenuItem("Add Rule with Formatter to Profile...", "streamline-icon-file-code-add-1@32x32.png", action = InvocationActionMenuViewPopupClosure2x1x2(this, application))
            p.addMenuItem("Exclude Method from Profile...", "streamline-icon-file-code-add-1@32x32.png", action = InvocationActionMenuViewPopupClosure2x1x3(this, application))
            p.addMenuItem("Exclude Class from Profile...", "streamline-icon-file-code-add-1@32x32.png", action = InvocationActionMenuViewPopupClosure2x1x4(this, application))
        }
        p
    }

    init {
        cursor = Cursor.HAND
        children.add(makeIcon("/img/navigation-menu-vertical@32x2.png", 24))
        // hide() runs before show() on every click, so the popup is shown again anchored to the
        // left of this icon even if it was already open.
        setOnMouseClicked {
            popup.hide()
            popup.show(this, PopupMenu.HPosition.LEFT)
        }
    }

    internal fun getClassBytes(agentId: ApplicationInstance.Id, className: String) {
        val agentConnectionId = findAgentConnectionId(agentId)
        // Without a connection for this agent instance, nothing is requested and an error is shown
        // at once.
        if (agentConnectionId == null) {
            showError(parentStackPane, "Class bytes", "Unable to retrieve class bytes. Agent is not connected to the Manager.")
        } else {
            service.pullClassBytes(agentConnectionId, className) { ba ->
                Platform.runLater {
                    // An empty byte array is treated as failure; any non-empty array is offered
                    // for saving.
                    if (ba.isEmpty()) {
                        showError(parentStackPane,
                            "Class Bytes",
                            "Unable to retrieve class bytes. Some error occurred. See the agent logs for details.")
                    } else {
                        val window = parentStackPane.scene.window
                        // The suggested name is the class name plus .class, e.g. com.example.Foo
                        // becomes com.example.Foo.class.
                        saveFile(window, "Save class bytes", initialFileName = "$className.class") { file ->
                            val s = file.outputStream()
                            s.write(ba)
                            s.close()
                        }
                    }
                }
            }
        }
    }

    private fun findSuperProfile(application: Application): SuperProfile? {
        // Profiles are matched by their application value. Two or more matches stop with an error
        // rather than picking one, and zero matches fall through to the firstOrNull check below.
        val profilesCount = profilesRegistry.values.count { it.application.get() == application }
        if (profilesCount > 1) {
            showError(parentStackPane, "No Unique Profile", "There are multiple profiles assigned to the same application.")
            return null
        }
        val profile = profilesRegistry.values.firstOrNull { it.application.get() == application }
        if (profile == null) {
            showError(parentStackPane, "No Profile", "Unable to find the corresponding profile.")
            return null
        }
        return profile
    }

    internal fun excludeClassFromProfile(application: Application, className: String) {
        val profile = findSuperProfile(application) ?: return
        Platform.runLater {
            // The registry entry must exist and be a UiMain, or the cast throws.
            val mwc = controllersRegistry["MAIN_CONTROLLER"] as UiMain
            mwc.showProfilesViewWithDetails(profile, false) {
                val uiDraft = it as DraftProfileView
                // false marks a class exclusion; excludeMethodFromProfile passes true with the
                // method name instead.
                uiDraft.excludeFromProfile(className, false)
            }
        }
    }

    internal fun excludeMethodFromProfile(application: Application, methodName: String) {
        val profile = findSuperProfile(application) ?: return
        Platform.runLater {
            val mwc = controllersRegistry["MAIN_CONTROLLER"] as UiMain
            mwc.showProfilesViewWithDetails(profile, false) {
                val uiDraft = it as DraftProfileView
                uiDraft.excludeFromProfile(methodName, true)
            }
        }
    }

    internal fun addWithFormatter(application: Application) {
        val profile = findSuperProfile(application) ?: return
        Platform.runLater {
            val mwc = controllersRegistry["MAIN_CONTROLLER"] as UiMain
            mwc.showProfilesViewWithDetails(profile, false, InvocationActionMenuViewAddWithFormatterClosure1x1(this))
        }
    }

}
