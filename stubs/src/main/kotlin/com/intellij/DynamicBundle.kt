// Stand-in of the IDE host's message bundle: messages from a properties resource bundle, formatted
// with MessageFormat; a missing key gives "!key!".
package com.intellij

import java.text.MessageFormat
import java.util.MissingResourceException
import java.util.ResourceBundle

open class DynamicBundle(private val pathToBundle: String) {
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(pathToBundle, java.util.Locale.ROOT, javaClass.classLoader) }

  fun getMessage(key: String, vararg params: Any?): String {
    val pattern = try { bundle.getString(key) } catch (e: MissingResourceException) { return "!$key!" }
    return if (params.isEmpty()) pattern else MessageFormat.format(pattern, *params)
  }

  fun containsKey(key: String): Boolean = bundle.containsKey(key)
}
