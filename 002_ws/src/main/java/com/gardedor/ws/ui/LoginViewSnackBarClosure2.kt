/*
 * Creates a snackbar attached to the login view's root pane on each call.
 */
package com.gardedor.ws.ui

import com.jfoenix.controls.JFXSnackbar

internal class LoginViewSnackBarClosure2(private val loginView: LoginView) : () -> JFXSnackbar {
    override fun invoke(): JFXSnackbar = JFXSnackbar(loginView.rootPane)
}
