/*
 * Delays auto-complete filtering of a combo box: each call reads the editor text, builds a matcher
 * and restarts the pause. The matcher becomes the filtered list's predicate only when the pause
 * finishes. setOnFinished is replaced on every call, so only the latest text's matcher is applied.
 */
package com.gardedor.ws.misc

import javafx.beans.property.BooleanProperty
import javafx.beans.property.IntegerProperty
import javafx.collections.transformation.FilteredList
import javafx.scene.control.ComboBox
import javafx.animation.PauseTransition

/**
 * Filters the combo items by the editor text once the pause has elapsed.
 */
internal class UIMiscSetupAutoCompleteComboClosure3(val combo: ComboBox<String>,
                          val isRegex: Boolean,
                          val isWordsSelected: BooleanProperty?,
                          val pause: PauseTransition,
                          val filteredList: FilteredList<String>,
                          val matchedCnt: IntegerProperty?) : () -> Unit {
    override fun invoke() {
        val editor = combo.editor
        val text: String? = editor.text
        var isInvalidRegex = false
        // An invalid pattern is caught and recorded, so the matcher rejects every item until the
        // text changes.
        val compiledRegex = try {
            if (isRegex && !text.isNullOrBlank()) { Regex(text) } else { null }
        } catch (t: Throwable) {
            isInvalidRegex = true
            null
        }

        val matches = { a: String ->
            when {
                // Blank text matches everything and is checked before the invalid-regex and
                // whole-words cases.
                text.isNullOrBlank() -> true
                isInvalidRegex -> false
                // The words check comes before the regex check, so with words selected, "ab"
                // matches only the item "ab", even in regex mode.
                isWordsSelected?.get() == true -> a == text
                compiledRegex != null -> compiledRegex.containsMatchIn(a)
                else -> a.contains(text)
            }
        }

        pause.setOnFinished {
            filteredList.setPredicate { a ->
                matches(a)
            }
            // With blank text the count is 0, even though every item is shown.
            matchedCnt?.set(if (text.isNullOrBlank()) 0 else filteredList.size)
        }
        pause.playFromStart()
    }
}
