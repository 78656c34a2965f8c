// Stand-in of the IDE host's typed Swing client properties.
package com.intellij.ui

import com.intellij.openapi.util.Key
import javax.swing.JComponent

object ClientProperty {
  @Suppress("UNCHECKED_CAST")
  @JvmStatic fun <T> get(component: JComponent, key: Key<T>): T? = component.getClientProperty(key) as T?
  @JvmStatic fun <T> put(component: JComponent, key: Key<T>, value: T?) = component.putClientProperty(key, value)
  @JvmStatic fun <T> remove(component: JComponent, key: Key<T>) = component.putClientProperty(key, null)
}
