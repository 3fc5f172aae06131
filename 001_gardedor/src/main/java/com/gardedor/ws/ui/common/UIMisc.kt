/*
 * Provides shared JavaFX UI helpers: number badges bound to an IntegerProperty, file and directory
 * choosers, formatting of method names, table cells, copy shortcuts, add buttons, sound playback
 * and icons. Each chooser helper posts its dialog through Platform.runLater, so it returns at once
 * and its callback runs later on the FX thread. Errors from callbacks and playback go to severe
 * instead of propagating. playSound reads the sound switch and file path from AppConfiguration
 * each time it is called.
 */
package com.gardedor.ws.ui.common

import com.gardedor.ws.AppConfiguration
import com.gardedor.ws.defaultSoundFileUri
import com.gardedor.ws.extensions.copyToClipboard
import com.gardedor.ws.extensions.humanReadableMethod
import com.gardedor.ws.extensions.humanReadableMethodPreview
import com.gardedor.ws.extensions.toHSB
import com.gardedor.ws.extensions.toImageView
import com.gardedor.ws.primaryStage
import com.gardedor.ws.service.severe
import com.jfoenix.controls.JFXButton
import java.io.File
import javafx.application.Platform
import javafx.beans.binding.Bindings
import javafx.beans.property.IntegerProperty
import javafx.geometry.Pos
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Label
import javafx.scene.control.TableCell
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.scene.layout.StackPane
import javafx.scene.media.Media
import javafx.scene.media.MediaPlayer
import javafx.scene.paint.Color
import javafx.scene.shape.Circle
import javafx.stage.DirectoryChooser
import javafx.stage.FileChooser
import javafx.stage.Window
import org.objectweb.asm.commons.Method

/**
 * Builds a badge whose text and background track num: a value of 3 shows "3" on color, while 0 or
 * a negative value shows its number on grey #bdbdbd.
 */
fun attachedNumberInListView(
        num: IntegerProperty,
        color: String = "-gardedor-logon",
        withHand: Boolean = false
): StackPane {

    val label = Label()

    with(label) {
        style = "-fx-text-fill: white; -fx-font-size: 11px"
        // Passing num as a dependency makes the binding recompute whenever num changes.
        textProperty().bind(
                Bindings.createStringBinding({ num.get().toString() }, num)
        )
    }

    return StackPane().also {
        with(it) {
            children.add(label)
            styleClass.add("list-value")
            styleProperty().bind(
                    Bindings.createStringBinding({
                        // Only counts above zero get the given color; zero and negative counts
                        // fall back to grey.
                        val bg = if (num.get() > 0)
                            "-fx-background-color: $color;"
                        else
                            "-fx-background-color: #bdbdbd;"
                        // The hand cursor is appended to the same string because the bound style
                        // replaces the whole inline style.
                        if (withHand)
                            "$bg -fx-cursor: hand;"
                        else bg
                    },
                            num)
            )
        }
    }
}

/**
 * The dialog opens later on the FX thread; onSelectedFile runs only if the user picks a file, and
 * cancelling does nothing.
 */
fun pickupFile(
        owner: Window = primaryStage,
        title: String,
        initialDirectory: File? = null,
        filter: FileChooser.ExtensionFilter? = null,
        onSelectedFile: (File) -> Unit
) {
    Platform.runLater {
        with(FileChooser()) {
            this.title = title
            // A null initialDirectory falls back to the user's home directory.
            this.initialDirectory = initialDirectory ?: File(System.getProperty("user.home"))
            if (filter != null)
                extensionFilters += filter
            // showOpenDialog returns null on cancel, so let skips the callback.
            showOpenDialog(owner)?.let {
                try {
                    onSelectedFile(it)
                } catch (ex: Throwable) {
                    // Failures in the callback are logged here rather than thrown into the FX
                    // event loop.
                    severe(ex)
                }
            }
        }
    }
}

/**
 * Follows the same flow as pickupFile but for a save dialog with a suggested file name and no
 * extension filter; owner may be null.
 */
fun saveFile(
        owner: Window? = primaryStage,
        title: String,
        initialDirectory: File? = null,
        initialFileName: String? = null,
        onSelectedFile: (File) -> Unit
) {
    Platform.runLater {
        with(FileChooser()) {
            this.title = title
            this.initialFileName = initialFileName
            this.initialDirectory = initialDirectory ?: File(System.getProperty("user.home"))
            showSaveDialog(owner)?.let {
                try {
                    onSelectedFile(it)
                } catch (ex: Throwable) {
                    severe(ex)
                }
            }
        }
    }
}

