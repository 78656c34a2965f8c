// Stand-in of the IDE host's REST services (registered as httpRequestHandler): the built-in server
// calls the one named in the path /api/<name> with the request's body and headers.
package org.jetbrains.ide

abstract class RestService {
  abstract fun getServiceName(): String

  /** Answers a request: the reply's text, or null for no content; throws [Error] for an error status. */
  abstract fun execute(body: String, header: (String) -> String?): String?

  class Error(val status: Int, message: String) : RuntimeException(message)
}
