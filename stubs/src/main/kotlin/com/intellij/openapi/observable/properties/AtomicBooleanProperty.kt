// Stand-in of the IDE host's atomic boolean property: tells its listeners of each change.
package com.intellij.openapi.observable.properties

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

class AtomicBooleanProperty(initial: Boolean) : ObservableMutableProperty<Boolean> {
  private val value = AtomicBoolean(initial)
  private val listeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

  override fun get(): Boolean = value.get()

  override fun set(value: Boolean) {
    if (this.value.getAndSet(value) != value) listeners.forEach { it(value) }
  }

  override fun afterChange(listener: (Boolean) -> Unit) {
    listeners.add(listener)
  }

  override fun afterChange(parentDisposable: Disposable?, listener: (Boolean) -> Unit) {
    listeners.add(listener)
    if (parentDisposable != null) Disposer.register(parentDisposable) { listeners.remove(listener) }
  }
}
