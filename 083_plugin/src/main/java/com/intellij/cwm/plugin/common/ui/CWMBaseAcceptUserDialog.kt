/*
 * Base of the join-approval dialog: a subclass supplies the question and must call init, and the
 * centre panel shows that question above a fingerprint label filled by setFingerprintString.
 * Closing completes result with the exit code.
 */
package com.intellij.cwm.plugin.common.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.dsl.builder.panel
import java.util.concurrent.CompletableFuture
import javax.swing.JComponent
import javax.swing.JLabel

/**
 * Asks the host whether [userName] may join. [result] completes with the exit code once the dialog
 * closes (OK: accept).
 */
abstract class CWMBaseAcceptUserDialog(protected val project: Project, protected val userName: String) : DialogWrapper(project) {
  val result: CompletableFuture<Int> = CompletableFuture()
  private val fingerprintLabel = JLabel()
  private var token: Any? = null

  fun setFingerprintString(fingerprint: String) {
    fingerprintLabel.text = "Check code: $fingerprint"
  }

  fun setToken(cwmToken: Any?, token: Any?) {
    // The explicit token wins; cwmToken is kept only when token is null.
    this.token = token ?: cwmToken
  }

  protected abstract val question: String

  override fun createCenterPanel(): JComponent = panel {
    row { label(question) }
    row { cell(fingerprintLabel) }
  }

  override fun close(exitCode: Int) {
    super.close(exitCode)
    // complete has no effect after the first call, so a later close never changes the result.
    result.complete(exitCode)
  }
}
