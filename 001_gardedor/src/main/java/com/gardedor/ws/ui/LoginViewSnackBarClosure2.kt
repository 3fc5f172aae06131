/*
 * Creates a new JFXSnackbar bound to the login view's root pane on every call.
 */
package com.gardedor.ws.ui

import com.jfoenix.controls.JFXSnackbar

internal class LoginViewSnackBarClosure2(val loginView: LoginView) :
    () -> JFXSnackbar {

    override fun invoke(): JFXSnackbar {
        return JFXSnackbar(loginView.rootPane)
    }
}
