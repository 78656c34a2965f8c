/*
 * Turns a local caret into a remote caret model using the remote caret data captured at
 * construction, always marked visible.
 */
package com.intellij.cwm.plugin.common.carets

import com.intellij.openapi.editor.Caret
import com.jetbrains.codeWithMe.model.RemoteCaretData

internal class ShowFromLocalCaretCaretDataLambda(
  private val remoteCaretData: RemoteCaretData
) : (Caret) -> RemoteCaretModel {

  override fun invoke(caret: Caret): RemoteCaretModel {
    return caret.createRemoteCaretModel(remoteCaretData.copy(isVisible = true))
  }
}
