// Stand-in of the IDE host's application API.
package com.intellij.openapi.application

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ComponentManager
import com.intellij.standin.Host
import java.util.concurrent.Future

interface Application : ComponentManager, Disposable {
  fun invokeLater(runnable: Runnable)
  fun invokeLater(runnable: Runnable, state: ModalityState)
  fun invokeAndWait(runnable: Runnable)
  fun invokeAndWait(runnable: Runnable, state: ModalityState)
  fun isDispatchThread(): Boolean
  fun executeOnPooledThread(runnable: Runnable): Future<*>
  fun <T> runReadAction(computable: () -> T): T
  fun runWriteAction(runnable: Runnable)
  val isUnitTestMode: Boolean
  val isHeadlessEnvironment: Boolean
  val isInternal: Boolean
}

object ApplicationManager {
  /**
   * Always gives Host.application here; the real one gives null before an application exists.
   */
  @JvmStatic
  fun getApplication(): Application = Host.application
}
