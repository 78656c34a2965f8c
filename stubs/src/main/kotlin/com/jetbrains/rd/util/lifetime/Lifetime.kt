// Stand-in of the host's rd lifetimes: a nested tree of lifetimes whose termination runs the
// registered actions in reverse order and terminates the nested lifetimes first.
package com.jetbrains.rd.util.lifetime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.io.Closeable
import java.util.concurrent.CopyOnWriteArrayList

/**
 * rd's LifetimeStatus also has a Canceling state between Alive and Terminating. This stub never
 * enters it, so a lifetime goes straight from Alive to Terminating.
 */
enum class LifetimeStatus { Alive, Terminating, Terminated }

open class Lifetime internal constructor() {
  @Volatile var status: LifetimeStatus = LifetimeStatus.Alive
    internal set
  private val actions = CopyOnWriteArrayList<() -> Unit>()

  /** A scope of this lifetime: cancelled when the lifetime ends; a coroutine's failure is logged as an error. */
  val coroutineScope: CoroutineScope by lazy {
    val logFailure = kotlinx.coroutines.CoroutineExceptionHandler { _, e ->
      com.intellij.openapi.diagnostic.Logger.getInstance("#com.jetbrains.rd.util.lifetime").error("Coroutine of $this failed", e)
    }
    CoroutineScope(SupervisorJob() + Dispatchers.Default + logFailure).also { scope -> onTermination { scope.cancel() } }
  }

  /** Runs [action] on termination; a terminated lifetime runs it at once. */
  open fun onTermination(action: () -> Unit) {
    if (!onTerminationIfAlive(action)) action()
  }

  fun onTermination(closeable: Closeable) = onTermination { closeable.close() }

  open fun onTerminationIfAlive(action: () -> Unit): Boolean = synchronized(this) {
    if (status != LifetimeStatus.Alive) return false
    actions.add(action)
    true
  }

  fun createNested(): LifetimeDefinition = LifetimeDefinition(this)

  fun createNested(atomicAction: (LifetimeDefinition) -> Unit): LifetimeDefinition =
    createNested().also { def ->
      try { atomicAction(def) } catch (e: Throwable) { def.terminate(); throw e }
    }

  /**
   * Unlike rd, this does not hold the lifetime open while action runs. A termination that starts
   * meanwhile does not wait for action to finish.
   */
  fun <T> executeIfAlive(action: () -> T): T? = if (status == LifetimeStatus.Alive) action() else null

  fun <T : Any> bracket(opening: () -> T, terminationAction: () -> Unit): T? {
    if (status != LifetimeStatus.Alive) return null
    val result = opening()
    onTermination(terminationAction)
    return result
  }

  internal fun terminateInternal(): Boolean {
    val toRun = synchronized(this) {
      if (status != LifetimeStatus.Alive) return false
      status = LifetimeStatus.Terminating
      actions.toList().also { actions.clear() }
    }
    for (a in toRun.asReversed()) {
      // Here a failing termination action is only printed to standard error, and the remaining
      // actions still run. rd reports it through its logger instead.
      try { a() } catch (e: Throwable) { System.err.println("Lifetime termination action failed: $e") }
    }
    status = LifetimeStatus.Terminated
    return true
  }

  companion object {
    @JvmStatic val Eternal: Lifetime = object : Lifetime() {
      override fun onTerminationIfAlive(action: () -> Unit) = true
      override fun toString() = "Eternal"
    }
    @get:JvmName("eternalLifetime") val eternal: Lifetime get() = Eternal
    @JvmStatic val Terminated: Lifetime = LifetimeDefinition().also { it.terminate() }

    fun intersect(vararg lifetimes: Lifetime): LifetimeDefinition = LifetimeDefinition().also { def ->
      lifetimes.forEach { lt -> lt.onTerminationIfAlive { def.terminate() } || def.terminate() }
    }
  }
}

class LifetimeDefinition() : Lifetime() {
  constructor(parent: Lifetime) : this() {
    if (!parent.onTerminationIfAlive { terminate() }) terminateInternal()
  }

  val lifetime: Lifetime get() = this

  fun terminate(): Boolean = terminateInternal()
}

val Lifetime.isAlive: Boolean get() = status == LifetimeStatus.Alive
val Lifetime.isNotAlive: Boolean get() = !isAlive

fun Lifetime.intersect(other: Lifetime): LifetimeDefinition = Lifetime.intersect(this, other)

fun <T> Lifetime.usingNested(action: (LifetimeDefinition) -> T): T {
  val nested = createNested()
  try { return action(nested) } finally { nested.terminate() }
}

/** One lifetime after another: starting the next terminates the current one. */
class SequentialLifetimes(private val parent: Lifetime) {
  @Volatile private var current: LifetimeDefinition = Lifetime.Terminated as LifetimeDefinition

  fun next(): LifetimeDefinition {
    terminateCurrent()
    return parent.createNested().also { current = it }
  }

  fun terminateCurrent() { current.terminate() }

  val isTerminated: Boolean get() = current.isNotAlive
}
