/*
 * Builds the side navigation bar from icon buttons, choosing an admin or non-admin set from
 * AppConfiguration and placing them into the top and bottom boxes that FXML injects. Each
 * ActionButton is appended to the shared top-level actions list. A click walks that list to clear
 * every highlight, marks the clicked button active and asks setCurrentView to swap the main view.
 * initialize builds the mode-specific buttons before the common Preferences and Help ones, then
 * highlights and shows the starting view.
 */
package com.gardedor.ws.ui

import com.gardedor.ws.AppConfiguration
import com.gardedor.ws.Session
import com.gardedor.ws.model.User
import com.gardedor.ws.ui.common.makeIcon

import javafx.application.Platform
import javafx.fxml.FXML
import javafx.geometry.Pos
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.ContentDisplay
import javafx.scene.image.ImageView
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.scene.shape.Rectangle

class SideMenuView : View("SideMenu") {
    @FXML
    private lateinit var bottomButtons: VBox

    @FXML
    private lateinit var topButtons: VBox

    override val root: Parent by fxml()

    /**
     * One navigation entry: a labelled button with an inactive and an active icon, plus a bar that
     * marks the current entry. When onAction is given, a click only runs it and leaves both the
     * highlight and the current view unchanged.
     */
    class ActionButton(val view: UiMain.VIEW, inactiveIconFileName: String, activeIconFileName: String, onAction: (() -> Unit)? = null) {

        // Icons are loaded from the /img resources, and both are built up front so that
        // toggleActive only swaps the graphic.
        private val inactiveIcon: ImageView = makeIcon("/img/${inactiveIconFileName}", 24).apply {
            isCache = true
            isPickOnBounds = true
        }
        private val activeIcon: ImageView = makeIcon("/img/${activeIconFileName}", 24).apply {
            isCache = true
            isPickOnBounds = true
        }

        // The label comes from the view's baseName, with the icon shown above the text.
        private val button: Button = Button(view.baseName).apply {
            contentDisplay = ContentDisplay.TOP
            alignment = Pos.CENTER
            graphic = inactiveIcon
            setOnAction {
                // Without a custom action the button switches the main view
                if (onAction == null) {
                    // Clears every registered button, this one included, so only this button stays
                    // highlighted after toggleActive(true).
                    actions.forEach { it.toggleActive(false) }
                    toggleActive(true)
                    setCurrentView(this@ActionButton.view)
                } else {
                    onAction.invoke()
                }
            }
        }
        // A white bar 5 pixels wide whose height follows the button's height. The StackPane's
        // CENTER_LEFT alignment puts it on the button's left edge, and because it is added after
        // the button it is drawn on top.
        private val activeIndicator: Rectangle = Rectangle().apply {
            toBack()
            arcWidth = 6.0
            arcHeight = 6.0
            isVisible = false
            fill = Color.WHITE
            heightProperty().bind(button.heightProperty())
            width = 5.0
        }

        val root: StackPane = StackPane().apply {
            alignment = Pos.CENTER_LEFT
            children.addAll(button, activeIndicator)
        }

        // Switches the icon, the text colour and the edge bar together. It does not touch other
        // buttons, so callers must clear those first.
        fun toggleActive(active: Boolean) {
            if (active) {
                button.graphic = activeIcon
                button.style = "-fx-text-fill: white"
            } else {
                button.graphic = inactiveIcon
                button.style = "-fx-text-fill: #4ecbff"
            }
            activeIndicator.isVisible = active
        }
    }

