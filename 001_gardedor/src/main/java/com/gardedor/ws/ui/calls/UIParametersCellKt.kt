/*
 * Declares a package-level string constant, compiled into JVM class UIParametersCellKt.
 */
@file:JvmName("UIParametersCellKt")

package com.gardedor.ws.ui.calls

/**
 * As a const, its literal is inlined where Kotlin code uses it.
 */
const val EXCEPTION_KEY = "EXCEPTION"
