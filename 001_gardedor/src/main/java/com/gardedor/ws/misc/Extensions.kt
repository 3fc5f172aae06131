/*
 * Extension helpers for formatting times, durations, byte counts, UUIDs, socket addresses, colours
 * and ASM method signatures, plus JavaFX text field length limits and square image views. Many
 * extensions have a @JvmName top-level twin that takes the receiver as a parameter, so Java code
 * can call them as static functions. The helpers are independent of each other, except that
 * TextField.maxSize uses validUTF8CharsLen to find where to cut. All date and time conversions use
 * the system default zone.
 */
package com.gardedor.ws.misc

import org.objectweb.asm.commons.Method

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.ChronoField
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit

import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.scene.control.TextField
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.paint.Color

import kotlin.experimental.and
import kotlin.math.pow

fun Long.hexString(): String = java.lang.Long.toHexString(this).toUpperCase()
@JvmName("hexStringOf") fun hexString(value: Long): String = value.hexString()
fun Int.hexString(): String = Integer.toHexString(this).toUpperCase()
fun Long.dateTime(): LocalDateTime = LocalDateTime.ofInstant(Date(this).toInstant(), ZoneId.systemDefault())
@JvmName("dateTimeOf") fun dateTime(millis: Long): LocalDateTime = millis.dateTime()
fun Long.toLocalDate(): LocalDate = Instant.ofEpochMilli(this).atZone(ZoneId.systemDefault()).toLocalDate()
fun Long.toLocalDateTime(): LocalDateTime = Instant.ofEpochMilli(this).atZone(ZoneId.systemDefault()).toLocalDateTime()
/**
 * Formats the instant as a localized MEDIUM date followed by a localized MEDIUM time. When
 * withMillis is set, the millisecond-of-second is appended as " [ms ms]".
 */
fun Long.formatedDateTime(withMillis: Boolean = false): String {
    val dt          = LocalDateTime.ofInstant(Instant.ofEpochMilli(this), ZoneId.systemDefault())
    val nowWithTimeZone = ZonedDateTime.of(dt, ZoneId.systemDefault())
    val d           = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).format(nowWithTimeZone)
    val t           = DateTimeFormatter.ofLocalizedTime(FormatStyle.MEDIUM).format(nowWithTimeZone)
    val ms          = nowWithTimeZone.get(ChronoField.MILLI_OF_SECOND)
    return "$d $t" + if (withMillis) " [$ms ms]" else ""
}

/**
 * Peels off whole days, hours, minutes and seconds in turn, subtracting each so the next unit sees
 * only the remainder. Example: 90_061_001 ms gives 1 d, 1 h, 1 m, 1 s and 1 ms, printed as "1 d 1
 * h", or "1 d 1 h 1 m 1 s" when full is set.
 */
fun Long.toElapsedTime(full: Boolean = false): String {
    var diff = this
    val d = TimeUnit.DAYS.convert(this, TimeUnit.MILLISECONDS)
    diff -= TimeUnit.MILLISECONDS.convert(d,TimeUnit.DAYS)
    val h = TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS)
    diff -= TimeUnit.MILLISECONDS.convert(h,TimeUnit.HOURS)
    val m = TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS)
    diff -= TimeUnit.MILLISECONDS.convert(m,TimeUnit.MINUTES)
    val s = TimeUnit.SECONDS.convert(diff, TimeUnit.MILLISECONDS)
    diff -= TimeUnit.MILLISECONDS.convert(s,TimeUnit.SECONDS)
    val ms = diff

    return when {
        d > 0 -> "$d d $h h" + if(full) " $m m $s s" else ""
        h > 0 -> "$h h $m m" + if(full) " $s s" else ""
        m > 0 -> "$m m $s s" + if(full) " $ms ms" else ""
        s > 0 -> "$s s $ms ms"
        else -> "$ms ms"
    }
}

/**
 * Returns how many characters of s fit in maxSize UTF-8 bytes without splitting a multi-byte
 * sequence. When the text is too long, end steps back from maxSize while the byte there is a
 * continuation byte (bits 10xxxxxx), so the cut lands on a character start. The kept prefix is
 * then decoded and its length returned. bytes[maxSize] is in range here because size > maxSize. A
 * maxSize of 1 or less fails the check with IllegalStateException.
 */
