/*
 * Shared formatter for weekday, day, month, year and 24-hour time with seconds, in the JVM default
 * locale.
 */
@file:JvmName("TimeRangeFieldKt")

package com.gardedor.ws.ui.components

import java.time.format.DateTimeFormatter
import java.util.Locale

val formatter = DateTimeFormatter.ofPattern("E dd MMM yyyy, HH:mm:ss", Locale.getDefault())
