// Stand-in of the IDE host's application info implementation: a release build unless standin.eap is set.
package com.intellij.openapi.application.impl

import com.intellij.openapi.application.ApplicationInfo

class ApplicationInfoImpl private constructor() : ApplicationInfo() {
  val isEAP: Boolean get() = java.lang.Boolean.getBoolean("standin.eap")

  companion object {
    private val INSTANCE = ApplicationInfoImpl()
    @JvmStatic fun getShadowInstance(): ApplicationInfoImpl = INSTANCE
  }
}
