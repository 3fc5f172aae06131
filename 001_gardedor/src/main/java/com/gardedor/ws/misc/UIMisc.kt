/*
 * Shared JavaFX helpers for the workstation UI: file and directory dialogs, screenshot export,
 * clipboard copy, table cell factories, colour conversions, floating buttons, pointer popups,
 * detached windows and a filtering auto-complete combo. The dialog, screenshot and sound helpers
 * post their work with Platform.runLater. The dialog helpers catch any Throwable thrown by the
 * caller's callback and pass it to severe instead of letting it escape. setupAutoCompleteCombo
 * installs a FilteredList as the combo's items and reruns one shared evaluator on key presses,
 * selection changes and word-option changes. bindTextFieldValue keeps a text field and an
 * IntegerProperty in step within a clamped range.
 */
package com.gardedor.ws.misc

import com.gardedor.api.AgentId
import org.objectweb.asm.commons.Method
import com.gardedor.ws.Defaults
import com.gardedor.ws.css
import com.gardedor.ws.primaryStage
import com.gardedor.ws.service.severe
import com.gardedor.ws.AppConfiguration
import com.jfoenix.controls.JFXButton
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import javafx.animation.PauseTransition
import javafx.application.Platform
import javafx.beans.binding.Bindings
import javafx.beans.property.BooleanProperty
import javafx.beans.property.IntegerProperty
import javafx.beans.property.LongProperty
import javafx.collections.ObservableList
import javafx.collections.transformation.FilteredList
import javafx.embed.swing.SwingFXUtils
import javafx.event.EventHandler
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.control.ComboBox
import javafx.scene.control.ContentDisplay
import javafx.scene.control.MenuItem
import javafx.scene.control.TableCell
import javafx.scene.control.TextField
import javafx.scene.control.TreeTableCell
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.input.Clipboard
import javafx.scene.input.ClipboardContent
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.scene.input.MouseEvent
import javafx.scene.input.ScrollEvent
import javafx.scene.layout.BorderPane
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.scene.shape.Circle
import javafx.scene.shape.ClosePath
import javafx.scene.shape.HLineTo
import javafx.scene.shape.LineTo
import javafx.scene.shape.MoveTo
import javafx.scene.shape.Path
import javafx.scene.control.Label
import javafx.stage.DirectoryChooser
import javafx.stage.FileChooser
import javafx.stage.Modality
import javafx.stage.Popup
import javafx.stage.Stage
import javafx.stage.Window
import javafx.util.Duration
import javax.imageio.ImageIO
import kotlin.math.roundToLong

/**
 * Neutral gray at 70% opacity.
 */
val MYGRAY = Color.rgb(130, 130, 130, 0.7)

/**
 * Count badge: a positive num gets the given colour, which by default is a CSS looked-up colour,
 * while zero or a negative num gets a fixed light gray.
 */
fun attachedNumberInListView(num: Int, color: String = "-gardedor-base-light"): StackPane {
    val l = Label(num.toString())
    l.style = "-fx-text-fill: white;-fx-font-size: 11px"
    val pane = StackPane()
    pane.children.add(l)
    pane.styleClass.add("list-value")
    pane.style = if (num > 0) "-fx-background-color: $color;" else "-fx-background-color: #bdbdbd;"
    return pane
}

/**
 * The cast to Region runs before the try, so a node that is not a Region throws there and onResult
 * is never called. Otherwise the image is encoded to PNG, and onResult gets error=false or
 * error=true on a later FX pulse.
 */
fun makeScreenshot(output: File, pane: Node, onResult: (error: Boolean, message: String) -> Unit) {
    Platform.runLater {
        val wi = UIMiscMakeScreenshotClosure(pane as Region, 2.0)
        try {
            ImageIO.write(SwingFXUtils.fromFXImage(wi, null), "png", output)
            Platform.runLater {
                onResult(false, "Image saved to ${output.name}.")
            }
        } catch (e: Throwable) {
            severe(e = e)
            Platform.runLater {
                onResult(true, "See logs for details.")
            }
        }
    }
}

