/*
 * Sends the program's log messages through the logger named "FW" to rotating files, formatting
 * each line with time, level and thread name. initLogging must run first. It attaches the file
 * handler in the user's home directory, turns off parent handlers and listens to configuration
 * properties. A new directory replaces the handler, and a new level is applied at once. The
 * level-named functions log at their level, and severe can also print a throwable's stack trace.
 */
package com.gardedor.ws.service

import com.gardedor.ws.AppConfiguration
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.atomic.AtomicLong
import java.util.logging.FileHandler
import java.util.logging.Formatter
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger
import javafx.beans.value.ChangeListener

/**
 * This counter can be read from outside this file and only grows while a handler with
 * messageFormatter formats records, so it stays at zero before initLogging succeeds.
 */
val errorsCounter = AtomicLong(0L)
private val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
private val FWL = Logger.getLogger("FW")
/**
 * Each file is limited to 100 MiB, and the count of 5 gives generations 0 to 4 for %g.
 */
private const val DEFAULT_LOG_SIZE = 100 * 1024 * 1024

private var fhandler : FileHandler? = null
private val messageFormatter = object : Formatter() {
    override fun format(record: LogRecord): String {
        // Every formatted SEVERE record is counted as an error
        if (record.level == Level.SEVERE) {
            errorsCounter.incrementAndGet()
        }
        val buffer = StringBuffer()
        buffer.append(df.format(Date()))
        buffer.append(" [")
        buffer.append(record.level.name)
        buffer.append("] ")
        buffer.append("<")
        buffer.append(Thread.currentThread().name)
        buffer.append("> ")
        buffer.append(record.message)
        buffer.append("\n")
        return buffer.toString()
    }
}

private fun setupLogger(dir: String) {
    // Closing the handler before removing it releases its file lock before the new directory is
    // opened.
    if (fhandler != null) {
        fhandler!!.close()
        FWL.removeHandler(fhandler)
    }
    try {
        fhandler = FileHandler("$dir/workstation.%g.log", DEFAULT_LOG_SIZE, 5, true)
        fhandler!!.formatter = messageFormatter
        FWL.addHandler(fhandler)
    } catch (e: Throwable) {
        e.printStackTrace()
    }
}

fun initLogging(){
    try {
        fhandler = FileHandler("%h/workstation.%g.log", DEFAULT_LOG_SIZE, 5, true)
        fhandler!!.formatter = messageFormatter
        with(FWL) {
            useParentHandlers = false
            level = Level.ALL
            addHandler(fhandler)
        }
    } catch (e: IOException) {
        e.printStackTrace()
    }

    AppConfiguration.loggerDirectory.addListener(ChangeListener { _, _, newValue ->
        if (newValue != null) {
            // This note is logged before the switch, so it lands in the old directory's file.
            note("Logging moved to another directory: $newValue")
            setupLogger(newValue)
        }
    })

    AppConfiguration.loggerLevel.addListener(ChangeListener { _, _, newValue ->
        FWL.level = newValue
        // Logged after the change, so it appears only if the new level still allows INFO.
        info("Logger level changed to: $newValue")
    })
}

fun note(msg: String) {
    FWL.info(msg)
}

fun finest(msg: String) {
    if (!FWL.isLoggable(Level.FINEST))
        return
    FWL.finest(msg)
}

fun finer(msg: String) {
    if (!FWL.isLoggable(Level.FINER))
        return
    FWL.finer(msg)
}

fun fine(msg: String) {
    if (!FWL.isLoggable(Level.FINE))
        return
    FWL.fine(msg)
}

fun info(msg: String) {
    if (!FWL.isLoggable(Level.INFO))
        return
    FWL.info(msg)
}

fun warn(msg: String) {
    if (!FWL.isLoggable(Level.WARNING))
        return
    FWL.warning(msg)
}

fun severe(msg: Any? = null, ex: Throwable? = null, throwable: Throwable? = null, exception: Throwable? = null,
           e: Throwable? = null, cause: Throwable? = null, t: Throwable? = null, tx: Throwable? = null) {
    // a throwable passed as the message is logged with its stack trace
    if (msg is Throwable) return severe(ex = msg)
    // A null msg skips the text record. severe("x", e = err) writes two SEVERE records and adds 2
    // to errorsCounter.
    msg?.also {
        FWL.severe(msg.toString())
    }
    (ex ?: throwable ?: exception ?: e ?: cause ?: t ?: tx)?.also {
        val sw = StringWriter()
        it.printStackTrace(PrintWriter(sw))
        FWL.severe(sw.toString())
    }
}
