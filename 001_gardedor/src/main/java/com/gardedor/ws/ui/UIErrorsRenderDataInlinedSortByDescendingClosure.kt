/*
 * Orders error entries by occurrences, highest first, by swapping the compared arguments.
 */
package com.gardedor.ws.ui

class UIErrorsRenderDataInlinedSortByDescendingClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T) = compareValues((b as UIErrors.ErrorEntry).occurrences, (a as UIErrors.ErrorEntry).occurrences)
}