fun validUTF8CharsLen(s: String, maxSize: Int): Int {
    check(maxSize > 1)
    val bytes   = s.toByteArray(StandardCharsets.UTF_8)
    return if (bytes.size > maxSize) {
        var nw = bytes
        var end = maxSize
        while (end > 0 && bytes[end] and (192).toByte() == (128).toByte()) end--
        nw = nw.slice(0 until end).toByteArray()
        String(nw, StandardCharsets.UTF_8).length
    }
    else s.length
}

/**
 * On each text change, trims the text to the characters whose UTF-8 form fits in maxSize bytes.
 * Setting text fires this listener again, but the shorter value then fits, so the loop ends.
 */
fun TextField.maxSize(maxSize: Int) {

    this.textProperty().addListener(object: ChangeListener<String> {
        override fun changed(observable: ObservableValue<out String>?, oldValue: String?, newValue: String) {
            if (newValue.isNotEmpty()) {
                val chars = validUTF8CharsLen(newValue, maxSize)
                if (chars < newValue.length)
                    text = newValue.substring(0, chars)
            }
        }
    })
}


/**
 * Listens to the length, not the text, and acts only when the length grew. Deleting characters is
 * never trimmed.
 */
fun TextField.maxChars(n: Int) {
    lengthProperty().addListener(object : ChangeListener<Number> {
        override fun changed(observable: ObservableValue<out Number>?, oldValue: Number, newValue: Number) {
            if (newValue.toInt() > oldValue.toInt() && this@maxChars.text.length >= n) {
                // Text grew to the limit or beyond: cut it back to the first n characters
                text = text.substring(0, n)
            }
        }
    })
}

/**
 * Computes each unit from the whole total with modulo, then shows at most the two largest units
 * and drops the second one when it is zero. Example: 3_661_000 ms gives hr=1 and min=1, so the
 * result is "1h 1m" and the 1 s is not shown.
 */
fun Long.timeHumanReadable(): String {
    val d   = this / 86_400_000
    val hr  = (this  / 3_600_000) % 24
    val s   = (this  / 1000) % 60
    val min = (this  / 60000) % 60
    val ms  = this % 1_000

    return when {
        d > 0   -> if(hr > 0) "${d}d ${hr}h" else "${d}d"
        hr > 0  -> if(min > 0) "${hr}h ${min}m" else "${hr}h"
        min > 0 -> if(s > 0) "${min}m ${s}s" else "${min}m"
        s > 0   -> if(ms > 0) "${s}s ${ms}ms" else "${s}s"
        else -> "${ms}ms"
    }
}

/**
 * uuid1 is the low 64 bits and uuid2 the high 64 bits. name() joins them low-first with a dot, in
 * hex without zero padding.
 */
fun UUID.uuid1(): Long              = leastSignificantBits
fun UUID.uuid2(): Long              = mostSignificantBits
@JvmName("uuid1Of") fun uuid1(uuid: UUID): Long = uuid.uuid1()
@JvmName("uuid2Of") fun uuid2(uuid: UUID): Long = uuid.uuid2()
fun UUID.name(): String             = "${uuid1().hexString()}.${uuid2().hexString()}"

/**
 * Tries Ti down to Ki by shifting right 10*i bits and returns the first non-zero quotient,
 * truncated, with its unit. Example: 1536 ushr 10 = 1 gives "1Ki". Values below 1024 come back as
 * a bare number.
 */
fun Long.toSize(): String {
    val u = arrayOf("Ki", "Mi", "Gi", "Ti")
    var v = this
    var s = ""
    for (i in 4 downTo 1) {
        val n = (this ushr (10 * i))
        if(n > 0) {
            v = n
            s = u[i-1]
            return "$v$s"
        }
    }

    return "$v$s"
}

/**
 * Same scheme with powers of 1000. Example: 1500 gives "1k". Values below 1000, zero or negative,
 * never give a positive quotient and are returned as is.
 */
