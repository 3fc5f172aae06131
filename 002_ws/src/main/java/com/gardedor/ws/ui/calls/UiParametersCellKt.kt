/*
 * Holds the key that marks an exception entry, which UiParametersCell shows in red.
 */
@file:JvmName("UiParametersCellKt")

package com.gardedor.ws.ui.calls

internal const val EXCEPTION_KEY = "EXCEPTION"
