/*
 * Opens the session's call window only when its browser-call flag currently reads true.
 */
package com.intellij.cwm.plugin.common.telephony

internal class TelephonySessionOpenCallWindowIfBrowser(
  private val session: TelephonySession,
) {
  operator fun invoke() {
    if (session.isCallInBrowser.value) {
      OpenCallWindowAction.openCallWindow(session.project)
    }
  }
}
