/*
 * Extension functions convert between epoch milliseconds, Instant, the local date and time types
 * and display strings, always resolving through the JVM default time zone. Pattern-based
 * formatters use the default locale. Long and Instant values reach their strings by first becoming
 * a LocalDateTime and then calling its toTimeDateString.
 */
package com.gardedor.ws.extensions

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.ChronoField
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Goes through java.util.Date, yet gives the same result as Long.toLocalDateTime for the same
 * millisecond value.
 */
fun Long.dateTime() : LocalDateTime {
	val d = Date(this)
	return LocalDateTime.ofInstant(d.toInstant(), ZoneId.systemDefault())
}

// Result has whole-second precision; sub-second part is dropped.
fun LocalDateTime.toMillis() : Long {
	val instant = this.atZone(ZoneId.systemDefault()).toInstant()
	// Example: an instant 12.750 s after the epoch has epochSecond 12, so this returns 12000.
	return TimeUnit.MILLISECONDS.convert(instant.epochSecond, TimeUnit.SECONDS)
}

fun Long.toLocalDate() : LocalDate {
	return Instant.ofEpochMilli(this).atZone(ZoneId.systemDefault()).toLocalDate()
}
fun Long.toLocalTime() : LocalTime {
	return Instant.ofEpochMilli(this).atZone(ZoneId.systemDefault()).toLocalTime()
}
fun Long.toLocalDateTime() : LocalDateTime {
	return Instant.ofEpochMilli(this).atZone(ZoneId.systemDefault()).toLocalDateTime()
}

/**
 * The date and time halves use default-locale MEDIUM styles. With withMillis, a time of ...:05.042
 * adds " [42 ms]", because the field is printed as a plain integer without padding.
 */
fun LocalDateTime.string(withMillis : Boolean = false) : String {
	val nowWithTimeZone : ZonedDateTime = ZonedDateTime.of(this, ZoneId.systemDefault())
	val format1 = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
	val format2 = DateTimeFormatter.ofLocalizedTime(FormatStyle.MEDIUM)
	val d = format1.format(nowWithTimeZone)
	val t = format2.format(nowWithTimeZone)
	val ms = nowWithTimeZone[ChronoField.MILLI_OF_SECOND]
	return "$d $t" + (if (withMillis) " [$ms ms]" else "")
}


fun Instant.toLocalDateTime() : LocalDateTime {
	val zone = ZoneId.systemDefault()
	return this.atZone(zone).toLocalDateTime()
}

fun LocalDateTime.toTimeDateString() :String {
	// E and MMM print the short day and month names of the default locale, so the output changes
	// with the locale.
	val formatter = DateTimeFormatter.ofPattern("HH:mm:ss, E dd MMM yyyy", Locale.getDefault())
	return formatter.format(this)
}


fun LocalDate.toDateString() : String {
	val formatter = DateTimeFormatter.ofPattern("E dd MMM yyyy", Locale.getDefault())
	return formatter.format(this)
}


fun LocalDateTime.toTimeString() :String {
	val formatter = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.getDefault())
	return formatter.format(this)
}

fun Instant.toTimeDateString() :String {
	val dt = this.toLocalDateTime()
	return dt.toTimeDateString()
}

fun Long.toTimeDateString() : String {
	// Same conversion as Long.toLocalDateTime, then formatted as above.
	val dt : LocalDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(this), ZoneId.systemDefault())
	return dt.toTimeDateString()
}

fun LocalDate.string() : String {
	val format1 = java.time.format.DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
	return format1.format(this)
}
