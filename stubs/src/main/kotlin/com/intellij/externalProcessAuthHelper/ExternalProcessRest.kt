// Stand-in of the IDE host's REST endpoint for external helper processes: the request names its
// handler in the "Handler-Id" header and carries the prompt as its body; the reply is the
// handler's answer (null: no content).
package com.intellij.externalProcessAuthHelper

import org.jetbrains.ide.RestService
import java.util.UUID

abstract class ExternalProcessRest<T : Any>(private val serviceName: String) : RestService() {
  abstract fun getExternalProcessHandler(): ExternalProcessHandlerService<T>

  override fun getServiceName(): String = serviceName

  override fun execute(body: String, header: (String) -> String?): String? {
    val id = header("Handler-Id")?.let { runCatching { UUID.fromString(it) }.getOrNull() }
             ?: throw RestService.Error(400, "no handler id")
    val service = getExternalProcessHandler()
    val handler = service.getHandler(id) ?: throw RestService.Error(404, "no handler $id")
    return service.handleRequest(handler, body)
  }
}
