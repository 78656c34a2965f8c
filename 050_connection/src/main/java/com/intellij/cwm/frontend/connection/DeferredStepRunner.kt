package com.intellij.cwm.frontend.connection

import com.jetbrains.thinclient.connection.ConnectionCode

/** Looks up the code for the captured index and shows it with the tag; the callback applies the state for that index. */
class DeferredStepRunner(private val handler: GuestConnectionHandler, private val index: Int, private val tag: String) {
    fun run() {
        val code = handler.codeFor(index)
        handler.showConnectionDialogFor(code, tag) { handler.applyState(index) }
    }
}
