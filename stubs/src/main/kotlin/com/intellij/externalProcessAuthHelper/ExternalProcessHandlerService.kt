// Stand-in of the IDE host's service for external helper processes (askpass and the like): it
// writes the callback script, keeps the handlers by id, and answers requests that reach the
// built-in server for a handler.
package com.intellij.externalProcessAuthHelper

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import org.jetbrains.ide.BuiltInServerManager
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

abstract class ExternalProcessHandlerService<T : Any>(private val scriptName: String, private val appClass: Class<*>) {
  private val handlers = ConcurrentHashMap<UUID, T>()
  private val scripts = ConcurrentHashMap<String, File>()

  val idePort: Int get() = BuiltInServerManager.getInstance().port

  fun getCallbackScriptPath(prefix: String, generator: ScriptGeneratorImpl, useBatchFile: Boolean): File =
    scripts.getOrPut(prefix) {
      File.createTempFile("$scriptName-$prefix", if (useBatchFile) ".bat" else ".sh").apply {
        deleteOnExit()
        writeText(generator.generate(appClass))
        setExecutable(true)
      }
    }

  /** Registers [handler] until [disposable] is disposed. */
  fun registerHandler(handler: T, disposable: Disposable): UUID {
    val id = UUID.randomUUID()
    handlers[id] = handler
    Disposer.register(disposable) { handlers.remove(id) }
    return id
  }

  fun getHandler(id: UUID): T? = handlers[id]

  abstract fun handleRequest(handler: T, requestBody: String): String?
}
