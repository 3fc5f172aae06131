package com.gardedor.ws.extensions

import java.util.concurrent.TimeUnit
import kotlin.math.pow

fun Long.hexString(): String = java.lang.Long.toHexString(this).uppercase()
@JvmName("hexStringOf") fun hexString(value: Long): String = value.hexString()

fun Long.toSI(): String {
    val units = arrayOf("k", "M", "G", "T")
    for (i in 4 downTo 1) {
        val n = this / 1000.0.pow(i).toLong()
        if (n > 0) {
            return "$n${units[i - 1]}"
        }
    }
    return "$this"
}

fun Long.toSize(): String {
    val units = arrayOf("Ki", "Mi", "Gi", "Ti")
    for (i in 4 downTo 1) {
        val n = this ushr (10 * i)
        if (n > 0) {
            return "$n${units[i - 1]}"
        }
    }
    return "$this"
}

fun Long.toElapsedTime(full: Boolean = false): String {
    var diff = this
    val d = TimeUnit.MILLISECONDS.toDays(diff)
    diff -= TimeUnit.DAYS.toMillis(d)
    val h = TimeUnit.MILLISECONDS.toHours(diff)
    diff -= TimeUnit.HOURS.toMillis(h)
    val m = TimeUnit.MILLISECONDS.toMinutes(diff)
    diff -= TimeUnit.MINUTES.toMillis(m)
    val s = TimeUnit.MILLISECONDS.toSeconds(diff)
    diff -= TimeUnit.SECONDS.toMillis(s)
    val ms = diff

    return when {
        d > 0 -> "$d d $h h" + if (full) " $m m $s s" else ""
        h > 0 -> "$h h $m m" + if (full) " $s s" else ""
        m > 0 -> "$m m $s s" + if (full) " $ms ms" else ""
        s > 0 -> "$s s $ms ms"
        else -> "$ms ms"
    }
}

/**
 * Elapsed milliseconds as "... ago".
 */
fun Long.toTimeAgo(): String = "${toElapsedTime()} ago"
@JvmName("toTimeAgoOf") fun toTimeAgo(elapsed: Long): String = elapsed.toTimeAgo()
