// Stand-in of the IDE host's extension point: extensions registered at run time (as plug-ins loaded
// later, or tests, do) are listed with those of plugin.xml until their disposable ends.
package com.intellij.openapi.extensions

import com.intellij.openapi.Disposable
import com.intellij.standin.Host

class ExtensionPoint<T : Any>(private val name: String) {
  fun registerExtension(extension: T, parentDisposable: Disposable) = Host.registerExtension(name, extension, parentDisposable)
}

val <T : Any> ExtensionPointName<T>.point: ExtensionPoint<T> get() = ExtensionPoint(name)
