/*
 * Button that shows a spinner while the caller's work runs, then a success or error state for two
 * seconds before resetting. A click first asks onValidate, and only if that returns true does it
 * disable the button, show it as busy and invoke onPressed on the FX thread. The onPressed work
 * must lead to a call of setSuccess or setFailure, since nothing else clears the busy state or
 * re-enables the button.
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

class FeedbackButton(private val name: String, maxUiHeight: Double = 24.0, private val action: () -> Unit = {}) :
    StackPane() {
    private val busyIndicator: ProgressIndicator = ProgressIndicator()
    private val label: Label = Label(name)
    private var onPressed: () -> Unit = {}
    private var onValidate: () -> Boolean = { true }

    init {
        styleClass.addAll("dynamic-button", "dynamic-button-default")
        this.alignment = Pos.CENTER
        maxHeight = maxUiHeight
        children.addAll(busyIndicator, label)
        // A value of -1 makes the indicator indeterminate, and it stays hidden until setBusy.
        busyIndicator.progress = -1.0
        busyIndicator.isVisible = false
        onMouseClicked = EventHandler {
            if (onValidate()) {
                Platform.runLater {
                    setBusy()
                    onPressed()
                }
            }
        }
    }

    fun setOnValidate(isBlockValid: () -> Boolean) {
        this.onValidate = isBlockValid
    }

    fun setOnPressed(block: () -> Unit) {
        this.onPressed = block
    }

    private fun setResult(result: Result<Boolean>) {
        busyIndicator.isVisible = false
        busyIndicator.toBack()
        // The default style is swapped for a success or error class, and rearm reverses the swap.
        styleClass.remove("dynamic-button-default")
        result.onSuccess {
            label.text = "Success"
            label.graphic = makeIcon("/img/streamline-icon-check-circle-1-alternate@32x32.png")
            styleClass.add("dynamic-button-success")
        }
        result.onFailure {
            label.text = "Error"
            label.graphic = makeIcon("/img/streamline-icon-remove-circle-alternate@32x32.png")
            styleClass.add("dynamic-button-error")
            severe(exception = it)
        }
        label.isVisible = true
        // The button stays disabled during the two-second result display because isDisable is only
        // cleared in rearm.
        PauseTransition(Duration.seconds(2.0)).also { it.onFinished = EventHandler { rearm() } }.playFromStart()
    }

    fun setSuccess() {
        setResult(Result.success(true))
        // After success, action runs one second later, while the success state is still shown.
        PauseTransition(Duration.seconds(1.0)).also { it.onFinished = EventHandler { action() } }.playFromStart()
    }

    fun setFailure(message: String) {
        // The message is logged as a warning here and again by severe as part of the wrapped
        // exception.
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
        styleClass.removeAll("dynamic-button-success", "dynamic-button-error")
        styleClass.add("dynamic-button-default")
    }

    private fun setBusy() {
        isDisable = true
        busyIndicator.isVisible = true
        busyIndicator.toFront()
        label.isVisible = false
    }
}
