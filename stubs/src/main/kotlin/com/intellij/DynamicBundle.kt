// Stand-in of the IDE host's message bundle: texts from a properties file, a missing key shown as "!key!".
package com.intellij

import java.text.MessageFormat
import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle

open class DynamicBundle(private val pathToBundle: String) {
  private val bundle: ResourceBundle by lazy { getResourceBundle(javaClass.classLoader, pathToBundle) }

  fun getMessage(key: String, vararg params: Any?): String {
    val pattern = try { bundle.getString(key) } catch (e: MissingResourceException) { return "!$key!" }
    return if (params.isEmpty()) pattern else MessageFormat.format(pattern, *params)
  }

  companion object {
    @JvmStatic fun getResourceBundle(loader: ClassLoader, pathToBundle: String): ResourceBundle =
      ResourceBundle.getBundle(pathToBundle, Locale.ROOT, loader)
  }
}
