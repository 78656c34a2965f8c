// Stand-in of the host's rd project lifetime: one lifetime per project (or service container) that
// ends when it is disposed.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.WeakHashMap

private val lifetimes = WeakHashMap<ComponentManager, Lifetime>()

fun lifetimeOf(container: ComponentManager): Lifetime = synchronized(lifetimes) {
  lifetimes.getOrPut(container) { (container as Disposable).createLifetime() }
}

val Project.lifetime: Lifetime get() = lifetimeOf(this)

fun ComponentManager.getLifetime(): Lifetime = lifetimeOf(this)
