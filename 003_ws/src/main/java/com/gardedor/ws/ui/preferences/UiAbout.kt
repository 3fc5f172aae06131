/*
 * JavaFX view loaded from the preferences/About FXML. On initialize it fills its five labels:
 * fixed product name, version and build strings, and the Java runtime and operating system read
 * from system properties.
 */
package com.gardedor.ws.ui.preferences

import com.gardedor.ws.ui.View
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Label

class UiAbout : View("preferences/About") {
    override val root: Parent by fxml()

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

    override fun initialize() {
        productName.text = "Northwind Workbench"
        productVersion.text = "4.0.0"

        productBuild.text = "4.0.0"

        // Joins the runtime name and version properties with a space.
        val jrt = "${System.getProperty("java.runtime.name")} ${System.getProperty("java.runtime.version")}"
        runtime.text = jrt

        val osVersion = "${System.getProperty("os.name")} ${System.getProperty("os.version")}"
        system.text = osVersion
    }
}
