package com.gardedor.ws.ui.configurations.instrumentation.forms

import com.gardedor.ws.misc.ClassScanner

internal val scanner = ClassScanner()
