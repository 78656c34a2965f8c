// Stand-in of the IDE host's application info: a product named by the settings
// standin.productCode (default IU) and standin.productName.
package com.intellij.openapi.application

open class ApplicationInfo {
  class BuildNumber(val productCode: String, val asString: String) {
    override fun toString() = "$productCode-$asString"
  }

  open val build: BuildNumber get() = BuildNumber(System.getProperty("standin.productCode", "IU"), "253.1")
  open val fullApplicationName: String get() = "${System.getProperty("standin.productName", "Stand-in IDE")} 2025.3"
  open val versionName: String get() = System.getProperty("standin.productName", "Stand-in IDE")

  companion object {
    @JvmStatic fun getInstance(): ApplicationInfo = com.intellij.openapi.application.impl.ApplicationInfoImpl.getShadowInstance()
  }
}
