/*
 * Pairs a class name with a method name, both as Symbol values.
 */
package com.gardedor.ws.server

import com.gardedor.ws.model.Symbol

data class ClassMethod(val className: Symbol, val method: Symbol)
