// Stand-in of the host's protocol root model of one client: the models shared with that client,
// each created when first asked.
package com.jetbrains.rd.ide.model

import java.util.concurrent.ConcurrentHashMap

class IdeRootModel(val clientName: String) {
  private val extensions = ConcurrentHashMap<Class<*>, Any>()

  fun <T : Any> getOrCreateExtension(cls: Class<T>, create: () -> T): T = cls.cast(extensions.getOrPut(cls, create))
}
