// Stand-in of the host's service that shows host windows (dialogs, popups) on clients: an adapter
// per window, by id.
package com.jetbrains.rdserver.lux.services

import java.awt.Window
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class LuxHostService private constructor() {
  class Adapter(val id: Int, val window: Window?)

  private val next = AtomicInteger()
  private val adapters = ConcurrentHashMap<Int, Adapter>()

  fun register(window: Window): Adapter = Adapter(next.incrementAndGet(), window).also { adapters[it.id] = it }

  fun getAdapter(id: Int): Adapter? = adapters[id]

  companion object {
    private val INSTANCE = LuxHostService()
    @JvmStatic fun getInstance(): LuxHostService = INSTANCE
  }
}