fun Long.toSI(): String {
    val u       = arrayOf("k", "M", "G", "T")
    var v       = this
    val step    = 1000
    var s       = ""
    for (i in 4 downTo 1) {
        val n = (this / step.toDouble().pow(i).toLong())
        if(n > 0) {
            v = n
            s = u[i-1]
            return "$v$s"
        }
    }

    return "$v$s"
}
fun Int.toSI(): String  = toLong().toSI()
/**
 * The receiver is already in percent. Values below 1 get three decimals instead of one, using the
 * default locale's number format.
 */
fun Double.toPercentage(): String {
    var s = "%.1f %%"

    if(this < 1) s = "%.3f %%"

    return String.format(s, this)
}

fun InetSocketAddress.string()  = StringBuilder().append(address.hostAddress).append(':').append(port).toString()
@JvmName("stringOf") fun string(address: InetSocketAddress): String = address.string()
/**
 * Converts only epochSecond, so the result is whole seconds times 1000 and any sub-second part is
 * dropped.
 */
fun LocalDateTime.toMillis(): Long = atZone(ZoneId.systemDefault()).toInstant().let { TimeUnit.MILLISECONDS.convert(it.epochSecond,
    TimeUnit.SECONDS) }
@JvmName("toMillisOf") fun toMillis(time: LocalDateTime): Long = time.toMillis()

/**
 * Removes only trailing NUL characters. NULs earlier in the string stay.
 */
fun String.trimZeros(): String = trimEnd('\u0000')
@JvmName("trimZerosOf") fun trimZeros(s: String): String = s.trimZeros()


/**
 * Both fit sizes equal size and the ratio is kept, so the image fits inside a size by size square.
 */
fun Image.toImageView(size: Int): ImageView = ImageView(this).apply {
    fitHeight       = size.toDouble()
    fitWidth        = fitHeight
    isPreserveRatio = true
}

/**
 * JavaFX components range from 0.0 to 1.0 and are scaled to 0–255 as doubles, so they may carry
 * decimals such as 127.5. Opacity stays in 0–1.
 */
fun Color.rgba(): String        =  "rgba(${red * 255}, ${green * 255}, ${blue * 255}, $opacity)"

/**
 * Builds "returnType name(arg,arg)" from fully qualified class names. Returns "!" as soon as any
 * argument class name contains a space.
 */
fun Method.humanReadableMethod(): String {
    val args        = argumentTypes
    val returnType  = this.returnType
    val sb          = StringBuilder(returnType.className)
    sb.append(" ")
    sb.append(name)
    sb.append("(")
    for (i in args.indices) {
        if (i > 0) sb.append(",")
        val type = args[i]
        val className = type.className
        if (-1 != className.indexOf(' ')) return "!"
        sb.append(type.className)
    }
    sb.append(")")
    return sb.toString()
}

@JvmName("humanReadableMethodOf") fun humanReadableMethod(method: Method): String = method.humanReadableMethod()

/**
 * Preview form "name(A, B) R", keeping only the text after the last dot of each class name. For
 * example, java.lang.String becomes String.
 */
fun Method.humanReadableMethodPreview(): String {
    val args = argumentTypes
    val sb      = StringBuilder(this.name)

    sb.append("(")
    for (i in args.indices) {
        if (i > 0) sb.append(", ")
        val type = args[i]
        val className = type.className
        val className1 = className.split("\\.".toRegex()).last()
        sb.append(className1)
    }

    sb.append(") ")
    val returnType  = this.returnType
    val className   = returnType.className
    val ret         = className.split("\\.".toRegex()).last()
    sb.append(ret)
    return sb.toString()
}

@JvmName("humanReadableMethodPreviewOf") fun humanReadableMethodPreview(method: Method): String = method.humanReadableMethodPreview()

/**
 * Sums into a Long, so large totals wrap on overflow instead of failing. Being inline, the
 * selector may return non-locally.
 */
inline fun <T> Iterable<T>.sumByLong(selector: (T) -> Long): Long {
    var sum: Long = 0
    for (element in this) {
        sum += selector(element)
    }
    return sum
}
