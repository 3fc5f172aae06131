/*
 * Receives further pages of root calls, flattens them and hands them to onDataCallback on the
 * JavaFX thread.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.model.RootCallWrapper

import javafx.application.Platform

class UIRootCallsMoreResultsClosure internal constructor(private val calls: UIRootCalls) : (List<List<RootCallWrapper>>) -> Unit {
	override fun invoke(it: List<List<RootCallWrapper>>) {
		Platform.runLater(object : Runnable {
			override fun run() {
				// An empty result removes the paging box and marks load-more as hidden.
				if (it.isEmpty()) {
					calls.contentBox.children.remove(calls.pagingBox)
					calls.loadMoreHidden = true
				}
				calls.onDataCallback(it.flatten())
			}
		})
	}
}
