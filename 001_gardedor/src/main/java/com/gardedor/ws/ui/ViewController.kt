/*
 * Loads a view's FXML markup from `/views/<location>.fxml`, with the subclass instance set as its
 * controller, and exposes the loaded node through a read-only property delegate.
 */
package com.gardedor.ws.ui

import javafx.fxml.FXMLLoader
import javafx.scene.Node
import javafx.scene.Parent
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Base class for views loaded from `/views/<location>.fxml`, using the controller itself as FXML controller.
 */
abstract class ViewController(private val location: String) {
    abstract val root: Parent

    fun <T : Node> fxml() = object : ReadOnlyProperty<ViewController, T> {
        val componentType = this@ViewController::class.java
        // The path starts at the classpath root; the subclass's class is used only to reach its
        // resources.
        val fxmlLoader = FXMLLoader(componentType.getResource("/views/$location.fxml")).apply {
            setController(this@ViewController)
        }

        // Loading happens as soon as fxml() is called, so each call parses the file again and
        // injects into this controller.
        val value : T = fxmlLoader.load()

        override fun getValue(thisRef: ViewController, property: KProperty<*>): T {
            return value
        }
    }

    abstract fun initialize()
    open fun onShown() {}
}
