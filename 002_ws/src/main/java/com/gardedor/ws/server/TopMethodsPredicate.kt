/*
 * Gives each of three predicates a fixed byte code in rawValue.
 */
package com.gardedor.ws.server

enum class TopMethodsPredicate(val rawValue: Byte) {
    ON_CPU(1),
    OFF_CPU(2),
    COUNT(3)
}