    override fun initialize() {
        // Admin mode starts on AdminHome and other modes start on Inspector. The matching button
        // is created by the setup call in the same branch, so the highlight below can find it.
        val initialView = if (AppConfiguration.adminModeSelected.get()) {
            adminViewSetup()
            UiMain.VIEW.AdminHome
        } else {
            nonAdminViewSetup()
            UiMain.VIEW.Inspector
        }
        // This runs after the mode-specific setup, so the top-bar loops there see only the buttons
        // added so far and never pick up Preferences or Help.
        commonViewSetup()

        // The highlight is queued on the JavaFX thread to run after initialize returns. If no
        // button matches, find returns null and nothing is highlighted.
        Platform.runLater {
            actions.find { it.view == initialView }?.toggleActive(true)
        }
        setCurrentView(initialView)
    }

    private fun commonViewSetup() {
        val properties = ActionButton(
            UiMain.VIEW.Preferences,
            "streamline-icon-cog-bg@64x64.png",
            "streamline-icon-cog-white@64x64.png"
        )

        actions += properties

        val help = ActionButton(
            UiMain.VIEW.Help,
            "streamline-icon-help-wheel-bg@64x64.png",
            "streamline-icon-help-wheel-white@64x64.png"
        )
        actions += help
        bottomButtons.children.addAll(properties.root, help.root)
    }

    private fun nonAdminViewSetup() {
        val inspector = ActionButton(
            UiMain.VIEW.Inspector,
            "streamline-icon-settings-human-bg@64x64.png",
            "streamline-icon-settings-human-white@64x64.png",
        )
        val browse = ActionButton(
            UiMain.VIEW.Browser,
            "streamline-icon-database-search-bg@64x64.png",
            "streamline-icon-database-search-white@64x64.png",
        )
        val metrics = ActionButton(
            UiMain.VIEW.Metrics,
            "streamline-icon-analytics-graph-bg@64x64.png",
            "streamline-icon-analytics-graph-white@64x64.png",
        )
        actions += inspector
        actions += browse
        actions += metrics
        val agents = ActionButton(
            UiMain.VIEW.Agents,
            "streamline-icon-hierarchy-9-bg@64x64.png",
            "streamline-icon-hierarchy-9-white@64x64.png"
        )
        actions += agents

        val profiles = ActionButton(
            UiMain.VIEW.Profiles,
            "streamline-icon-file-code-settings-1-bg@64x64.png",
            "streamline-icon-file-code-settings-1-white@64x64.png"
        )
        actions += profiles

        val licenses = ActionButton(
            UiMain.VIEW.License,
            "streamline-icon-certified-ribbon-bg@64x64.png",
            "streamline-icon-certified-ribbon-white@64x64.png"
        )

        actions += licenses
        bottomButtons.children.addAll(licenses.root)


        // The Online entry is created only when the session holds the ViewOnline permission.
        if (Session.hasPermission(User.Permission.ViewOnline)) {
            val online = ActionButton(
                UiMain.VIEW.Online,
                "streamline-icon-graph-stats-bg@64x64.png",
                "streamline-icon-graph-stats-white@64x64.png",
            )
            actions += online
            bottomButtons.children.add(online.root)
        }


        // The license button already sits in the bottom bar
            actions.filterNot { it.view == UiMain.VIEW.License }.forEach { topButtons.children.add(it.root) }
    }

    private fun adminViewSetup() {
        val adminHome = ActionButton(
            UiMain.VIEW.AdminHome,
            "streamline-icon-server-settings-bg@64x64.png",
            "streamline-icon-server-settings-white@64x64.png",
        )
        val settings = ActionButton(
            UiMain.VIEW.Settings,
            "streamline-icon-settings-vertical-bg@64x64.png",
            "streamline-icon-settings-vertical-white@64x64.png",
        )
        val users = ActionButton(
            UiMain.VIEW.Users,
            "streamline-icon-multiple-actions-setting-bg@64x64.png",
            "streamline-icon-multiple-actions-setting-white@64x64.png",
        )
        actions += adminHome
        actions += users
        actions += settings

        // Only the three admin entries exist at this point. They go to the top box in the order
        // they were appended: AdminHome, Users, Settings.
        actions.forEach { topButtons.children.add(it.root) }
    }
}
