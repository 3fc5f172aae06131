/*
 * Provides one shared formatter for time-of-day strings.
 */
package com.gardedor.ws

import java.text.SimpleDateFormat

/**
 * 24-hour clock with zero-padded fields, so 2:05:09 PM formats as 14:05:09.
 */
val formatTime: SimpleDateFormat = SimpleDateFormat("HH:mm:ss")
