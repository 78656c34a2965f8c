// Stand-in of the IDE host's UI-test driver invoker: keeps the objects a test refers to, by id.
package com.jetbrains.performancePlugin.jmxDriver

import com.intellij.driver.model.transport.Ref
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class InvokerService private constructor() {
  private val next = AtomicInteger()
  private val references = ConcurrentHashMap<String, Any>()

  fun putReference(value: Any): Ref {
    val id = next.incrementAndGet().toString()
    references[id] = value
    return Ref(id, value.javaClass.name, System.identityHashCode(value), value.toString())
  }

  fun getReference(id: String): Any? = references[id]

  companion object {
    private val INSTANCE = InvokerService()
    @JvmStatic fun getInstance(): InvokerService = INSTANCE
  }
}