/**
 * Cancelling the dialog leaves onSelectedFile uncalled. A null initialDirectory falls back to the
 * user's home, but unlike pickupDirectory an existing directory is not checked for.
 */
fun pickupFile(
    owner: Window? = null,
    title: String,
    initialDirectory: File? = null,
    filter: FileChooser.ExtensionFilter? = null,
    onSelectedFile: (file: File) -> Unit
) {
    Platform.runLater {
        val fileChooser = FileChooser()
        fileChooser.title = title
        fileChooser.initialDirectory = initialDirectory ?: File(System.getProperty("user.home"))
        if (filter != null)
            fileChooser.extensionFilters.add(filter)
        val file = fileChooser.showOpenDialog(owner)
        if (file != null) {// run no matter what if some file was selected
            try{
                onSelectedFile(file)
            }catch (ex:Throwable){
                severe(e = ex)
            }
        }
    }
}

/**
 * Changing the wiring order matters, because eval is built after the FilteredList and the pause,
 * and every listener below calls that same instance.
 */
fun setupAutoCompleteCombo(
    combo: ComboBox<String>,
    list: ObservableList<String>,
    isRegex: Boolean = false,
    matchedCnt: IntegerProperty? = null,
    isWordsSelected: BooleanProperty? = null
) {
    //setup combo
    val filteredList = FilteredList(list, UIMiscSetupAutoCompleteComboFilteredListClosure)
    combo.items = filteredList
    val pause = PauseTransition(Duration.millis(300.0))
    combo.focusedProperty().addListener { _, _, newValue ->
        if (newValue) {
            // Deferred so the select-all runs after the focus change event has finished.
            Platform.runLater {
                combo.editor.selectAll()
            }
        }
    }
    //replace the filter whenever the popup is shown or hidden
    combo.showingProperty().addListener { _, _, _ ->
        filteredList.predicate = UIMiscSetupAutoCompleteComboClosure2x1
    }
    //logic is here
    val eval = UIMiscSetupAutoCompleteComboClosure3(combo, isRegex, isWordsSelected, pause, filteredList, matchedCnt)
    /**
     * autoscroll combo to make no overlay of selected item.
     */
    combo.selectionModel.selectedItemProperty().addListener { _, _, newValue ->
        if (newValue == null || newValue.isBlank()) {
            // A cleared selection puts the caret at the start. A chosen item puts the caret at its
            // end and reruns eval, so the filter follows the new text.
            combo.editor.positionCaret(0)
        } else {
            combo.editor.positionCaret(newValue.length)
            eval()
        }
    }
    /*
    *  Redraw items dropdowns after any key press
    *  special case is UP/LEFT/DOWN/RIGHT which still keep old popup, no change required even if user changes caret via keyboard
    */
    combo.editor.addEventHandler(KeyEvent.KEY_PRESSED) { event ->
        Platform.runLater {
            // The popup is reopened on every key press, including the navigation keys that return
            // early below.
            if (!combo.isShowing)
                combo.show()
            when (event.code) {
                KeyCode.ENTER, KeyCode.DOWN, KeyCode.UP, KeyCode.LEFT, KeyCode.RIGHT -> return@runLater
                else -> {
                    // do nothing and continue
                }
            }
            eval()
        }
    }
    /*
    * When looking for words, look for it when option is changed
    */
    if (isWordsSelected != null)
        // Only wired when a word-option property is given; eval is then rerun on every toggle.
        isWordsSelected.addListener { _, _, _ ->
            Platform.runLater {
                eval()
            }
        }
}

/**
 * Unlike pickupFile, the owner defaults to primaryStage, so the dialog is tied to the main window
 * unless another is passed.
 */
