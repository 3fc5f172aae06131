/*
 * Creates a new JFXSnackbar bound to the tree's layout on every call.
 */
package com.gardedor.ws.ui.common

import com.jfoenix.controls.JFXSnackbar

class UiMetricsTreeSnackBarClosure2(private val tree: UiMetricsTree) : () -> JFXSnackbar {
    override fun invoke(): JFXSnackbar = JFXSnackbar(tree.layout)
}
