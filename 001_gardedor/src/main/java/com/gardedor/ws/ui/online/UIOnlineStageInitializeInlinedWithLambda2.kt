/*
 * On action, stores the field's trimmed text as the galaxy identifier, then moves focus to the
 * alarm threshold.
 */
package com.gardedor.ws.ui.online

import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.scene.control.TextField

internal class UIOnlineStageInitializeInlinedWithLambda2(private val field: TextField, private val stage: UIOnlineStage) : EventHandler<ActionEvent> {
    override fun handle(event: ActionEvent?) {
        if(field.text.isNotBlank()) {
            // The value is not set again if it is unchanged: " abc " trims to "abc" and matches.
            if(field.text.trim() != stage.galaxy.identifier.get()) {
                stage.galaxy.identifier.set(field.text.trim())
            }
        }
        // Focus moves even when the input is blank.
        stage.alarmThreshold.requestFocus()
    }
}
