/*
 * Search box view loaded from FXML that passes its text to onText once typing pauses; setEntry and
 * getEntry read the lateinit field, so FXML injection must happen first.
 */
package com.gardedor.ws.ui.components

import com.gardedor.ws.ui.View
import javafx.animation.PauseTransition
import javafx.event.EventHandler
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.TextField
import javafx.util.Duration

class SearchField(val prompt: String = "Search", private val onText: (String)-> Unit): View(name = "SearchBar") {

    override val root: Parent by fxml()

    @FXML
    private lateinit var uiSearchEntry: TextField

    override fun initialize() {
        uiSearchEntry.promptText =  prompt
        // Report the text only after typing has paused for 300 ms
        val pause = PauseTransition(Duration.millis(300.0))
        uiSearchEntry.textProperty().addListener { _, _, newValue ->
            pause.onFinished = EventHandler {
                onText(newValue)
            }
            pause.playFromStart()
        }
    }

    fun setEntry(text: String?) { uiSearchEntry.text = text  }

    fun getEntry(): String = uiSearchEntry.text  ?: ""

}