fun saveFile(
    owner: Window? = primaryStage,
    title: String,
    initialDirectory: File? = null,
    initialFileName: String? = null,
    onSelectedFile: (file: File) -> Unit
) {
    Platform.runLater {
        val fileChooser = FileChooser()
        fileChooser.title = title
        fileChooser.initialFileName = initialFileName
        fileChooser.initialDirectory = initialDirectory ?: File(System.getProperty("user.home"))
        val file = fileChooser.showSaveDialog(owner)
        if (file != null) {// run no matter what if some file was selected
            try{
                onSelectedFile(file)
            }catch (ex:Throwable){
                severe(e = ex)
            }
        }
    }
}

fun pickupDirectory(
    owner: Window? = null,
    windowTitle: String,
    initialDir: File? = null,
    onDirectorySelected: (file: File) -> Unit
) {
    Platform.runLater {
        val chooser = DirectoryChooser()
        chooser.title = windowTitle
        // A missing or nonexistent initialDir falls back to the user's home directory.
        chooser.initialDirectory = if (initialDir == null || !initialDir.exists()) File(System.getProperty("user.home")) else initialDir
        val selectedDirectory = chooser.showDialog(owner)
        if (selectedDirectory != null)// run no matter what if some file was selected
            try{
                onDirectorySelected(selectedDirectory)
            }catch (ex:Throwable){
                severe(e = ex)
            }
    }
}

fun humanReadableMethod(name: String, signature: String): String {
    // Builds an ASM Method from the name and the descriptor in signature. If building or
    // formatting throws, for example on a malformed descriptor, the bare name is returned.
    return runCatching { Method(name, signature).humanReadableMethod() }.getOrDefault(name)
}

fun humanReadableMethodPreview(name: String, signature: String): String {
    return runCatching { Method(name, signature).humanReadableMethodPreview() }.getOrDefault(name)
}

/**
 * The supplier runs with the cell as receiver only when the cell holds a non-null item on a row
 * that has an item. Otherwise text, graphic and tooltip are cleared, because table cells are
 * reused and would keep showing stale content.
 */
fun <S, T> genericCellFactory(supplier: TableCell<S, T>.() -> Unit): TableCell<S, T> =
    object : TableCell<S, T>() {
        override fun updateItem(item: T?, empty: Boolean) {
            super.updateItem(item, empty)
            if (!empty && item != null && tableRow?.item != null) {
                supplier(this)
            } else {
                text = null
                graphic = null
                tooltip = null
            }
        }
    }

/**
 * Tree-table version of genericCellFactory, following the same fill-or-clear rule.
 */
fun <S, T> genericTreeCellFactory(supplier: TreeTableCell<S, T>.() -> Unit): TreeTableCell<S, T> =
    object : TreeTableCell<S, T>() {
        override fun updateItem(item: T?, empty: Boolean) {
            super.updateItem(item, empty)
            if (!empty && item != null && treeTableRow.item != null) {
                supplier(this)
            } else {
                text = null
                graphic = null
                tooltip = null
            }
        }
    }

/**
 * Shows two decimals in the default locale, for example 1234.5 becomes "1234.50" and 3.14159
 * becomes "3.14".
 */
fun <S> doubleCellFactory(): TableCell<S, Double> = object : TableCell<S, Double>() {
    override fun updateItem(item: Double?, empty: Boolean) {
        super.updateItem(item, empty)
        if (!empty && item != null && tableRow.item != null) {
            text = String.format("%.2f", item)
        } else {
            text = null
            graphic = null
            tooltip = null
        }
    }
}

/**
 * JVM agents get the Java icon and every other agent type gets the generic app icon, both sized
 * with toImageView(24).
 */
fun getAgentIcon(type: AgentId.AgentType): ImageView {
    return when (type) {
        AgentId.AgentType.JVM_AGENT -> Image("/img/java@32x2.png").toImageView(24)
        else -> Image("/img/app@32x2.png").toImageView(24)
    }
}

