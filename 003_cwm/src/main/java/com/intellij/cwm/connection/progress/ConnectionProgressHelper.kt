/*
 * Provides a shared logger and a factory that wraps a connection progress dialog in the default
 * presenter implementation.
 */
package com.intellij.cwm.connection.progress

import com.intellij.cwm.frontend.ui.CWMConnectionProgressDialog
import com.intellij.cwm.connection.progress.ConnectionProgressPresenter
import com.intellij.openapi.diagnostic.Logger

val log: Logger = Logger.getInstance(ConnectionProgress::class.java)

/**
 * Each call builds a new presenter bound to the given dialog.
 */
fun createPresenter(dialog: CWMConnectionProgressDialog): ConnectionProgressPresenter {
  return ConnectionProgressPresenterImpl(dialog)
}
