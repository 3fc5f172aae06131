/*
 * Builds a labeled text input as a VBox: a title row with an optional info icon, the control
 * picked by EntryType, and an error label. The caller places ui in a layout and reads the trimmed
 * text through entry or getEntry. displayError and clearError toggle the error label together with
 * the entry-text-error class on the control.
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

private const val textFieldErrorCss = "entry-text-error"

class TextEntry(val title: String,
                          isEntryCode: Boolean = false,
                          val info: String? = null,
                          type: EntryType = EntryType.TextField) {

    enum class EntryType { TextField, TextArea, PasswordField }

    val ui = VBox()

    val entryControl: TextInputControl = when(type) {
        EntryType.TextField -> TextField()
        EntryType.PasswordField -> PasswordField()
        EntryType.TextArea -> TextArea().apply {
            isWrapText = true
        }
    }

    /** The entered text, trimmed. */
    var entry: String
        /**
         * The JvmName annotations keep the property accessors from clashing on the JVM with the
         * explicit getEntry and setEntry functions.
         */
        @JvmName("getEntryText") get() = getEntry()
        @JvmName("setEntryText") set(value) = setEntry(value)

    fun addTitleStyle(style: String) {
        // Appends to the inline style string, so each piece needs its own trailing semicolon to
        // stay a separate declaration.
        titleLabel.style += style
    }

    fun addEntryStyle(style: String) {
        entryControl.style += style
    }

    /**
     * These labels are declared before the init block, and Kotlin runs initializers in declaration
     * order, so they exist when init uses them.
     */
    private val titleLabel = Label(title)
    private val errorLabel = Label()

    init {
        ui.disableProperty().addListener { _, _, _ ->

        }

        titleLabel.styleClass += "description"

        val css = if (isEntryCode) "entry-form-code" else "entry-text"
        entryControl.styleClass += css

        errorLabel.styleClass += "description-error"
        errorLabel.isVisible = false

        val titleBox =  HBox().apply {
            alignment = Pos.CENTER_LEFT
            val iconBox = HBox().apply {
                alignment = Pos.CENTER_RIGHT
                info?.let { children += InfoIconView(it).ui }
            }
            // The icon box takes all spare width, which pushes the info icon to the right edge of
            // the title row.
            HBox.setHgrow(iconBox, Priority.ALWAYS)
            children.addAll(titleLabel, iconBox)
        }

        ui.apply {
            alignment = Pos.CENTER_LEFT
            spacing = 2.0
            children += listOf(titleBox, entryControl, errorLabel)
        }
    }

    fun setEntry(text: String?) {
        entryControl.text = text
    }

    /** Returns the entered text, trimmed. */
    fun getEntry(): String = entryControl.text?.trim() ?: ""

    fun clearError() {
        errorLabel.isVisible = false
        entryControl.styleClass -= textFieldErrorCss
    }

    /**
     * After setEntry(null), getEntry returns an empty string.
     */
    fun clear() {
        clearError()
        setEntry(null)
    }

    fun displayError(error: String) {
        errorLabel.text = error
        errorLabel.isVisible = true
        // styleClass is a list that accepts duplicates, and clearError removes only one
        // occurrence, so the class is added once at most.
        if (textFieldErrorCss !in entryControl.styleClass) entryControl.styleClass += textFieldErrorCss
    }
}
