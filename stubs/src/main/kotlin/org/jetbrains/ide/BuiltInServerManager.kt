// Stand-in of the IDE host's built-in web server: serves /api/<name> on 127.0.0.1 with the REST
// services that plugin.xml registers as httpRequestHandler. Its port is -Dstandin.builtin.port
// (0 or unset: a free port), started on first use.
package org.jetbrains.ide

import com.intellij.standin.Host
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors

class BuiltInServerManager private constructor() {
  val port: Int by lazy { start() }

  private fun start(): Int {
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("standin.builtin.port", 0)), 0)
    server.createContext("/api/") { exchange ->
      val name = exchange.requestURI.path.removePrefix("/api/")
      val body = exchange.requestBody.readBytes().decodeToString()
      val service = Host.extensions("com.intellij.httpRequestHandler").filterIsInstance<RestService>().firstOrNull { it.getServiceName() == name }
      val (status, reply) = try {
        if (service == null) 404 to "no service $name"
        else service.execute(body) { exchange.requestHeaders.getFirst(it) }?.let { 200 to it } ?: (204 to null)
      }
      catch (e: RestService.Error) {
        e.status to e.message
      }
      val bytes = reply?.toByteArray() ?: ByteArray(0)
      exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
      exchange.responseBody.use { it.write(bytes) }
    }
    server.executor = Executors.newCachedThreadPool { r -> Thread(r, "BuiltInServer").apply { isDaemon = true } }
    server.start()
    return server.address.port
  }

  companion object {
    private val INSTANCE = BuiltInServerManager()
    @JvmStatic fun getInstance(): BuiltInServerManager = INSTANCE
  }
}
