// Stand-in of the host's rd coroutine helpers: a coroutine bound to a lifetime.
package com.jetbrains.rd.util.threading.coroutines

import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** A scope that is cancelled when the lifetime ends. */
@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
val Lifetime.coroutineScope: CoroutineScope
  get() = this.coroutineScope

fun Lifetime.launch(context: CoroutineContext = EmptyCoroutineContext,
                    start: CoroutineStart = CoroutineStart.DEFAULT,
                    action: suspend CoroutineScope.() -> Unit): Job = coroutineScope.launch(context, start, action)

fun Lifetime.launchBackground(action: suspend CoroutineScope.() -> Unit): Job = launch(Dispatchers.Default, action = action)
