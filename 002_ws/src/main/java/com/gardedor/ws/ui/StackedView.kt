/*
 * Pairs a view with the breadcrumb text shown for it.
 */
package com.gardedor.ws.ui

data class StackedView(val breadcrumb: String, val view: View)
