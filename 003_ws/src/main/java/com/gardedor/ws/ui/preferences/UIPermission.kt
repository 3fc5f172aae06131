/*
 * Controller for one permission row loaded from the preferences/Permission FXML. initialize puts
 * the description on the label with a small dot before it, green when granted and grey otherwise.
 */
package com.gardedor.ws.ui.preferences

import com.gardedor.ws.Defaults
import com.gardedor.ws.ui.ViewController
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.shape.Circle

class UIPermission(private val granted: Boolean,
                   private val desc: String) :
        ViewController("preferences/Permission") {

    override val root: Parent by fxml()

    @FXML
    private lateinit var description: Label

    public override fun initialize() {
        val circle = Circle()
        circle.also {
            // A radius of 6.0 gives a dot 12 pixels across.
            it.radius = 6.0
            it.fill = if (granted) Defaults.UI_GREEN else Defaults.UI_GREY
        }
        description.text = desc
        description.graphic = circle
    }
}
