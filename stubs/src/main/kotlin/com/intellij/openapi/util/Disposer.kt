// Stand-in of the IDE host's Disposer: a tree of disposables, children first.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.IdentityHashMap

object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val disposed = java.util.Collections.newSetFromMap(java.util.WeakHashMap<Disposable, Boolean>())

  @JvmStatic fun register(parent: Disposable, child: Disposable) = synchronized(this) {
    children.getOrPut(parent) { ArrayList() }.add(child)
  }

  /** A new disposable each time (a lambda without captures would be one shared instance). */
  @JvmStatic fun newDisposable(): Disposable = object : Disposable { override fun dispose() {} }

  @JvmStatic fun newDisposable(parent: Disposable): Disposable = newDisposable().also { register(parent, it) }

  @JvmStatic fun isDisposed(d: Disposable): Boolean = synchronized(this) { d in disposed }

  @JvmStatic fun dispose(d: Disposable) {
    val kids = synchronized(this) {
      if (!disposed.add(d)) return
      children.remove(d).orEmpty()
    }
    kids.asReversed().forEach { dispose(it) }
    if (d !is com.intellij.standin.StandInContainer) d.dispose()
  }
}
