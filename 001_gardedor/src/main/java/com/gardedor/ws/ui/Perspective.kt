/*
 * Base view that keeps a stack of drilled-into child views under a clickable breadcrumb row.
 * Subclasses supply the breadcrumb HBox and decide how a view or the main view is displayed.
 * pushView records a view and shows it later on the FX thread. Breadcrumb clicks pop back to the
 * chosen view, and showRootView clears everything.
 */
package com.gardedor.ws.ui

import com.gardedor.ws.ui.common.makeIcon

import java.util.Stack

import javafx.application.Platform
import javafx.scene.Cursor
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.layout.HBox

abstract class Perspective(
    private val baseName: String = "Search",
    location: String,
) : View(location) {

    /**
     * The top entry is the view currently shown.
     */
    private val views = Stack<StackedView>()

    protected abstract var uiBreadcrumbs: HBox
    protected abstract fun setView(view: Parent)
    protected abstract fun showMainView()

    fun pushView(view: View, breadcrumb: String) {
        // Crumbs are rebuilt before the push, so the row holds the base crumb plus one per earlier
        // view, and the newly pushed view has no crumb until the next push.
        rebuildBreadcrumbs()
        views.push(StackedView(breadcrumb, view))
        Platform.runLater {
            setView(view.root)
        }
    }

    fun showRootView() {
        // Every stacked view gets onHidden before the stack is dropped.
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
        for (stackedView in views) {
            addBreadcrumb(stackedView.breadcrumb) {
                // Pop views until the clicked breadcrumb's view is on top
                while (views.isNotEmpty() && (stackedView.view !== views.peek().view)) {
                    val head = views.pop()
                    head.view.onHidden()
                    // Dropping one crumb per pop keeps the crumb count equal to the stack size,
                    // e.g. stack A,B,C with crumbs base,A,B; clicking A pops C and B, leaving
                    // crumb base with A shown.
                    uiBreadcrumbs.children.removeLastOrNull()
                }
                // An empty stack means the clicked view was no longer stacked, so the root view is
                // shown.
                if (views.isEmpty()) {
                    showRootView()
                } else {
                    setView(views.peek().view.root)
                }
            }
        }
    }

    private fun addBreadcrumb(name: String, onClicked: () -> Unit) {
        uiBreadcrumbs.children.add(
            Label(name).apply {
                cursor = Cursor.HAND
                graphic = makeIcon("/img/streamline-icon-arrow-left-1@32x32.png")
                styleClass.add("breadcumb")
                setOnMouseClicked {
                    onClicked()
                }
            }
        )
    }
}
