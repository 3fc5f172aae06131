/*
 * Builds the side navigation menu loaded from the SideMenu FXML. initialize wires each button.
 * About, Help and Settings open a dialog, browser page or preferences window. The five view
 * buttons ask the main controller, found in controllersRegistry, to switch views. The Agents and
 * Profiles buttons are shown only when isLocalDatabaseAccessed is false. Every action is deferred
 * with Platform.runLater.
 */
package com.gardedor.ws.ui

import com.gardedor.ws.controllersRegistry
import com.gardedor.ws.getPrimaryStage
import com.gardedor.ws.openWebBrowser
import com.gardedor.ws.service.isLocalDatabaseAccessed
import com.gardedor.ws.showAbout
import com.gardedor.ws.ui.preferences.UIPreferences
import com.jfoenix.controls.JFXButton
import javafx.application.Platform
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.ContentDisplay

class UISideMenu: ViewController(location = "SideMenu") {

    @FXML private lateinit var agentsBtn: JFXButton
    @FXML private lateinit var homeBtn: JFXButton
    @FXML private lateinit var kvBtn: JFXButton
    @FXML private lateinit var expBtn: JFXButton
    @FXML private lateinit var configurationsBtn: JFXButton
    @FXML private lateinit var aboutBtn: JFXButton
    @FXML private lateinit var helpBtn: JFXButton
    @FXML private lateinit var settingsBtn: JFXButton

    override val root: Parent by fxml()

    override
    fun initialize(){
        // Only the five navigation buttons get icons above their text; About, Help and Settings
        // keep their default layout.
        agentsBtn.contentDisplay         = ContentDisplay.TOP
        configurationsBtn.contentDisplay = ContentDisplay.TOP
        homeBtn.contentDisplay           = ContentDisplay.TOP
        kvBtn.contentDisplay             = ContentDisplay.TOP
        expBtn.contentDisplay            = ContentDisplay.TOP

        aboutBtn.setOnAction{
            Platform.runLater { showAbout() }
        }

        helpBtn.setOnAction {
            Platform.runLater { openWebBrowser("http://docs.product.example") }
        }

        settingsBtn.setOnAction {
            Platform.runLater {
                val scene = getPrimaryStage().scene
                val window = scene.window
                // The preferences window is created with the primary stage's window, read at click
                // time rather than cached.
                UIPreferences(window).open()
            }
        }

        agentsBtn.setOnAction {
            changeView(UiMain.VIEW.Agents)
        }

        configurationsBtn.setOnAction {
            changeView(UiMain.VIEW.Profiles)
        }

        homeBtn.setOnAction {
            changeView(UiMain.VIEW.Inspector)
        }

        kvBtn.setOnAction {
            changeView(UiMain.VIEW.Metrics)
        }

        expBtn.setOnAction {
            changeView(UiMain.VIEW.Browser)
        }

        // Binding, not a one-off assignment, keeps visibility in sync whenever the
        // isLocalDatabaseAccessed value changes.
        configurationsBtn.visibleProperty().bind( isLocalDatabaseAccessed().not() )
        agentsBtn.visibleProperty().bind( isLocalDatabaseAccessed().not() )

    }

    private fun changeView(view: UiMain.VIEW) {
        // The `as` cast throws if the registry holds no entry under MAIN_CONTROLLER or holds
        // something other than UiMain, so the main controller must be registered before any view
        // button is clicked.
        val mwc = controllersRegistry[MAIN_CONTROLLER] as UiMain
        Platform.runLater { mwc.changeView(view) }
    }
}
