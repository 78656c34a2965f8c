// Stand-in of the host's store of the Swing components converted to BeControls for a client
// session, by their data id.
package com.jetbrains.rd.ui.bindable

import com.intellij.openapi.client.ClientAppSession
import java.awt.Component
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class ConverterStorage private constructor() {
  private val byId = ConcurrentHashMap<Int, Component>()

  /** Keeps [component] under a new data id. */
  fun register(component: Component): Int = nextId.incrementAndGet().also { byId[it] = component }

  fun unregister(dataId: Int) { byId.remove(dataId) }

  fun tryGetComponentByDataId(dataId: Int): Component? = byId[dataId]

  companion object {
    private val nextId = AtomicInteger()
    private val storages = ConcurrentHashMap<ClientAppSession, ConverterStorage>()

    @JvmStatic fun getInstance(session: ClientAppSession): ConverterStorage = storages.getOrPut(session) { ConverterStorage() }

    @JvmStatic fun getComponentId(component: Component, session: ClientAppSession): Int? =
      getInstance(session).byId.entries.firstOrNull { it.value === component }?.key
  }
}
