/*
 * A button-like StackPane that runs a caller's action behind a spinner, then shows a timed success
 * or error state before returning to idle. A click first runs the onValidate check. If that
 * passes, the button is disabled and the spinner shown before onPressed runs. The caller must
 * later call setSuccess or setFailure. Otherwise the button stays disabled and busy.
 */
package com.gardedor.ws.ui.components

import com.gardedor.ws.service.severe
import com.gardedor.ws.service.warn
import com.gardedor.ws.ui.common.makeIcon

import javafx.animation.PauseTransition
import javafx.application.Platform
import javafx.event.EventHandler
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.control.ProgressIndicator
import javafx.scene.layout.StackPane
import javafx.util.Duration

class FeedbackButton(
    private val name: String,
    maxUiHeight: Double = 24.0,
    private val onSuccess: () -> Unit = {},
) : StackPane() {

    private val busyIndicator = ProgressIndicator()
    private val label = Label(name)
    private var onPressed : () -> Unit = {}
    private var onValidate : () -> Boolean = { true }
    fun setOnValidate(isBlockValid: () -> Boolean) {
        onValidate = isBlockValid
    }
    fun setOnPressed(block: () -> Unit) {
        onPressed = block
    }

    init {
        styleClass.addAll("dynamic-button", "dynamic-button-default")
        alignment = Pos.CENTER
        maxHeight = maxUiHeight
        children.addAll(busyIndicator, label)
        busyIndicator.run {
            // A progress of -1 makes the indicator indeterminate, so it spins.
            progress = -1.0
            isVisible = false
        }
        setOnMouseClicked {
            if (!onValidate()) return@setOnMouseClicked
            Platform.runLater {
                setBusy()
                onPressed()
            }
        }
    }

    // Hides the spinner and swaps the default style class for the success or error class, with
    // matching text and icon. After 2 seconds, rearm restores the idle state.
    private fun setResult(result: Result<Boolean>) {
        busyIndicator.run {
            isVisible = false
            toBack()
        }
        styleClass.remove("dynamic-button-default")
        if (result.isSuccess) {
            label.text = "Success"
            label.graphic = makeIcon("/img/streamline-icon-check-circle-1-alternate@32x32.png")
            styleClass.add("dynamic-button-success")
        }
        result.exceptionOrNull()?.let {
            label.text = "Error"
            label.graphic = makeIcon("/img/streamline-icon-remove-circle-alternate@32x32.png")
            styleClass.add("dynamic-button-error")
            severe(e = it)
        }
        label.isVisible = true
        PauseTransition(Duration.seconds(2.0)).apply {
            onFinished = EventHandler { rearm() }
            playFromStart()
        }
    }

    fun setSuccess() {
        setResult(Result.success(true))
        // onSuccess runs after 1 second, while the success look is still showing, because rearm
        // only runs at the 2-second mark.
        PauseTransition(Duration.seconds(1.0)).apply {
            onFinished = EventHandler { onSuccess() }
            playFromStart()
        }
    }

    fun setFailure(message: String) {
        // The message is logged as a warning, then wrapped in an IllegalArgumentException, which
        // setResult logs again through severe.
        warn(message)
        setResult(Result.failure(IllegalArgumentException(message)))
    }

    fun setFailure(exception: Throwable) {
        setResult(Result.failure(exception))
    }

    private fun rearm() {
        isDisable = false
        label.text = name
        label.graphic = null
        // Both result classes are removed before default is added back, so only one state class is
        // present.
        styleClass.removeAll("dynamic-button-success", "dynamic-button-error")
        styleClass.add("dynamic-button-default")
    }

    private fun setBusy() {
        isDisable = true
        busyIndicator.run {
            isVisible = true
            toFront()
        }
        label.isVisible = false
    }
}
