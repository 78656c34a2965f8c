// Stand-in of the IDE host's message bundle base: reads the plug-in's resource bundle and formats
// the message with its parameters; a key the bundle lacks gives "!key!", as the host marks it.
package com.intellij

import java.text.MessageFormat
import java.util.Locale
import java.util.ResourceBundle

open class DynamicBundle(private val pathToBundle: String) {
  constructor(bundleClass: Class<*>, pathToBundle: String) : this(pathToBundle)

  private val bundle: ResourceBundle by lazy { getResourceBundle(javaClass.classLoader, pathToBundle) }

  fun containsKey(key: String): Boolean = bundle.containsKey(key)

  fun getMessage(key: String, vararg params: Any?): String {
    if (!bundle.containsKey(key)) return "!$key!"
    val pattern = bundle.getString(key)
    return if (params.isEmpty()) pattern else MessageFormat.format(pattern, *params)
  }

  companion object {
    @JvmStatic fun getResourceBundle(loader: ClassLoader, pathToBundle: String): ResourceBundle =
      ResourceBundle.getBundle(pathToBundle, Locale.ROOT, loader)
  }
}
