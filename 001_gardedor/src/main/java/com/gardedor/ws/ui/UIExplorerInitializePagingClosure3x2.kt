/*
 * Reports whether a page of root calls is empty; an empty list gives true.
 */
package com.gardedor.ws.ui

import com.gardedor.ws.model.RootCallWrapper

object UIExplorerInitializePagingClosure3x2 : (List<RootCallWrapper>) -> Boolean {
    override fun invoke(it: List<RootCallWrapper>): Boolean {
        return it.isEmpty()
    }
}
