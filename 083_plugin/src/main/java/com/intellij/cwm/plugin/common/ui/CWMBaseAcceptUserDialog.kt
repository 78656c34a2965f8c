package com.intellij.cwm.plugin.common.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.dsl.builder.panel
import java.util.concurrent.CompletableFuture
import javax.swing.JComponent

/**
 * Asks the host whether [userName] may join. [result] completes with the exit code once the dialog
 * closes (OK: accept).
 */
abstract class CWMBaseAcceptUserDialog(protected val project: Project, protected val userName: String) : DialogWrapper(project) {
  val result: CompletableFuture<Int> = CompletableFuture()
  private var fingerprint: String = ""
  private var token: Any? = null

  fun setFingerprintString(fingerprint: String) {
    this.fingerprint = fingerprint
  }

  fun setToken(cwmToken: Any?, token: Any?) {
    this.token = token ?: cwmToken
  }

  protected abstract val question: String

  override fun createCenterPanel(): JComponent = panel {
    row { label(question) }
    row { label("Check code: $fingerprint") }
  }

  override fun close(exitCode: Int) {
    super.close(exitCode)
    result.complete(exitCode)
  }
}
