/*
 * Fills the About view's labels once FXML injection is done: fixed product name, version and build
 * strings, then the Java runtime and operating system read from system properties.
 */
package com.gardedor.ws.ui.preferences

import com.gardedor.ws.ui.View
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Label

class UiAbout : View("preferences/About") {
    @FXML
    private lateinit var productName: Label
    @FXML
    private lateinit var productVersion: Label
    @FXML
    private lateinit var productBuild: Label
    @FXML
    private lateinit var runtime: Label
    @FXML
    private lateinit var system: Label

    override val root: Parent by fxml()

    override fun initialize() {
        productName.text = "Acme Workstation"
        productVersion.text = "4.0.0"
        productBuild.text = "4.0.0"
        // A missing property shows up as the literal text null, because string concatenation
        // accepts null.
        runtime.text = System.getProperty("java.runtime.name") + " " + System.getProperty("java.runtime.version")
        system.text = System.getProperty("os.name") + " " + System.getProperty("os.version")
    }
}