fun createCircle(rad: Double, fillColor: Color): Circle {
    val circle = Circle()
    // The centre is fixed at (100, 100) whatever the radius.
    circle.centerX = 100.0
    circle.centerY = 100.0
    circle.radius = rad
    circle.fill = fillColor
    return circle
}

fun alphaColor(base: Color, opacity: Double): Color {
    // Channels are scaled from 0..1 to 0..255 and truncated, so red 0.5 becomes 127. The base
    // colour's own opacity is discarded in favour of the opacity argument.
    return Color.rgb((base.red * 0xFF).toInt(), (base.green * 0xFF).toInt(), (base.blue * 0xFF).toInt(), opacity)
}

fun createRGBAttributeValue(newColor: Color, opacity: Double = newColor.opacity): String {
    // Produces CSS text such as "rgb(255,255,255,0.500000)" for white at half opacity. %f prints
    // six decimals using the default locale's decimal separator.
    return "rgb(%d,%d,%d,%f)".format((newColor.red * 0xFF).toInt(), (newColor.green * 0xFF).toInt(), (newColor.blue * 0xFF).toInt(), opacity)
}

fun createHsbAttributeValue(newColor: Color): String {
    // Hue is truncated to whole degrees and saturation and brightness become whole percentages, so
    // Color.RED gives "hsb(0,100%,100%)". Opacity is not carried over.
    return "hsb(%d,%d%%,%d%%)".format(newColor.hue.toInt(), (newColor.saturation * 100).toInt(), (newColor.brightness * 100).toInt())
}

fun randomColor(base: Color? = null, opacity: Double = 1.0): Color {
    return if (base == null)
        // Without a base, each channel lies in 100..254, because 155 * random() truncates to
        // 0..154 before the 100 is added, which keeps the colour away from dark shades.
        Color.rgb(
            (155 * Math.random()).toInt() + 100,
            (155 * Math.random()).toInt() + 100,
            (155 * Math.random()).toInt() + 100,
            opacity
        )
    else {
        // With a base, only the hue moves, down by 0 to just under 50 degrees. Saturation and
        // brightness are kept, and the given opacity replaces the base's opacity.
        val diff = 50 * Math.random()
        val hue = base.hue - diff
        return Color.hsb(hue, base.saturation, base.brightness, opacity)
    }
}

//currently only string
fun copyTextToClipboard(value: String) {
    val clipboard = Clipboard.getSystemClipboard()
    val content = ClipboardContent()
    content.putString(value)
    // Replaces the whole system clipboard content with the single string.
    clipboard.setContent(content)
}

fun scrollZoom(s: ScrollEvent, maxValue: LongProperty, minValue: LongProperty) {
    // Ctrl gives a fine zoom step of 1.1 and a plain scroll gives 2.0. Scrolling up divides
    // maxValue and scrolling down multiplies it.
    val scaleBase = if (s.isControlDown) 1.1 else 2.0
    val byScale = if (s.deltaY > 0) 1 / scaleBase else scaleBase
    val dmax = (maxValue.get() * byScale).roundToLong()
    val dmin = (minValue.get() * (1 / byScale)).roundToLong()
    // Zooming out past one day in milliseconds (86,400,000) is ignored and leaves maxValue
    // unchanged. For example, 60,000,000 scrolled down gives 120,000,000, which returns here.
    if (dmax > TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS)) // one day is enough
        return
    // Keeps maxValue at least 6 above minValue. For example, with min 0, max 8, a plain scroll up
    // gives 4, which is raised to 6.
    maxValue.set(
        if (dmax < minValue.get() + 6) minValue.get() + 6 else dmax
    )
}

fun copyEvent(ev: KeyEvent, text: String) {
    // Ctrl or Meta (Cmd on macOS) together with C copies the text.
    if ((ev.isControlDown or ev.isMetaDown) and (ev.code == KeyCode.C))
        copyTextToClipboard(text)
}

/**
 * The text supplier is evaluated only when the copy shortcut matches.
 */
