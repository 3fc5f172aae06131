/*
 * Fills the About dialog's labels after its FXML view is loaded, with a fixed product name,
 * version and build, the running Java runtime and operating system, and a link that opens a web
 * page.
 */
package com.gardedor.ws.ui

import com.gardedor.ws.openWebBrowser
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label

class UIAbout : ViewController("About") {
    @FXML
    private lateinit var productVersion: Label

    @FXML
    private lateinit var productName: Label

    @FXML
    private lateinit var productBuild: Label

    @FXML
    private lateinit var runtime: Label

    @FXML
    private lateinit var system: Label

    @FXML
    private lateinit var url: Hyperlink

    override val root: Parent by fxml()

    override fun initialize() {
        productName.text = "Acme Console"
        productVersion.text = "3.0.6"
        productBuild.text = "3.0.6"
        runtime.text = System.getProperty("java.runtime.name") + " " + System.getProperty("java.runtime.version")
        system.text = System.getProperty("os.name") + " " + System.getProperty("os.version")
        // The browser opens on each click of the link, not during initialization.
        url.setOnAction { openWebBrowser("http://vendor.example") }
    }
}
