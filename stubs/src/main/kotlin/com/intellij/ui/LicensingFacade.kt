// Stand-in of the IDE host's licensing facade. The stand-in host has no licensing: there is no
// facade, so no product has a confirmation stamp.
package com.intellij.ui

abstract class LicensingFacade {
  abstract fun getConfirmationStamp(productCode: String): String?

  companion object {
    @JvmStatic fun getInstance(): LicensingFacade? = null
  }
}
