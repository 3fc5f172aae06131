package com.gardedor.ws.extensions

import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException
import javafx.scene.input.Clipboard
import javafx.scene.input.ClipboardContent

fun String.trimZeros(): String = trimEnd('\u0000')

/**
 * The part after the last '.', e.g. the simple name of a fully qualified class name.
 */
fun String.getClassNamePart(): String = substringAfterLast('.')
@JvmName("getClassNamePartOf") fun getClassNamePart(name: String): String = name.getClassNamePart()

/**
 * The part before the last '.', e.g. the package of a fully qualified class name (empty when there is none).
 */
fun String.getPackagePart(): String = substringBeforeLast('.', "")
@JvmName("getPackagePartOf") fun getPackagePart(name: String): String = name.getPackagePart()

/**
 * True for a valid regular expression that has at least one capturing group.
 */
fun String.isRegexWithCaptureGroup(): Boolean =
    try {
        Pattern.compile(this).matcher("").groupCount() > 0
    } catch (e: PatternSyntaxException) {
        false
    }

fun String.copyToClipboard() {
    Clipboard.getSystemClipboard().setContent(ClipboardContent().apply { putString(this@copyToClipboard) })
}
@JvmName("copyToClipboardOf") fun copyToClipboard(text: String) = text.copyToClipboard()
