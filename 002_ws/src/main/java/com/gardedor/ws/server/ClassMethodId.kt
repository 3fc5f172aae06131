/*
 * Pairs a method symbol id with a class symbol id; data-class equality and hashing compare both.
 */
package com.gardedor.ws.server

import com.gardedor.ws.model.Symbol

data class ClassMethodId(val methodId: Symbol.Id, val classId: Symbol.Id)
