package com.gardedor.ws.ui.online

import javafx.scene.control.Label
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

private const val zoomFactor = 2.0
private const val eventRadius = 6.0

fun renderNotes(
    rootBody: VBox,
    entries: List<String>,
    fgColor: String
) {
    if (entries.isEmpty()) return
    rootBody.children.addAll(
        Label("Notes").apply {
            styleClass.add("description-title")
            style = "-fx-padding: 12 0 0 0; -fx-text-fill: $fgColor;"
        },
        VBox().apply {
            style = "-fx-background-color: white; -fx-padding: 3;"
            spacing = 3.0
            VBox.setVgrow(this, Priority.ALWAYS)
            entries.forEachIndexed { index, text ->
                children += Label("${1 + index}. $text").apply {
                    isWrapText = true
                }
            }
        }
    )
}
