/*
 * Keeps a stack of views shown over a main view, with a row of clickable breadcrumbs leading back
 * to earlier levels. Subclasses supply the main view, the breadcrumb container and how a view is
 * displayed. A crumb click pops and hides the views above its own. The base crumb hides and clears
 * all of them and shows the main view.
 */
package com.gardedor.ws.ui

import com.gardedor.ws.ui.common.makeIcon

import java.util.Stack

import javafx.application.Platform
import javafx.event.EventHandler
import javafx.scene.Cursor
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.layout.HBox

abstract class Perspective(private val baseName: String = "Search", location: String) : View(location) {

    private val views = Stack<StackedView>()

    protected abstract fun showMainView()

    protected abstract var uiBreadcrumbs: HBox

    protected abstract fun setView(view: Parent)

    fun pushView(view: View, breadcrumb: String) {
        // Rebuilt before the push, so the row lists the base and the views already stacked, not
        // the new one.
        rebuildBreadcrumbs()
        val sview = StackedView(breadcrumb, view)
        views.push(sview)
        Platform.runLater {
            setView(view.root)
        }
    }

    fun showRootView() {
        views.forEach {
            it.view.onHidden()
        }
        views.clear()
        uiBreadcrumbs.children.clear()

        showMainView()
    }

    private fun rebuildBreadcrumbs() {
        uiBreadcrumbs.children.clear()

        addBreadcrumb(baseName) {
            showRootView()
        }

        for (sv in views) {
            addBreadcrumb(sv.breadcrumb) {
                // Pops until the clicked view is on top, removing one label per pop.
                while (views.isNotEmpty() && sv.view !== views.peek().view) {
                    views.pop().view.onHidden()
                    uiBreadcrumbs.children.removeLastOrNull()
                }
                if (views.isEmpty()) {
                    showRootView()
                    return@addBreadcrumb
                }
                setView(views.peek().view.root)
            }
        }
    }

    private fun addBreadcrumb(name: String, onClicked: () -> Unit) {
        uiBreadcrumbs.children += Label(name).apply {
            cursor = Cursor.HAND
            graphic = makeIcon("/img/streamline-icon-arrow-left-1@32x32.png")
            styleClass += "breadcumb"
            onMouseClicked = EventHandler { onClicked() }
        }
    }

}