fun copyEvent(ev: KeyEvent, text: () -> String) {
    if ((ev.isControlDown or ev.isMetaDown) and (ev.code == KeyCode.C))
        copyTextToClipboard(text())
}

fun directedPopup(owner: Node, event: MouseEvent, content: Node): Popup {
    // The triangle runs (0,0) to (32,0) to (16,-16) with its tip upward. Rotating it by -90
    // degrees and applying the translations puts it on the panel's left edge pointing left, toward
    // the click.
    val pointer = Path()
    pointer.fill = Color.rgb(255, 255, 255, 0.7)
    pointer.stroke = Color.TRANSPARENT
    val origin = MoveTo()
    origin.x = 0.0
    origin.y = 0.0
    val line1 = HLineTo(32.0)
    val line2 = LineTo(16.0, -16.0)

    pointer.elements.add(origin)
    pointer.elements.addAll(line1, line2, ClosePath())
    pointer.rotate = -90.0
    pointer.translateY = 20.0
    pointer.translateX = -26.0

    val pane = BorderPane()
    pane.minWidth = 300.0
    pane.minHeight = 200.0
    pane.left = pointer
    pane.style =
        "-fx-background-color: rgba(255, 255, 255, 0.7); -fx-border-radius: 5px; -fx-background-radius: 5px; -fx-effect: dropshadow(three-pass-box, gray, 10, 0, 0, 0);"

    val p = Popup()
    // Auto-hide closes the popup on an outside click, and auto-fix moves it back on screen if it
    // would overflow.
    p.isAutoHide = true
    p.isAutoFix = true
    val box = VBox()
    VBox.setVgrow(content, Priority.ALWAYS)
    box.children.add(content)
    pane.center = box
    p.content.add(pane)
    // Shown 20 px above the click at once. The returned popup is already visible, so callers only
    // keep it in order to hide it.
    p.show(owner, event.screenX, event.screenY - 20)
    return p
}

/**
 * The hsb background string drops alpha, so the colour's opacity is applied to the whole button
 * instead, which also fades the icon. A null onClick makes the action a no-op.
 */
fun addOverButton(
    icon: ImageView = Image("/img/add@32x2_white.png").toImageView(24),
    c: Color,
    onClick: (() -> Unit)? = null
): JFXButton {
    val b = JFXButton()
    b.styleClass.add("add-button")
    b.ripplerFill = Color.valueOf("white")
    b.graphic = icon
    b.contentDisplay = ContentDisplay.GRAPHIC_ONLY
    b.style = "-fx-background-color: ${createHsbAttributeValue(c)}"
    b.opacity = c.opacity
    b.toFront()
    b.setPrefSize(40.0, 40.0)
    b.onAction = EventHandler {
        if (onClick != null)
            onClick()
    }
    return b
}

fun addOverButton(
    space: Int = 1,
    overlay: StackPane,
    parent: Parent,
    p: Pos,
    icon: ImageView = Image("/img/add@32x2_white.png").toImageView(24),
    color: Color? = null,
    onClick: (() -> Unit)? = null
): JFXButton {
    // Colour defaults to Defaults.UI_GREEN.
    val b = addOverButton(icon, color ?: Defaults.UI_GREEN, onClick)
    StackPane.setAlignment(b, p)
    if (p == Pos.BOTTOM_RIGHT || p == Pos.BOTTOM_CENTER || p == Pos.BOTTOM_LEFT)
        // For bottom positions, translateY is recomputed whenever the parent's bounds or the
        // button's height change. For example, space 1, height 40 and parent height 500 give 60 -
        // 500 = -440, moving the button 440 px up.
        b.translateYProperty().bind(
            Bindings.createDoubleBinding(
                Callable { ((space * 3.0 * b.height) / 2) - parent.boundsInParent.height },
                parent.boundsInParentProperty(), b.heightProperty()
            )
        )
    // Right and left alignments get an 18 px side margin, while centre alignments get none.
    if (p == Pos.BOTTOM_RIGHT || p == Pos.TOP_RIGHT)
        StackPane.setMargin(b, Insets(0.0, 18.0, 0.0, 0.0))
    if (p == Pos.BOTTOM_LEFT || p == Pos.TOP_LEFT)
        StackPane.setMargin(b, Insets(0.0, 0.0, 0.0, 18.0))
    overlay.children.add(b)
    return b
}

