// Stand-in of the IDE host's rd helper: a coroutine launched in the background on a lifetime.
package com.intellij.openapi.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun Lifetime.launchBackground(action: suspend CoroutineScope.() -> Unit): Job = coroutineScope.launch(Dispatchers.Default, block = action)
