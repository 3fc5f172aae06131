/*
 * Formats ASM Method descriptors as text in two forms: a full signature with qualified type names,
 * and a short preview with simple names. Top-level wrappers give both as plain functions under
 * distinct JVM names.
 */
package com.gardedor.ws.extensions

import org.objectweb.asm.commons.Method

fun Method.humanReadableMethod(): String {
    val args = this.argumentTypes
    val sb = StringBuilder(this.returnType.className)
    sb.append(" ")
    sb.append(name)
    sb.append("(")
    for (i in args.indices) {
        if (i > 0) {
            sb.append(",")
        }
        val className = args[i].className
        // An argument type name containing a space makes the whole result just "!".
        if(-1 != className.indexOf(' ')) {
            return "!"
        } else {
            sb.append(args[i].className)
        }
    }
    sb.append(")")
    return sb.toString()
}

fun Method.humanReadableMethodPreview(): String {
    val args = argumentTypes
    val sb = StringBuilder(name)
    sb.append("(")
    for (i in args.indices) {
        if (i > 0) {
            sb.append(", ")
        }
        val className = args[i].className
        val elements = className.splitToSequence(".").toList()
        sb.append(elements.last())
    }
    sb.append(") ")
    val className = returnType.className
    // For foo taking String and int and returning void, the preview reads foo(String, int) void.
    val ret = className.splitToSequence(".").toList().last()
    sb.append(ret)
    return sb.toString()
}

@JvmName("humanReadableMethodOf") fun humanReadableMethod(method: Method): String = method.humanReadableMethod()

@JvmName("humanReadableMethodPreviewOf") fun humanReadableMethodPreview(method: Method): String = method.humanReadableMethodPreview()