fun pickupDirectory(
        owner: Window = primaryStage,
        windowTitle: String,
        initialDir: File? = null,
        onDirectorySelected: (File) -> Unit
) {
    Platform.runLater {
        with(DirectoryChooser()) {
            this.title = windowTitle
            // A directory that is given but does not exist is also replaced by the home directory,
            // unlike the file pickers.
            this.initialDirectory =
                    if (initialDir != null && initialDir.exists()) initialDir else File(System.getProperty("user.home"))
            showDialog(owner)?.let {
                try {
                    onDirectorySelected(it)
                } catch (ex: Throwable) {
                    severe(ex)
                }
            }
        }
    }
}

/**
 * Parses the name and JVM descriptor with ASM's Method; any parsing or formatting failure yields
 * just the bare name.
 */
fun humanReadableMethod(name: String, signature: String) = try {
    Method(name, signature).humanReadableMethod()
} catch (e: Throwable) {
    name
}

fun humanReadableMethodPreview(name: String, signature: String) = try {
    Method(name, signature).humanReadableMethodPreview()
} catch (e: Throwable) {
    name
}

/**
 * supplier runs with the cell as receiver and only for rows that hold an item, so it can use item
 * and tableRow.item without null checks.
 */
fun <S, T> makeGenericTableCell(supplier: TableCell<S, T>.() -> Unit): TableCell<S, T> {
    return object : TableCell<S, T>() {
        override fun updateItem(item: T?, empty: Boolean) {
            super.updateItem(item, empty)
            alignment = Pos.CENTER
            // Cells without a backing row item are cleared instead of rendered
            when {
                // Clearing all four fields keeps a reused cell from showing content left over from
                // its previous row.
                empty || item == null || tableRow?.item == null -> {
                    text = null
                    graphic = null
                    tooltip = null
                    userData = null
                }
                else -> supplier()
            }
        }
    }
}

fun createCircle(rad: Double, fillColor: Color) = Circle().apply {
    centerX = 100.0
    centerY = 100.0
    radius = rad
    fill = fillColor
}

fun copyEvent(ev: KeyEvent, text: String) {
    // Ctrl+C and Cmd+C both copy; or and and evaluate both sides, which is harmless for these
    // boolean reads.
    if ((ev.isControlDown or ev.isMetaDown) and (ev.code == KeyCode.C)) {
        text.copyToClipboard()
    }
}

/**
 * This overload builds the text only when the shortcut matches.
 */
fun copyEvent(ev: KeyEvent, text: () -> String) {
    if ((ev.isControlDown or ev.isMetaDown) and (ev.code == KeyCode.C)) {
        text().copyToClipboard()
    }
}

/**
 * The default icon is the list-add image at 24 px; c sets the background from its HSB text and the
 * button opacity from its alpha.
 */
fun addOverButton(
        icon: ImageView = makeIcon("/img/streamline-icon-list-add@64x64.png", 24),
        c: Color, onClick: (() -> Unit)? = null): JFXButton {
    return JFXButton().apply {
        styleClass.add("add-button")
        ripplerFill = Color.valueOf("white")
        graphic = icon
        contentDisplay = ContentDisplay.GRAPHIC_ONLY
        style = "-fx-background-color: ${c.toHSB()}"
        opacity = c.opacity
        toFront()
        prefWidth = 40.0
        prefHeight = 40.0
        // A null onClick leaves the button with no effect.
        setOnAction { onClick?.invoke() }
    }
}

/**
 * Returns at once when sound is disabled; otherwise loading and playback happen on the FX thread.
 */
fun playSound() {
    if (!AppConfiguration.soundEnabled.get()) return
    Platform.runLater {
        try {
            val sound = Media(when {
                // An empty path selects the default sound; any other path is turned into a file
                // URI, because Media takes a URI string.
                AppConfiguration.soundFilePath.get().isEmpty() -> defaultSoundFileUri()
                else -> File(AppConfiguration.soundFilePath.get()).toURI().toString()
            }
            )

            MediaPlayer(sound).play()
        } catch (e: Throwable) {
            severe(e)
        }
    }
}

/**
 * Smoothing and preserved ratio keep the scaled image undistorted at the requested size.
 */
fun makeIcon(imgPath: String, size: Int = 16) =
        Image(imgPath).toImageView(size).also {
            it.isSmooth = true
            it.isPreserveRatio = true
        }
