/*
 * Orders SymbolImpl items largest first by the second Long in their userDefined array; b and a are
 * passed swapped.
 */
package com.gardedor.ws.fdbc.database.local

import com.gardedor.fdbc.SymbolImpl

class MethodsQueryHandlerFindExceptionsInlinedSortByDescendingClosure<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int = compareValues(
            ((b as SymbolImpl).userDefined as Array<Long>)[1],
            ((a as SymbolImpl).userDefined as Array<Long>)[1]
    )
}
