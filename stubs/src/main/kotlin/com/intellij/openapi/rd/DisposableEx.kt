// Stand-in of the IDE host's bridges between disposables and rd lifetimes.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

/** A lifetime that ends when this disposable is disposed. */
fun Disposable.createLifetime(): Lifetime = defineNestedLifetime()

fun Disposable.defineNestedLifetime(): LifetimeDefinition {
  val def = LifetimeDefinition()
  if (Disposer.isDisposed(this)) def.terminate() else Disposer.register(this, Disposable { def.terminate() })
  return def
}

/** A disposable that is disposed when the lifetime ends. */
fun Lifetime.createNestedDisposable(debugName: String = "lifetimeToDisposable"): Disposable {
  val d = Disposer.newDisposable()
  onTermination { Disposer.dispose(d) }
  return d
}
