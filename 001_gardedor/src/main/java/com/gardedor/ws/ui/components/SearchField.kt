/*
 * Wraps a text field loaded from FXML and reports its text to onText only after typing has paused
 * for 300 ms. The prompt text is set in initialize. setEntry and getEntry read and write the field
 * directly, and getEntry gives an empty string for null.
 */
package com.gardedor.ws.ui.components

import com.gardedor.ws.ui.View

import javafx.animation.PauseTransition
import javafx.event.EventHandler
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.TextField
import javafx.util.Duration

class SearchField(
    val prompt: String = "Search",
    private val onText: (text: String)->Unit
): View("SearchBar") {

    override val root: Parent by fxml()

    @FXML private lateinit var uiSearchEntry: TextField

    override fun initialize() {
        uiSearchEntry.promptText = prompt
        val pause = PauseTransition(Duration.millis(300.0))
        // Each change replaces the finish handler and restarts the pause, so typing "ab" quickly
        // calls onText once, with "ab".
        uiSearchEntry.textProperty().addListener { _, _, txt ->
            pause.onFinished = EventHandler {
                onText(txt)
            }
            pause.playFromStart()
        }
    }

    fun setEntry(text: String?) {
        uiSearchEntry.text = text
    }

    fun getEntry() = uiSearchEntry.text ?: ""

}
