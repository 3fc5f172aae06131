package com.gardedor.ws.ui

import com.jfoenix.controls.JFXSnackbar

/**
 * Creates the snack bar attached to the main window's VBox.
 */
class UiMainSnackBarClosure2(private val main: UiMain) : () -> JFXSnackbar {
    override fun invoke(): JFXSnackbar {
        // Each call builds a separate JFXSnackbar instance.
        return JFXSnackbar(main.entireVBox)
    }

}
