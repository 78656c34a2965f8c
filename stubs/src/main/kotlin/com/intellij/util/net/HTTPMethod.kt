// Stand-in of the IDE host's HTTP method enum.
package com.intellij.util.net

enum class HTTPMethod { GET, POST, PUT, PATCH, DELETE, HEAD }
