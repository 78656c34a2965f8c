/*
 * Extensions of this abstract class each report availability, and the companion's check polls them
 * through the extension point, requiring every answer to be true.
 */
package com.intellij.cwm.plugin.common

import com.intellij.openapi.extensions.ExtensionPointName

abstract class CodeWithMeAvailabilityService {
  abstract fun isAvailable(): Boolean

  companion object {
    val EP_NAME: ExtensionPointName<CodeWithMeAvailabilityService> = ExtensionPointName.create<CodeWithMeAvailabilityService>("")

    // Available unless some registered service reports otherwise.
    fun isAvailable(): Boolean {
      // Stops at the first false, so later extensions are never asked.
      return EP_NAME.extensionList.all {
        it.isAvailable()
      }
    }
  }
}
