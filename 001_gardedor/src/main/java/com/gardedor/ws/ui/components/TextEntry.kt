/*
 * Builds a labelled input as a VBox with three rows. The first row holds the title and an optional
 * info icon aligned to the right. The second holds an input control chosen once at construction: a
 * plain field, a wrapping text area or a password field. The third is an error label that stays
 * hidden until displayError shows it and adds an error style class to the input; clearError and
 * clear undo both of these.
 */
package com.gardedor.ws.ui.components

import com.gardedor.ws.ui.InfoIconView

import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.control.PasswordField
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.control.TextInputControl
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

class TextEntry(val title: String, isEntryCode: Boolean = false,
                val info: String? = null, type: EntryType = EntryType.TextField
) {

    enum class EntryType {
        TextField, TextArea, PasswordField
    }

    val ui = VBox()
    val entry: TextInputControl = when(type){
        EntryType.TextField -> TextField()
        EntryType.PasswordField -> PasswordField()
        EntryType.TextArea -> TextArea().apply { isWrapText = true }
    }
    private val titleLabel = Label(title)
    private val errorLabel = Label()

    init {
        ui.disableProperty().addListener { _, _, a ->

        }

        titleLabel.styleClass.add("description")
        // isEntryCode only switches the style class of the input; it does not change how the input
        // behaves.
        entry.styleClass.add(if(isEntryCode) "entry-form-code" else "entry-text")
        errorLabel.styleClass.add("description-error")
        // The label is only made invisible, so it still takes up its space in the layout.
        errorLabel.isVisible = false

        val row = HBox().apply {
            alignment = Pos.CENTER_LEFT
            val iconBox = HBox().apply {
                alignment = Pos.CENTER_RIGHT
                if(info != null){
                    children.add(InfoIconView(info).ui)
                }
            }
            // The icon box grows to fill the rest of the row, which pushes the info icon to the
            // right edge.
            HBox.setHgrow(iconBox, Priority.ALWAYS)
            children.addAll(titleLabel, iconBox)
        }

        ui.apply {
            alignment = Pos.CENTER_LEFT
            spacing = 2.0
            children.addAll(row, entry, errorLabel)
        }
    }

    fun setEntry(text: String?){
        entry.text = text
    }

    /**
     * The property entry already compiles to a JVM getter named getEntry, so this function needs
     * another JVM name. It trims surrounding whitespace and gives "" for null text.
     */
    @JvmName("getEntry_2")
    fun getEntry() = entry.text?.trim() ?: ""

    fun clearError(){
        errorLabel.isVisible = false
        entry.styleClass.remove("entry-text-error")
    }

    fun clear(){
        clearError()
        // Clears the error state first, then empties the input by setting its text to null.
        setEntry(null)
    }

    fun displayError(error: String){
        errorLabel.text = error
        errorLabel.isVisible = true
        entry.styleClass.add("entry-text-error")
    }

}
