/*
 * Writes the root call's tree as pretty-printed XML to the chosen file on a daemon thread, so the
 * caller returns at once and the thread does not keep the application alive.
 */
package com.gardedor.ws.ui.calls.stage

import com.gardedor.ws.service.severe
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import kotlin.concurrent.thread
import org.jdom2.output.Format
import org.jdom2.output.XMLOutputter

class UIRootCallExportStackClosure(private val call: UIRootCall) : (File) -> Unit {
    override fun invoke(file: File) {
        thread(isDaemon = true) {
            var os: OutputStream? = null
            try {
                val jdomDoc = call.superInvocationWrapper.convertToXML()
                val xml = XMLOutputter(Format.getPrettyFormat())
                // Adds .xml unless the path already ends with it, so /tmp/calls becomes
                // /tmp/calls.xml and /tmp/calls.xml stays as it is.
                val filePath = file.absolutePath.let {
                    when {
                        it.endsWith(".xml") -> it
                        else -> "$it.xml"
                    }
                }
                os = FileOutputStream(File(filePath))
                xml.output(jdomDoc, os)
                os.close()
            } catch (e: Throwable) {
                // Any failure, including in XML conversion, is only reported through severe;
                // nothing reaches the caller.
                severe(ex = e)
            } finally {
                try {
                    // Closing a second time after a normal close does nothing, and close errors
                    // here are ignored.
                    os?.close()
                } catch (e: IOException) {
                }
            }
        }
    }
}