fun bindTextFieldValue(
    textField: TextField,
    value: IntegerProperty,
    min: Int,
    max: Int,
    onEnter: ((value: Int) -> Unit)? = null
) {
    // A bound property cannot be set, so any existing binding is dropped before the field is reset
    // to min.
    if (value.isBound)
        value.unbind()
    val minVal = min.toString()
    val maxVal = max.toString()
    textField.text = minVal
    value.set(min)
    if (onEnter != null)
        textField.setOnAction {
            onEnter(value.get())
        }
    textField.textProperty().addListener { _, oldValue, newValue ->
        if (newValue == null || newValue.trim().isEmpty()) {
            value.set(min)
        } else {
            // Non-digit characters are stripped, so "1a2" becomes "12". Writing text back to the
            // field inside its own listener fires the listener again with the cleaned value, which
            // then passes unchanged.
            var nv = newValue
            var v: Int
            if (!newValue.matches(Regex("\\d+")))
                nv = newValue.replace(Regex("[^\\d]"), "")
            try {
                v = nv.toInt()
                if (v > max) {
                    nv = maxVal
                    v = max
                }
                // A value below min sets the property to min but leaves the typed digits. For
                // example, with min 10, typing "1" keeps showing "1" so that "15" can still be
                // entered.
                if (v < min) {
                    v = min
                }
            } catch (x: NumberFormatException) {
                // Reached when the digits overflow Int, as with "99999999999", or when nothing is
                // left after stripping, as with "abc". In both cases the previous text is
                // restored.
                nv = oldValue
                v = nv.toIntOrNull() ?: min
            }
            textField.text = nv
            value.set(v)
        }
    }
    textField.focusedProperty().addListener { _, _, newValue ->
        if (!newValue) {
            // When focus is lost, empty text or a value below min is replaced with min, which is
            // where a partly typed "1" is finally corrected.
            if (textField.text == null || textField.text.isEmpty() || textField.textProperty().get()
                    .toInt() < min
            )
                textField.text = minVal
        }
    }
}

fun saveScreenItem(screenNode: Node, owner: Window? = null, pane: StackPane): MenuItem {
    val item = MenuItem("Save image as...")
    // The menu item's action is supplied by UIMiscSaveScreenItemInlinedApplyLambda1, built from
    // the owner, the node and the pane.
    item.onAction = UIMiscSaveScreenItemInlinedApplyLambda1(owner, screenNode, pane)
    return item
}

fun playSound() {
    // Does nothing while sound is disabled in AppConfiguration. Otherwise the play closure is
    // posted to the FX thread.
    if (!AppConfiguration.soundEnabled.get())
        return// disabled
    Platform.runLater(UIMiscPlaySoundClosure)
}

/**
 * The root is placed in a new Scene, so it must not still be inside another scene graph. The
 * window is non-modal, at least 800x600, styled with material.css and centred.
 */
fun detachWindow(root: Parent, t: String, onWindowClose: () -> Unit) {
    val stage = Stage()
    stage.initModality(Modality.NONE)
    stage.minHeight = 600.0
    stage.minWidth = 800.0
    stage.title = t
    val scene = Scene(root)
    scene.stylesheets.add(css("/css/material.css"))
    stage.scene = scene
    stage.centerOnScreen()
    // onWindowClose runs before the stage closes, so the caller can reattach root while the window
    // still exists.
    stage.onCloseRequest = EventHandler {
        onWindowClose()
        stage.close()
    }
    stage.show()
}
