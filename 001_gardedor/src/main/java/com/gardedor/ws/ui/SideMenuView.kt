/*
 * Builds the side navigation menu. On initialization it reads the AppConfiguration admin flag and
 * builds either the admin or the non-admin set of ActionButtons, then appends the common
 * Preferences and Help buttons. Their roots go into the top and bottom VBoxes declared as FXML
 * fields. Every ActionButton is registered in the shared actions list, which a click walks to
 * clear all highlights before marking itself active and calling setCurrentView. The mode setup
 * must run before commonViewSetup, because the mode setups copy the actions list into topButtons.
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

class SideMenuView : View(controllerName = "SideMenu") {

    @FXML private lateinit var topButtons: VBox
    @FXML private lateinit var bottomButtons: VBox
    override val root: Parent by fxml()

    override fun initialize() {

        val initialView : UiMain.VIEW

        if (AppConfiguration.adminModeSelected.get()) {
            adminViewSetup()
            initialView = UiMain.VIEW.AdminHome
        } else {
            nonAdminViewSetup()
            initialView = UiMain.VIEW.Inspector
        }

        // This runs after the mode setup so that Preferences and Help are not yet in actions when
        // topButtons is filled; they end up only in bottomButtons.
        commonViewSetup()

        // Highlighting the initial button is posted to run later on the FX thread, after
        // initialize returns, while setCurrentView below switches the view immediately.
        Platform.runLater {
            actions.find { it.view == initialView }?.toggleActive(true)
        }

        setCurrentView(initialView)
    }

    private fun commonViewSetup() {

        val preferences = ActionButton(
            UiMain.VIEW.Preferences,
            "streamline-icon-cog-bg@64x64.png",
            "streamline-icon-cog-white@64x64.png"
        )

        actions.add(preferences)

        val help = ActionButton(
            UiMain.VIEW.Help,
            "streamline-icon-help-wheel-bg@64x64.png",
            "streamline-icon-help-wheel-white@64x64.png"
        )

        actions.add(help)

        bottomButtons.children.addAll(preferences.root, help.root)
    }

    private fun nonAdminViewSetup() {

        val inspector = ActionButton(
            UiMain.VIEW.Inspector,
            "streamline-icon-settings-human-bg@64x64.png",
            "streamline-icon-settings-human-white@64x64.png"
        )

        val browser = ActionButton(
            UiMain.VIEW.Browser,
            "streamline-icon-database-search-bg@64x64.png",
            "streamline-icon-database-search-white@64x64.png"
        )

        val metrics = ActionButton(
            UiMain.VIEW.Metrics,
            "streamline-icon-analytics-graph-bg@64x64.png",
            "streamline-icon-analytics-graph-white@64x64.png"
        )

        actions.add(inspector)
        actions.add(browser)
        actions.add(metrics)

        val agents = ActionButton(
            UiMain.VIEW.Agents,
            "streamline-icon-hierarchy-9-bg@64x64.png",
            "streamline-icon-hierarchy-9-white@64x64.png"
        )
        actions.add(agents)

        val profiles = ActionButton(
            UiMain.VIEW.Profiles,
            "streamline-icon-file-code-settings-1-bg@64x64.png",
            "streamline-icon-file-code-settings-1-white@64x64.png"
        )
        actions.add(profiles)

        val licenses = ActionButton(
            UiMain.VIEW.License,
            "streamline-icon-certified-ribbon-bg@64x64.png",
            "streamline-icon-certified-ribbon-white@64x64.png"
        )

        actions.add(licenses)

        // Bottom order becomes License, then Online if permitted, then Preferences and Help from
        // commonViewSetup.
        bottomButtons.children.addAll(licenses.root)

        // The Online button is created only when the current session has the ViewOnline
        // permission.
        if (Session.hasPermission(User.Permission.ViewOnline)) {
            val online = ActionButton(
                UiMain.VIEW.Online,
                "streamline-icon-graph-stats-bg@64x64.png",
                "streamline-icon-graph-stats-white@64x64.png"
            )

            actions.add(online)
            bottomButtons.children.add(online.root)
        }

        // The license button already sits among the bottom buttons
        actions
            .filterNot { it.view == UiMain.VIEW.License }
            .forEach {
                topButtons.children.add(it.root)
            }
    }

    private fun adminViewSetup() {

        val serverSettings = ActionButton(
            UiMain.VIEW.AdminHome,
            "streamline-icon-server-settings-bg@64x64.png",
            "streamline-icon-server-settings-white@64x64.png"
        )

        val settings = ActionButton(
            UiMain.VIEW.Settings,
            "streamline-icon-settings-vertical-bg@64x64.png",
            "streamline-icon-settings-vertical-white@64x64.png"
        )

        val users = ActionButton(
            UiMain.VIEW.Users,
            "streamline-icon-multiple-actions-setting-bg@64x64.png",
            "streamline-icon-multiple-actions-setting-white@64x64.png"
        )

        actions.add(serverSettings)
        actions.add(users)
        actions.add(settings)

        // Every admin button added so far is placed in the top box; Preferences and Help are added
        // to actions later by commonViewSetup.
        actions.forEach {
            topButtons.children.add(it.root)
        }
    }

    /**
     * A single menu entry: a StackPane layering a Button that shows an icon above its text with a
     * narrow highlight bar, switched between inactive and active looks by toggleActive.
     */
    class ActionButton(
        val view: UiMain.VIEW,
        inactiveIconFileName: String,
        activeIconFileName: String,
        onAction: (() -> Unit)? = null
    ) {

        val root = StackPane()

        private val activeIndicator: Rectangle = Rectangle()

        /**
         * Icons load from the /img/ resource folder at size 24, and isPickOnBounds lets clicks on
         * their transparent pixels still count as hits.
         */
        private val inactiveIcon: ImageView = makeIcon("/img/$inactiveIconFileName", 24).apply {
            isCache = true
            isPickOnBounds = true
        }

        private val activeIcon: ImageView = makeIcon("/img/$activeIconFileName", 24).apply {
            isCache = true
            isPickOnBounds = true
        }

        private val button: Button = Button(view.baseName)

        init {
            button.contentDisplay = ContentDisplay.TOP
            button.alignment = Pos.CENTER
            button.graphic = inactiveIcon

            // With no onAction, a click clears the highlight on every button in actions,
            // highlights this one and switches to its view. A supplied onAction replaces all of
            // that, so highlights stay unchanged.
            button.setOnAction {
                if (onAction == null) {
                    actions.forEach {
                        it.toggleActive(false)
                    }

                    toggleActive(true)
                    setCurrentView(view)
                }
                else
                    onAction.invoke()
            }

            activeIndicator.toBack()
            activeIndicator.arcWidth = 6.0
            activeIndicator.arcHeight = 6.0
            activeIndicator.isVisible = false
            activeIndicator.fill = Color.WHITE
            // The bar is 5 wide with rounded 6 by 6 corners and always matches the button's
            // current height.
            activeIndicator.heightProperty().bind(button.heightProperty())
            activeIndicator.width = 5.0

            // CENTER_LEFT pins the bar to the button's left edge, and because the bar is added
            // after the button it is drawn on top of it.
            root.alignment = Pos.CENTER_LEFT

            root.children.addAll(button, activeIndicator)
        }

        /**
         * Active shows the active icon, white text and the bar; inactive shows the inactive icon,
         * #4ecbff text and hides the bar.
         */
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
}
