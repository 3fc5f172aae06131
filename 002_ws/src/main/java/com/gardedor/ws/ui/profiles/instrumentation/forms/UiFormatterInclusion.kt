package com.gardedor.ws.ui.profiles.instrumentation.forms

import com.gardedor.ws.service.ClassScanner

internal val scanner = ClassScanner()
