// Stand-in of the IDE host's coroutine dispatchers and modality states.
package com.intellij.openapi.application

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** The event dispatch thread. */
@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineContext get() = Dispatchers.Swing

class ModalityState private constructor(private val name: String) {
  override fun toString() = name
  companion object {
    private val ANY = ModalityState("any")
    private val NON_MODAL = ModalityState("nonModal")
    @JvmStatic fun any(): ModalityState = ANY
    @JvmStatic fun nonModal(): ModalityState = NON_MODAL
    @JvmStatic fun defaultModalityState(): ModalityState = NON_MODAL
    /**
     * Always nonModal; the host's follows any open modal dialog.
     */
    @JvmStatic fun current(): ModalityState = NON_MODAL
    @JvmField val NON_MODAL_STATE: ModalityState = NON_MODAL
  }
}

/** The stand-in has no modal dialogs, so a modality adds nothing to a context. */
@Suppress("UnusedReceiverParameter")
fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext

fun invokeLater(state: ModalityState = ModalityState.defaultModalityState(), runnable: () -> Unit) =
  ApplicationManager.getApplication().invokeLater(runnable, state)

/**
 * Ignores state; always calls invokeAndWait, where the host runs in place on the event thread.
 */
fun <T> invokeAndWaitIfNeeded(state: ModalityState? = null, runnable: () -> T): T {
  var result: Result<T>? = null
  ApplicationManager.getApplication().invokeAndWait { result = runCatching(runnable) }
  return result!!.getOrThrow()
}

fun <T> runReadAction(runnable: () -> T): T = ApplicationManager.getApplication().runReadAction(runnable)
