// Stand-in of the host's remote-development messages (only the keys the plug-in asks for).
package com.jetbrains.rd.platform.codeWithMe

object PlatformSplitBundle {
  private val messages = mapOf("product.name" to "Collaboration")

  @JvmStatic fun message(key: String, vararg params: Any?): String = messages[key] ?: "!$key!"
  @JvmStatic fun getMessage(key: String, vararg params: Any?): String = message(key, *params)
}
