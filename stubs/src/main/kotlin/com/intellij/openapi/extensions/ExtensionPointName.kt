// Stand-in of the IDE host's extension points: the implementations named in plugin.xml.
package com.intellij.openapi.extensions

import com.intellij.standin.Host

/**
 * forEachExtensionSafe drops failures without a log here, cancellation too, while the host logs
 * them and rethrows cancellation.
 */
class ExtensionPointName<T : Any>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T> get() = Host.extensions(name) as List<T>
  val extensions: Array<Any> get() = Host.extensions(name).toTypedArray()
  fun forEachExtensionSafe(consumer: (T) -> Unit) = extensionList.forEach { runCatching { consumer(it) } }
  fun <R> computeSafeIfAny(processor: (T) -> R?): R? {
    for (e in extensionList) runCatching { processor(e) }.getOrNull()?.let { return it }
    return null
  }
  fun findFirstSafe(predicate: (T) -> Boolean): T? = extensionList.firstOrNull(predicate)

  companion object {
    @JvmStatic fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
  }
}
