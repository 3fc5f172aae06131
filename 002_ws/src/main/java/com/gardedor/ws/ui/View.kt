package com.gardedor.ws.ui

import javafx.fxml.FXMLLoader
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Base class of the FXML backed views; the view itself acts as the FXML controller.
 */
abstract class View(private val location: String) {

    abstract val root: Parent

    /**
     * Called by the FXML loader once the view, as controller, has its fields injected.
     */
    abstract fun initialize()

    /**
     * Called when the view is shown.
     */
    open fun onShown() {}
    open fun onHidden() {}

    /**
     * Loads "/views/<location>.fxml" with this view as controller and delegates to the loaded root.
     */
    fun <T : Node> fxml() = object : ReadOnlyProperty<View, T> {
        val componentType = this@View.javaClass
        val fxmlLoader: FXMLLoader
        val value: T

        // Loading happens when the delegate is created, as the property initializes, not on first
        // read.
        init {
            fxmlLoader = FXMLLoader(
                    componentType.getResource("/views/" + location + ".fxml")
            )
            // Set before load so FXML fields bind to this view and initialize() gets called.
            fxmlLoader.setController(this@View)
            value = fxmlLoader.load<T>()
        }

        override fun getValue(thisRef: View, property: KProperty<*>): T {
            return value
        }
    }

}

/**
 * Adds a "no data" placeholder to the given pane and returns it.
 */
fun noDataView(sp: Pane, extraStyle: String? = null): VBox {
    val l = Label("NO DATA FOUND")
    l.styleClass.add("empty-title")
    val box = VBox()
    box.toFront()
    // A null extraStyle adds nothing after the background color.
    box.style = "-fx-background-color: -gardedor-bg-steel2; ${extraStyle ?: ""}"
    box.alignment = Pos.CENTER
    val pane = StackPane()
    pane.alignment = Pos.CENTER
    pane.children.addAll(l)
    box.children.add(pane)
    // Lets the box take the remaining height when sp is a VBox.
    VBox.setVgrow(box, Priority.ALWAYS)
    sp.children.add(box)
    return box
}
