package com.gardedor.ws.ui.common

import java.time.format.DateTimeFormatter
import java.util.Locale

val formatter: DateTimeFormatter = DateTimeFormatter.ofPattern("E dd MMM yyyy, HH:mm:ss", Locale.getDefault())
