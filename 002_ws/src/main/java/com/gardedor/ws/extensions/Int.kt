/*
 * Int shortcuts: uppercase hex, plus SI and elapsed-time text taken from the Long versions.
 */
package com.gardedor.ws.extensions

fun Int.hexString() : String = Integer.toHexString(this).toUpperCase()
fun Int.toSI() : String = toLong().toSI()
fun Int.toElapsedTime(full: Boolean = false) : String = toLong().toElapsedTime(full)
